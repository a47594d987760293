/*
 * Exposes the promotion-activity HTTP API under /activity. Every endpoint is a POST that binds the
 * JSON body to a DataRequest, passes it to the injected PromotionActivityService and returns that
 * service's DataResponse unchanged. Several unversioned and V2 paths are aliases that reach the
 * same service method, so they behave identically, and a change in the service affects both URLs.
 * The two inactivity product-list endpoints are the only ones that alter the request before
 * delegating: they force the is_activity flag to N. Besides the logger, the controller's only
 * state is the service reference.
 */
package kr.soltadex.activity.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.activity.service.PromotionActivityService;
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

@Api(tags = "满减满赠活动")
@RestController
@RefreshScope
@RequestMapping("/activity")
public class PromotionActivityController {

    private static final Logger log = LoggerFactory.getLogger(PromotionActivityController.class);

    /**
     * This is a package-private field injection, and every handler below reads it without a null
     * check, so the controller only works as a Spring-managed bean.
     */
    @Autowired
    PromotionActivityService promotionActivityService;

    @ApiOperation("新增满减满赠活动-lmn")
    @WebLog(description = "新增满减满赠活动")
    @PostMapping(value = "/addActivity", produces = "application/json;charset=utf-8")
    public DataResponse addActivity(@RequestBody DataRequest dataRequest) {
        return promotionActivityService.addActivityV2(dataRequest);
    }
    @ApiOperation("新增满减满赠活动V2-pqr")
    @WebLog(description = "新增满减满赠活动V2")
    @PostMapping(value = "/addActivityV2", produces = "application/json;charset=utf-8")
    public DataResponse addActivityV2(@RequestBody DataRequest dataRequest) {
        return promotionActivityService.addActivityV2(dataRequest);
    }



    @ApiOperation("修改满减满赠活动")
    @WebLog(description = "修改满减满赠活动")
    @PostMapping(value = "/modifyActivity", produces = "application/json;charset=utf-8")
    public DataResponse modifyActivity(@RequestBody DataRequest dataRequest) {
        return promotionActivityService.modifyActivityV2(dataRequest);
    }

    @ApiOperation("修改满减满赠活动V2")
    @WebLog(description = "修改满减满赠活动V2")
    @PostMapping(value = "/modifyActivityV2", produces = "application/json;charset=utf-8")
    public DataResponse modifyActivityV2(@RequestBody DataRequest dataRequest) {
        return promotionActivityService.modifyActivityV2(dataRequest);
    }


    @ApiOperation("删除满减满赠活动")
    @WebLog(description = "删除满减满赠活动")
    @PostMapping(value = "/deleteActivity", produces = "application/json;charset=utf-8")
    public DataResponse deleteActivity(@RequestBody DataRequest dataRequest) {
        // Delete has a single path and passes the body through untouched; the controller checks
        // nothing before the service reads it.
        return promotionActivityService.deleteActivity(dataRequest);
    }

    @ApiOperation("查询活动列表")
    @WebLog(description = "查询活动列表")
    @PostMapping(value = "/listActivity", produces = "application/json;charset=utf-8")
    public DataResponse listActivity(@RequestBody DataRequest dataRequest) { return promotionActivityService.listActivity(dataRequest);}

    @ApiOperation("查询单个活动")
    @WebLog(description = "查询单个活动")
    @PostMapping(value = "/getActivity", produces = "application/json;charset=utf-8")
    public DataResponse getActivity(@RequestBody DataRequest dataRequest) { return promotionActivityService.getActivityV2(dataRequest);}

    @ApiOperation("查询单个活动")
    @WebLog(description = "查询单个活动")
    @PostMapping(value = "/getActivityV2", produces = "application/json;charset=utf-8")
    public DataResponse getActivityV2(@RequestBody DataRequest dataRequest) { return promotionActivityService.getActivityV2(dataRequest);}

    /**
     * Pause, recovery and end each map one-to-one to the service method of the same name; this
     * controller checks no activity state before delegating.
     */
    @ApiOperation("暂停单个活动")
    @WebLog(description = "暂停单个活动")
    @PostMapping(value = "/pauseActivity", produces = "application/json;charset=utf-8")
    public DataResponse pauseActivity(@RequestBody DataRequest dataRequest) { return promotionActivityService.pauseActivity(dataRequest);}

    @ApiOperation("恢复单个活动")
    @WebLog(description = "恢复单个活动")
    @PostMapping(value = "/recoveryActivity", produces = "application/json;charset=utf-8")
    public DataResponse recoveryActivity(@RequestBody DataRequest dataRequest) { return promotionActivityService.recoveryActivity(dataRequest);}

    @ApiOperation("结束单个活动")
    @WebLog(description = "结束单个活动")
    @PostMapping(value = "/endActivity", produces = "application/json;charset=utf-8")
    public DataResponse endActivity(@RequestBody DataRequest dataRequest) { return promotionActivityService.endActivity(dataRequest);}

    @ApiOperation("查询某个活动下的商品")
    @WebLog(description = "查询某个活动下的商品")
    @PostMapping(value = "/listProductsByActivityId", produces = "application/json;charset=utf-8")
    public DataResponse listProductsByActivityId(@RequestBody DataRequest dataRequest) {
        return promotionActivityService.listProductsByActivityId(dataRequest);
    }

    @ApiOperation("查询未选择活动的商品列表")
    @WebLog(description = "查询未选择活动的商品列表")
    @PostMapping(value = "/listProductsByInactivity", produces = "application/json;charset=utf-8")
    public DataResponse listProductsByInactivity(@RequestBody DataRequest dataRequest) {
        // This overwrites any client-supplied is_activity with N before the shared listProductsV3
        // call; for example, a body sent with is_activity Y is still listed as N. It changes the
        // caller's data map in place and requires getData() to return a map, since put is called
        // on it directly.
        dataRequest.getData().put("is_activity", "N");
        return promotionActivityService.listProductsV3(dataRequest);
    }

    @ApiOperation("查询未选择活动的商品列表V2")
    @WebLog(description = "查询未选择活动的商品列表V2")
    @PostMapping(value = "/listProductsByInactivityV2", produces = "application/json;charset=utf-8")
    public DataResponse listProductsByInactivityV2(@RequestBody DataRequest dataRequest) {
        // This is identical to /listProductsByInactivity: it forces the same flag and calls the
        // same service method.
        dataRequest.getData().put("is_activity", "N");
        return promotionActivityService.listProductsV3(dataRequest);
    }
    @ApiOperation("查询商品列表")
    @WebLog(description = "查询商品列表")
    @PostMapping(value = "/listProducts", produces = "application/json;charset=utf-8")
    public DataResponse listProducts(@RequestBody DataRequest dataRequest) {
        // Unlike the inactivity endpoints, this leaves is_activity as the client sent it, so
        // /listProducts and /listProductsV2 apply whatever filter the body carries.
        return promotionActivityService.listProductsV3(dataRequest);
    }

    @ApiOperation("查询商品列表")
    @WebLog(description = "查询商品列表")
    @PostMapping(value = "/listProductsV2", produces = "application/json;charset=utf-8")
    public DataResponse listProductsV2(@RequestBody DataRequest dataRequest) {
        return promotionActivityService.listProductsV3(dataRequest);
    }

    @ApiOperation("查询商品列表（关联活动）")
    @WebLog(description = "查询商品列表（关联活动）")
    @PostMapping(value = "/listProductsLinkActivity", produces = "application/json;charset=utf-8")
    public DataResponse listProductsLinkActivity(@RequestBody DataRequest dataRequest) {
        // This uses a service method separate from listProductsV3, and the body goes through
        // unmodified.
        return promotionActivityService.listProductsLinkActivity(dataRequest);
    }

    @WebLog(description = "活动商品计算")
    @ApiOperation("活动商品计算")
    @PostMapping(value = "/calculateProducts", produces = "application/json;charset=utf-8")
    public DataResponse calculateProducts(@RequestBody DataRequest dataRequest) {
        // Both calculation paths, with and without V2, delegate to calculateProductsV3, so their
        // results cannot differ.
        return promotionActivityService.calculateProductsV3(dataRequest);
    }
    @WebLog(description = "活动商品计算V2")
    @ApiOperation("活动商品计算V2")
    @PostMapping(value = "/calculateProductsV2", produces = "application/json;charset=utf-8")
    public DataResponse calculateProductsV2(@RequestBody DataRequest dataRequest) {
        return promotionActivityService.calculateProductsV3(dataRequest);
    }


    @WebLog(description = "活动运费计算")
    @ApiOperation("运费计算")
    @PostMapping(value = "/calculatePostage", produces = "application/json;charset=utf-8")
    public DataResponse calculatePostage(@RequestBody DataRequest dataRequest) {
        // Postage follows the same pattern: /calculatePostage and /calculatePostageV2 are both
        // served by calculatePostageV3.
        return promotionActivityService.calculatePostageV3(dataRequest);
    }

    @WebLog(description = "活动运费计算")
    @ApiOperation("运费计算")
    @PostMapping(value = "/calculatePostageV2", produces = "application/json;charset=utf-8")
    public DataResponse calculatePostageV2(@RequestBody DataRequest dataRequest) {
        return promotionActivityService.calculatePostageV3(dataRequest);
    }

}
