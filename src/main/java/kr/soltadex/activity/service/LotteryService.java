/*
 * Declares lottery operations that each take and return the shared request and response models:
 * prize lookup, award-log queries in bulk or singly, and performing a draw.
 */
package kr.soltadex.activity.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * 抽奖
 */
public interface LotteryService {
    /**
     * 查询门店下所有的奖品
     *
     * @param request
     * @return
     */
    DataResponse findAllAward(DataRequest request);

    DataResponse findLogAward(DataRequest request);

    DataResponse findOneLogAward(DataRequest request);

    DataResponse performAward(DataRequest request);
}
