package kr.soltadex.activity.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.quartz.JobKey;

/**
 * 促销活动
 */
public interface PromotionActivityService {
    /**
     * Interface fields are implicitly public, static and final, so the modifiers here add nothing.
     * Every implementing class inherits these names as shared constants, so changing a value
     * changes it for all of them.
     */
    static final String DEF_PROMOTION_ACTIVITY = "def_promotion_activity";
    /**
     * DEF_PRODUCT and DEF_STORE_PRODUCT hold different values and are not aliases. Code must pick
     * the one that matches the data it means.
     */
    static final String DEF_PRODUCT = "def_product";
    static final String DEF_STORE_PRODUCT = "def_store_product";
    /**
     * This is the only rel_ name in this set; the others all begin with def_.
     */
    static final String REL_PROMOTION_ACTIVITY = "rel_promotion_activity";
    static final String DEF_COUPON_TYPE = "def_coupon_type";
    /**
     * SeckillActivityService declares DEF_USER with the same value. A class implementing both
     * interfaces cannot use the bare name DEF_USER, because Java rejects it as ambiguous. Qualify
     * it with the interface name.
     */
    static final String DEF_USER = "def_user";
    static final String DEF_SKU = "def_sku";
    /**
     * DEF_STORE has the same clash as DEF_USER, since it also exists in SeckillActivityService.
     * Qualify it in any class that implements both interfaces.
     */
    static final String DEF_STORE = "def_store";

    /**
     * 新增活动
     *
     * @param dataRequest 新增的活动信息
     * @return 新增活动结果
     */
    DataResponse addActivity(DataRequest dataRequest);

    /**
     * 新增活动
     *
     * @param dataRequest 新增的活动信息
     * @return 新增活动结果 (V2)
     */
    DataResponse addActivityV2(DataRequest dataRequest);

    /**
     * 修改活动
     *
     * @param dataRequest 修改活动的对象
     * @return 修改结果
     */
    DataResponse modifyActivity(DataRequest dataRequest);

    /**
     * 修改活动
     *
     * @param dataRequest 修改活动的对象
     * @return 修改结果(V2)
     */
    DataResponse modifyActivityV2(DataRequest dataRequest);

    /**
     * 删除活动
     *
     * @param dataRequest 删除对象
     * @return 删除结果
     */
    DataResponse deleteActivity(DataRequest dataRequest);

    /**
     * 活动列表
     *
     * @param dataRequest 活动列表信息
     * @return 活动列表
     */
    DataResponse listActivity(DataRequest dataRequest);

    /**
     * 查询活动
     *
     * @param dataRequest 查询对象信息
     * @returna 查询结果
     */
    DataResponse getActivity(DataRequest dataRequest);

    /**
     * 查询活动(V2)
     *
     * @param dataRequest 查询对象信息
     * @returna 查询结果
     */
    DataResponse getActivityV2(DataRequest dataRequest);

    /**
     * 暂停活动
     *
     * @param dataRequest 公用请求参数
     * @return 操作结果
     */
    DataResponse pauseActivity(DataRequest dataRequest);

    /**
     * 恢复活动
     *
     * @param dataRequest 公用请求参数
     * @return 操作结果
     */
    DataResponse recoveryActivity(DataRequest dataRequest);

    /**
     * 活动作废
     *
     * @param dataRequest 公用请求参数
     * @return 操作结果
     */
    DataResponse endActivity(DataRequest dataRequest);

    /**
     * 更新活动状态
     *
     * @param jobKey 定时任务Key
     */
    void updateActivityStatus(JobKey jobKey);

    /**
     * 校验活动商品是否已参与其他活动，冲突时抛出 ServiceException
     *
     * @param dataRequest activity_type activity_id product_id is_all rules store_ids store_flag beginTime endTime corp_code
     */
    void operationalByActivities(DataRequest dataRequest);

    /**
     * 查询活动商品
     *
     * @param dataRequest 活动id 商品类型id
     * @returna 商品列表
     */
    DataResponse listProductsByActivityId(DataRequest dataRequest);

    /**
     * 查询活动商品
     *
     * @param dataRequest
     * @returna 商品列表
     */
    DataResponse listProducts(DataRequest dataRequest);

    /**
     * 查询活动商品
     *
     * @param dataRequest
     * @returna 商品列表 APP调用  只区分时限和时段
     */
    DataResponse listProductsV3(DataRequest dataRequest);

    /**
     * 查询活动商品 重载方法
     *
     * @param dataRequest
     * @returna 商品列表
     */
    DataResponse listProductsV2(DataRequest dataRequest);

    /**
     * 查询交易商品
     *
     * @param dataRequest 活动id 商品类型id
     * @returna 商品列表
     */
    DataResponse listProductsLinkActivity(DataRequest dataRequest);

    /**
     * 计算有效活动商品
     *
     * @param dataRequest 活动商品列表
     * @return 有效活动商品
     */
    DataResponse calculateProducts(DataRequest dataRequest);

    /**
     * 计算活动邮费
     *
     * @param dataRequest 活动商品列表
     * @return 活动商品邮费
     */
    DataResponse calculatePostage(DataRequest dataRequest);

    /**
     * 计算活动邮费
     *
     * @param dataRequest 活动商品列表
     * @return 活动商品邮费
     */
    DataResponse calculatePostageV2(DataRequest dataRequest);

    /**
     * 计算活动邮费(V3)
     *
     * @param dataRequest 活动商品列表
     * @return 活动商品邮费 为商城下单专门接口，仅包含包邮，满减邮费活动类型
     */
    DataResponse calculatePostageV3(DataRequest dataRequest);

    /**
     * 计算有效活动商品(V2)
     *
     * @param dataRequest 活动商品列表
     * @return 有效活动商品
     */
    DataResponse calculateProductsV2(DataRequest dataRequest);


    /**
     * 计算有效活动商品 (V3)
     *
     * @param dataRequest 活动商品列表
     *                    resp字段包括以下:
     *                    1. 商品信息,和规格
     *                    2. 商品当前适用的最大优惠,要减去的金额optimalDiscount
     *                    3. 商品当前正在生效的活动列表及其优惠信息activityList
     *                    包括一个商品下多个规格在不同或相同活动下是否有优惠
     * @return
     */
    DataResponse calculateProductsV3(DataRequest dataRequest);
}
