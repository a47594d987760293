/*
 * Exposes POST endpoints under /award for managing lottery activities and their notices. Each
 * handler passes its input straight to AwardActivityService and returns that service's
 * DataResponse unchanged. Most handlers hand over the raw HttpServletRequest, so the service reads
 * parameters or body itself. The delete handlers and QR-code generation instead bind a JSON body
 * to DataRequest. LotteryController uses the same /award prefix, so new paths here must not repeat
 * its paths. @CrossOrigin allows cross-origin calls to every handler in the class.
 */
package kr.soltadex.activity.controller;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.activity.service.AwardActivityService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 抽奖
 */
@RequestMapping("/award")
@RestController
@CrossOrigin
public class AwardActivityController {

    private static final Logger log = LoggerFactory.getLogger(AwardActivityController.class);

    @Autowired
    AwardActivityService awardActivityService;

    /**
     * 新增抽奖活动
     * @param request
     * @return
     */
    @RequestMapping(value = "/addAwardInfo", method = RequestMethod.POST)
    public DataResponse addAwardInfo(HttpServletRequest request) {
        // The request is forwarded unread, so all parsing and validation of its fields happen in
        // the service.
        return awardActivityService.addAwardInfo(request);
    }

    /**
     * 修改抽奖活动
     * @param request
     * @return
     */
    @RequestMapping(value = "/modAwardInfo", method = RequestMethod.POST)
    public DataResponse modAwardInfo(HttpServletRequest request) {
        return awardActivityService.modAwardInfo(request);
    }

    /**
     * 删除抽奖活动
     * @param dataRequest
     * @return
     */
    @RequestMapping(value = "/delAwardInfo", method = RequestMethod.POST)
    public DataResponse delAwardInfo(@RequestBody DataRequest dataRequest) {
        // This handler needs a JSON body. A request without one is rejected by Spring before this
        // method runs.
        return awardActivityService.delAwardInfo(dataRequest);
    }

    /**
     * 查询抽奖列表
     * @param request
     * @return
     */
    @RequestMapping(value = "/findawardInfo", method = RequestMethod.POST)
    public DataResponse findawardInfo(HttpServletRequest request) {
        // The path keeps the lowercase "award" spelling of the method name, and Spring matches
        // paths case-sensitively by default, so callers must use /award/findawardInfo exactly.
        return awardActivityService.findawardInfo(request);
    }

    /**
     * 查询单个抽奖详情
     * @param request
     * @return
     */
    @RequestMapping(value = "/findOneawardInfo", method = RequestMethod.POST)
    public DataResponse findOneawardInfo(HttpServletRequest request) {
        return awardActivityService.findOneawardInfo(request);
    }

    /**
     * 暂停抽奖活动
     * @param request
     * @return
     */
    @RequestMapping(value = "/suspendOneawardInfo", method = RequestMethod.POST)
    public DataResponse suspendOneawardInfo(HttpServletRequest request) {
        // Suspending and finishing go to separate service methods. The controller checks no
        // activity state itself.
        return awardActivityService.suspendOneawardInfo(request);
    }

    /**
     * 结束抽奖
     * @return
     */
    @RequestMapping(value = "/finishOneawardInfo", method = RequestMethod.POST)
    public DataResponse finishOneawardInfo(HttpServletRequest request) {
        return awardActivityService.finishOneawardInfo(request);
    }

    /**
     *添加单个公告信息
     * @param request
     * @return
     */
    @RequestMapping(value = "/addIndexAward", method = RequestMethod.POST)
    public DataResponse addIndexAward(HttpServletRequest request) {

        // The notice handlers share the award prefix, so their full paths are
        // /award/addIndexAward, /award/modIndexAward and so on.
        return awardActivityService.addIndexAward(request);
    }

    /**
     * 修改单个公告信息
     * @param request
     * @return
     */
    @RequestMapping(value = "/modIndexAward", method = RequestMethod.POST)
    public DataResponse modIndexAward(HttpServletRequest request) {

        return awardActivityService.modIndexAward(request);
    }
    /**
     * 删除单个公告信息
     * @param dataRequest
     * @return
     */
    @RequestMapping(value = "/delIndexAward", method = RequestMethod.POST)
    public DataResponse delIndexAward(@RequestBody DataRequest dataRequest) {

        // Like delAwardInfo, this handler binds a JSON body rather than passing the raw request.
        return awardActivityService.delIndexAward(dataRequest);
    }
    /**
     * 查询公告列表
     * @param request
     * @return
     */
    @RequestMapping(value = "/selIndexAward", method = RequestMethod.POST)
    public DataResponse selIndexAward(HttpServletRequest request) {

        return awardActivityService.selIndexAward(request);
    }
    /**
     * 查询单个公告信息
     * @param request
     * @return
     */
    @RequestMapping(value = "/findOneIndexAward", method = RequestMethod.POST)
    public DataResponse findOneIndexAward(HttpServletRequest request) {
        return awardActivityService.findOneIndexAward(request);
    }

    /**
     * 生成小程序二维码
     * @param dataRequest
     * @return
     */
    @RequestMapping(value = "/generateMiniQrCode", method = RequestMethod.POST)
    public DataResponse generateMiniQrCode(@RequestBody DataRequest dataRequest) {
        // Callers must send a JSON body here, not form fields, because the body is bound to
        // DataRequest before the service sees it.
        return awardActivityService.generateMiniQrCode(dataRequest);
    }

}
