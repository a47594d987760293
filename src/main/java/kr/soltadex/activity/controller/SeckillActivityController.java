/*
 * Exposes the seckill activity HTTP API under /seckill/activity. Each POST endpoint binds the JSON
 * body to a DataRequest and returns the DataResponse of the SeckillActivityService method with the
 * same name. Unlike the promotion controller, there are no V2 aliases, and no endpoint changes the
 * request before delegating, so each path maps to exactly one service method. Besides the logger,
 * the only state is the injected service reference, which all handlers share.
 */
package kr.soltadex.activity.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.activity.service.SeckillActivityService;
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

@Api(tags = "秒杀活动")
@RestController
@RefreshScope
@RequestMapping("/seckill/activity")
public class SeckillActivityController {

    private static final Logger log = LoggerFactory.getLogger(SeckillActivityController.class);

    /**
     * This is a package-private field injection, and handlers use it without a null check, so the
     * controller only works as a Spring-managed bean.
     */
    @Autowired
    SeckillActivityService seckillActivityService;

    @ApiOperation("新增秒杀活动")
    @WebLog(description = "新增秒杀活动")
    @PostMapping(value = "/addActivity", produces = "application/json;charset=utf-8")
    public DataResponse addActivity(@RequestBody DataRequest dataRequest) {
        // Create, modify and delete pass the body through unchanged; this controller validates
        // nothing before delegating.
        return seckillActivityService.addActivity(dataRequest);
    }

    @ApiOperation("修改秒杀活动")
    @WebLog(description = "修改秒杀活动")
    @PostMapping(value = "/modifyActivity", produces = "application/json;charset=utf-8")
    public DataResponse modifyActivity(@RequestBody DataRequest dataRequest) {
        return seckillActivityService.modifyActivity(dataRequest);
    }

    @ApiOperation("删除秒杀活动")
    @WebLog(description = "删除秒杀活动")
    @PostMapping(value = "/deleteActivity", produces = "application/json;charset=utf-8")
    public DataResponse deleteActivity(@RequestBody DataRequest dataRequest) {
        return seckillActivityService.deleteActivity(dataRequest);
    }

    @ApiOperation("查询活动列表")
    @WebLog(description = "查询活动列表")
    @PostMapping(value = "/listActivity", produces = "application/json;charset=utf-8")
    public DataResponse listActivity(@RequestBody DataRequest dataRequest) { return seckillActivityService.listActivity(dataRequest);}

    @ApiOperation("查询单个活动")
    @WebLog(description = "查询单个活动")
    @PostMapping(value = "/getActivity", produces = "application/json;charset=utf-8")
    public DataResponse getActivity(@RequestBody DataRequest dataRequest) { return seckillActivityService.getActivity(dataRequest);}

    @ApiOperation("暂停单个活动")
    @WebLog(description = "暂停单个活动")
    @PostMapping(value = "/pauseActivity", produces = "application/json;charset=utf-8")
    public DataResponse pauseActivity(@RequestBody DataRequest dataRequest) { return seckillActivityService.pauseActivity(dataRequest);}

    @ApiOperation("恢复单个活动")
    @WebLog(description = "恢复单个活动")
    @PostMapping(value = "/recoveryActivity", produces = "application/json;charset=utf-8")
    public DataResponse recoveryActivity(@RequestBody DataRequest dataRequest) { return seckillActivityService.recoveryActivity(dataRequest);}

    @ApiOperation("结束单个活动")
    @WebLog(description = "结束单个活动")
    @PostMapping(value = "/endActivity", produces = "application/json;charset=utf-8")
    public DataResponse endActivity(@RequestBody DataRequest dataRequest) { return seckillActivityService.endActivity(dataRequest);}

    @ApiOperation("查询执行中的活动的商品列表")
    @WebLog(description = "查询执行中的活动的商品列表")
    @PostMapping(value = "/listProductFromExecActivity", produces = "application/json;charset=utf-8")
    public DataResponse listProductFromExecActivity(@RequestBody DataRequest dataRequest) {
        // No filter is added here, so the returned product list depends entirely on what the
        // service reads from the body.
        return seckillActivityService.listProductFromExecActivity(dataRequest);
    }

    @ApiOperation("新增减少秒杀库存")
    @WebLog(description = "新增减少秒杀库存")
    @PostMapping(value = "/handleSeckillStock", produces = "application/json;charset=utf-8")
    public DataResponse handleSeckillStock(@RequestBody DataRequest dataRequest) {
        // As its description states, one path covers both adding and reducing seckill stock. The
        // controller does not inspect the body, so any distinction between the two is made by the
        // service from the request data.
        return seckillActivityService.handleSeckillStock(dataRequest);
    }

    @ApiOperation("检查会员是否具有购买条件")
    @WebLog(description = "检查会员是否具有购买条件")
    @PostMapping(value = "/checkVipByLimitBuy", produces = "application/json;charset=utf-8")
    public DataResponse checkVipByLimitBuy(@RequestBody DataRequest dataRequest) {
        // checkVipByLimitBuy and /checkVipByLimitBuyCallBack are separate endpoints backed by
        // separate service methods, and the controller imposes no order between them.
        return seckillActivityService.checkVipByLimitBuy(dataRequest);
    }

    @ApiOperation("检查会员是否具有购买条件的回调接口")
    @WebLog(description = "检查会员是否具有购买条件的回调接口")
    @PostMapping(value = "/checkVipByLimitBuyCallBack", produces = "application/json;charset=utf-8")
    public DataResponse checkVipByLimitBuyCallBack(@RequestBody DataRequest dataRequest) {
        return seckillActivityService.checkVipByLimitBuyCallBack(dataRequest);
    }

    @ApiOperation("根据商品id查询是否正在参加活动")
    @WebLog(description = "根据商品id查询是否正在参加活动")
    @PostMapping(value = "/getActivityInfoByProductId", produces = "application/json;charset=utf-8")
    public DataResponse getActivityInfoByProductId(@RequestBody DataRequest dataRequest) {
        // The product id is taken from the body by the service; the controller neither reads nor
        // checks it.
        return seckillActivityService.getActivityInfoByProductId(dataRequest);
    }

}
