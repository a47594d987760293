package kr.soltadex.activity.service;

import com.alibaba.fastjson.JSONArray;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.quartz.JobKey;

/**
 * 限购(秒杀)
 */
public interface SeckillActivityService {
    /**
     * Like every interface field, these are implicitly public static final, so each implementing
     * class reads the same values.
     */
    static final String DEF_SECKILL_ACTIVITY = "def_seckill_activity";
    /**
     * DEF_USER and DEF_STORE repeat names declared in PromotionActivityService. In a class
     * implementing both interfaces the bare names are ambiguous and will not compile, so qualify
     * them.
     */
    static final String DEF_USER = "def_user";
    static final String REL_SECKILL_ACTIVITY = "rel_seckill_activity";
    /**
     * This differs from REL_SECKILL_ACTIVITY only by the _vip suffix, so take care not to swap the
     * two.
     */
    static final String REL_SECKILL_ACTIVITY_VIP = "rel_seckill_activity_vip";
    static final String DEF_ORDER = "def_order";
    static final String DEF_STORE = "def_store";

    /**
     * 新增限购
     *
     * @param dataRequest 新增的限购信息
     * @return 新增限购结果
     */
    DataResponse addActivity(DataRequest dataRequest);

    /**
     * 修改限购
     *
     * @param dataRequest 修改限购的对象
     * @return 修改结果
     */
    DataResponse modifyActivity(DataRequest dataRequest);

    /**
     * 删除限购
     *
     * @param dataRequest 删除对象
     * @return 删除结果
     */
    DataResponse deleteActivity(DataRequest dataRequest);

    /**
     * 限购列表
     *
     * @param dataRequest 限购列表信息
     * @return 限购列表
     */
    DataResponse listActivity(DataRequest dataRequest);

    /**
     * 查询限购
     *
     * @param dataRequest 查询对象信息
     * @return 查询结果
     */
    DataResponse getActivity(DataRequest dataRequest);

    /**
     * 暂停限购
     *
     * @param dataRequest 公用请求参数
     * @return 操作结果
     */
    DataResponse pauseActivity(DataRequest dataRequest);

    /**
     * 恢复限购
     *
     * @param dataRequest 公用请求参数
     * @return 操作结果
     */
    DataResponse recoveryActivity(DataRequest dataRequest);

    /**
     * 限购作废
     *
     * @param dataRequest 公用请求参数
     * @return 操作结果
     */
    DataResponse endActivity(DataRequest dataRequest);

    /**
     * 更新限购状态
     *
     * @param jobKey 定时任务Key
     */
    void updateActivityStatus(JobKey jobKey);

    /**
     * 查询限购商品
     *
     * @param dataRequest 请求参数
     * @return 商品列表
     */
    DataResponse listProductFromExecActivity(DataRequest dataRequest);

    /**
     * 限购商品购买时校验会员
     */
    DataResponse checkVipByLimitBuy(DataRequest dataRequest);

    /**
     * This takes a DataRequest and returns a DataResponse, the same as checkVipByLimitBuy above,
     * but is a separate entry point.
     */
    DataResponse checkVipByLimitBuyCallBack(DataRequest dataRequest);

    /**
     * 秒杀限购商品库存处理
     *
     * @param dataRequest
     */
    DataResponse handleSeckillStock(DataRequest dataRequest);

    /**
     * 秒杀限购商品库存处理 (通过修改订单状态)
     */
    void handleSeckillStockByOrder(String orderId, String operation, JSONArray products);

    /**
     * 根据商品ID查询限购
     *
     * @param dataRequest
     * @return
     */
    DataResponse getActivityInfoByProductId(DataRequest dataRequest);
}
