/*
 * Serves the limited-time discount API under /discount/activity, with one POST handler for each
 * operation: add, modify, delete, paged list, single lookup, pause, resume and end. Every handler
 * binds a JSON body to DataRequest, forwards it to DiscountActivityService and returns the
 * service's DataResponse. Each handler carries an @WebLog description. @RefreshScope makes Spring
 * Cloud rebuild the bean when configuration is refreshed.
 */
package kr.soltadex.activity.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.activity.service.DiscountActivityService;
import kr.soltadex.starter.config.annotation.WebLog;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "限时折扣")
@RestController
@RefreshScope
@RequestMapping(value = "/discount/activity")
public class DiscountActivityController {

    private static final Logger log = LoggerFactory.getLogger(DiscountActivityController.class);

    @Autowired
    DiscountActivityService discountActivityService;

    /**
     * The paths differ from the Java method names, for example addActivity is served at
     * "/addDisActivity".
     */
    @ApiOperation("新增限时折扣")
    @WebLog(description = "新增限时折扣")
    @PostMapping(value = "/addDisActivity", produces = "application/json;charset=utf-8")
    public DataResponse addActivity(@RequestBody DataRequest dataRequest) {
        // The produces value declares a UTF-8 JSON response. A client whose Accept header rules
        // out application/json gets a 406 from Spring and never reaches this method.
        return discountActivityService.addDisActivity(dataRequest);
    }

    @ApiOperation("修改限时折扣")
    @WebLog(description = "修改限时折扣")
    @PostMapping(value = "/modifyDisActivity", produces = "application/json;charset=utf-8")
    public DataResponse modifyActivity(@RequestBody DataRequest dataRequest) {
        return discountActivityService.modifyDisActivity(dataRequest);
    }

    @ApiOperation("删除限时折扣")
    @WebLog(description = "删除限时折扣")
    @PostMapping(value = "/deleteDisActivity", produces = "application/json;charset=utf-8")
    public DataResponse deleteActivity(@RequestBody DataRequest dataRequest) {
        return discountActivityService.deleteDisActivity(dataRequest);
    }

    @ApiOperation("查询限时折扣分页")
    @WebLog(description = "查询限时折扣")
    @PostMapping(value = "/listDisActivity", produces = "application/json;charset=utf-8")
    public DataResponse listActivity(@RequestBody DataRequest dataRequest) {
        // Paging parameters travel inside the DataRequest body and are read by the service, not by
        // this handler.
        return discountActivityService.listDisActivity(dataRequest);
    }

    @ApiOperation("查询单个活动")
    @WebLog(description = "查询单个活动")
    @PostMapping(value = "/getActivity", produces = "application/json;charset=utf-8")
    public DataResponse getActivity(@RequestBody DataRequest dataRequest) {
        // This is the one path here without the "Dis" infix, so its URL is
        // /discount/activity/getActivity.
        return discountActivityService.getActivity(dataRequest);
    }

    @ApiOperation("暂停单个活动")
    @WebLog(description = "暂停单个活动")
    @PostMapping(value = "/pauseDisActivity", produces = "application/json;charset=utf-8")
    public DataResponse pauseActivity(@RequestBody DataRequest dataRequest) {
        // The controller checks no state. Whether a pause, resume or end is allowed from an
        // activity's current state is left entirely to the service.
        return discountActivityService.pauseActivity(dataRequest);
    }

    @ApiOperation("恢复单个活动")
    @WebLog(description = "恢复单个活动")
    @PostMapping(value = "/recoveryDisActivity", produces = "application/json;charset=utf-8")
    public DataResponse recoveryActivity(@RequestBody DataRequest dataRequest) {
        // The resume operation is served at /recoveryDisActivity and calls the service's
        // recoveryActivity.
        return discountActivityService.recoveryActivity(dataRequest);
    }

    @ApiOperation("结束单个活动")
    @WebLog(description = "结束单个活动")
    @PostMapping(value = "/endDisActivity", produces = "application/json;charset=utf-8")
    public DataResponse endActivity(@RequestBody DataRequest dataRequest) {
        // Ending is a separate path from deletion, and each calls its own service method.
        return discountActivityService.endActivity(dataRequest);
    }
}
