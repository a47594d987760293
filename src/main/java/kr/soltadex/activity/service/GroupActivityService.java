package kr.soltadex.activity.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * 拼团活动
 */
public interface GroupActivityService {

    /**
     * 新增拼团活动
     * @param dataRequest
     * @return
     */
    DataResponse addOneActivity(DataRequest dataRequest);

    /**
     * 修改拼团活动
     * @param dataRequest
     * @return
     */
    DataResponse editOneActivity(DataRequest dataRequest);

    /**
     * 根据条件查询拼团活动
     * @param dataRequest
     * @return
     */
    DataResponse queryActivityByPage(DataRequest dataRequest);

    /**
     * 查询拼团活动下的商品
     * @param dataRequest
     * @return
     */
    DataResponse queryActivityGoodsByPage(DataRequest dataRequest);

    /**
     * 根据sku查询商品价格信息
     * @param dataRequest
     * @return
     */
    DataResponse queryOneGoodSkuPrice(DataRequest dataRequest);

    /**
     * 根据sku查询商品价格信息
     * @param dataRequest
     * @return
     */
    DataResponse queryOneGoodSkuPriceV2(DataRequest dataRequest);

    /**
     * 结束活动
     * @param dataRequest
     * @return
     */
    DataResponse endActivity(DataRequest dataRequest);

    /**
     * 删除拼团
     * @param dataRequest
     * @return
     */
    DataResponse deleActivity(DataRequest dataRequest);

    /**
     * 查询活动基本信息
     * @param dataRequest
     * @return
     */
    DataResponse queryActivityBaseInfo(DataRequest dataRequest);

    /**
     * 测试微信发送消息
     */
    DataResponse testWeiXinMessage(DataRequest dataRequest);

    /**
     * 后台添加和修改拼团活动时，检查拼团活动的设置
     * @param dataRequest
     */
    void groupActivityCheckAddOrModify(DataRequest dataRequest);

}
