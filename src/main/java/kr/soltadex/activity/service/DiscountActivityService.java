package kr.soltadex.activity.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.quartz.JobKey;

/**
 * 打折活动详细
 */
public interface DiscountActivityService {
    /**
     * 新增活动
     *
     * @param dataRequest 新增的活动信息
     * @return 新增活动结果
     */
    DataResponse addDisActivity(DataRequest dataRequest);

    /**
     * 修改活动
     *
     * @param dataRequest 修改活动的对象
     * @return 修改结果
     */
    DataResponse modifyDisActivity(DataRequest dataRequest);

    /**
     * 删除活动
     *
     * @param dataRequest 删除对象
     * @return 删除结果
     */
    DataResponse deleteDisActivity(DataRequest dataRequest);

    /**
     * 活动列表
     *
     * @param dataRequest 活动列表信息
     * @return 活动列表
     */
    DataResponse listDisActivity(DataRequest dataRequest);

    /**
     * 查询活动
     *
     * @param dataRequest 查询对象信息
     * @returna 查询结果
     */
    DataResponse getActivity(DataRequest dataRequest);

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
     * 更新活动状态: a START job starts the activity, an END job ends it
     *
     * @param jobKey 定时任务Key
     */
    void updateActivityStatus(JobKey jobKey);
}
