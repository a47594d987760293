/*
 * Declares award operations that each return a DataResponse. Award records can be added, changed,
 * deleted, listed, fetched singly, suspended or finished; index awards get their own add, change,
 * delete and query set; a mini QR code can also be generated.
 */
package kr.soltadex.activity.service;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface AwardActivityService {
    DataResponse addAwardInfo(HttpServletRequest request);

    DataResponse modAwardInfo(HttpServletRequest request);

    /**
     * Deletions and QR generation take a parsed DataRequest; every other method takes the raw
     * servlet request.
     */
    DataResponse delAwardInfo(DataRequest request);

    DataResponse findawardInfo(HttpServletRequest request);

    DataResponse findOneawardInfo(HttpServletRequest request);

    DataResponse suspendOneawardInfo(HttpServletRequest request);

    DataResponse finishOneawardInfo(HttpServletRequest request);

    DataResponse addIndexAward(HttpServletRequest request);

    DataResponse modIndexAward(HttpServletRequest request);

    DataResponse delIndexAward(DataRequest request);

    DataResponse selIndexAward(HttpServletRequest request);

    DataResponse findOneIndexAward(HttpServletRequest request);

    DataResponse generateMiniQrCode(DataRequest request);
}
