/*
 * Serves the group-buying API under /activityGroup. It covers creating and editing activities,
 * paging activities and their goods, looking up SKU prices for one or several goods, reading an
 * activity's basic information, ending or deleting an activity, and sending a test template
 * message. Each POST handler binds a JSON body to DataRequest, writes it to the info log and
 * returns whatever GroupActivityService produces. No handler checks or transforms the request, so
 * all validation happens in the service.
 */
package kr.soltadex.activity.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.activity.service.GroupActivityService;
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

@Api(tags = "拼团")
@RestController
@RefreshScope
@RequestMapping(value = "/activityGroup")
public class GroupActivityController {

    private static final Logger log = LoggerFactory.getLogger(GroupActivityController.class);

    @Autowired
    GroupActivityService groupActivityService;

    @ApiOperation("新增拼团")
    @WebLog(description = "新增拼团")
    @PostMapping(value = "/addOneActivity", produces = "application/json;charset=utf-8")
    public DataResponse addOneActivity(@RequestBody DataRequest dataRequest) {
        // The whole request is logged at info level through its toString on every call, so
        // everything the body holds ends up in the log.
        log.info("addOneActivity----dataRequest:{}", dataRequest);
        return groupActivityService.addOneActivity(dataRequest);
    }

    @ApiOperation("编辑拼团")
    @WebLog(description = "编辑拼团")
    @PostMapping(value = "/editOneActivity", produces = "application/json;charset=utf-8")
    public DataResponse editOneActivity(@RequestBody DataRequest dataRequest) {
        // Editing uses the same body format as creation but calls a separate service method.
        log.info("editOneActivity----dataRequest:{}", dataRequest);
        return groupActivityService.editOneActivity(dataRequest);
    }

    @ApiOperation("分页拼团活动")
    @WebLog(description = "分页拼团活动")
    @PostMapping(value = "/queryActivityByPage", produces = "application/json;charset=utf-8")
    public DataResponse queryActivityByPage(@RequestBody DataRequest dataRequest) {
        // From this handler on, log lines carry the 拼团 prefix. The create and edit lines lack it,
        // so a log search on that prefix will miss those two calls.
        log.info("拼团queryByPage----dataRequest:{}", dataRequest);
        return groupActivityService.queryActivityByPage(dataRequest);
    }

    @ApiOperation("分页活动商品")
    @WebLog(description = "分页活动商品")
    @PostMapping(value = "/queryActivityGoodsByPage", produces = "application/json;charset=utf-8")
    public DataResponse queryActivityGoodsByPage(@RequestBody DataRequest dataRequest) {
        log.info("拼团queryActivityGoodsByPage----dataRequest:{}", dataRequest);
        // This pages the goods attached to an activity, as opposed to queryActivityByPage, which
        // pages the activities themselves.
        return groupActivityService.queryActivityGoodsByPage(dataRequest);
    }

    @ApiOperation("商品规格及价格查询")
    @WebLog(description = "商品规格及价格查询")
    @PostMapping(value = "/queryOneGoodSkuPrice", produces = "application/json;charset=utf-8")
    public DataResponse queryOneGoodSkuPrice(@RequestBody DataRequest dataRequest) {
        log.info("拼团queryOneGoodSkuPrice----dataRequest:{}", dataRequest);
        // This path handles a single good. The V2 path below handles several goods in one request,
        // and each goes to its own service method.
        return groupActivityService.queryOneGoodSkuPrice(dataRequest);
    }

    @ApiOperation("多个商品规格及价格查询")
    @WebLog(description = "多个商品规格及价格查询")
    @PostMapping(value = "/queryOneGoodSkuPriceV2", produces = "application/json;charset=utf-8")
    public DataResponse queryOneGoodSkuPriceV2(@RequestBody DataRequest dataRequest) {
        log.info("拼团queryOneGoodSkuPriceV2----dataRequest:{}", dataRequest);
        // The V2 suffix is part of the URL, so both price paths stay live side by side.
        return groupActivityService.queryOneGoodSkuPriceV2(dataRequest);
    }

    @ApiOperation("活动基本信息查询")
    @WebLog(description = "活动基本信息查询")
    @PostMapping(value = "/queryActivityBaseInfo", produces = "application/json;charset=utf-8")
    public DataResponse queryActivityBaseInfo(@RequestBody DataRequest dataRequest) {
        log.info("拼团queryActivityBaseInfo----dataRequest:{}", dataRequest);
        // This reads the activity's basic information only. Goods and SKU prices come from the
        // separate query paths above.
        return groupActivityService.queryActivityBaseInfo(dataRequest);
    }

    @ApiOperation("结束活动")
    @WebLog(description = "结束活动")
    @PostMapping(value = "/endActivity", produces = "application/json;charset=utf-8")
    public DataResponse endActivity(@RequestBody DataRequest dataRequest) {
        log.info("拼团endActivity----dataRequest:{}", dataRequest);
        // Ending and deleting are separate paths, and the controller applies no state check before
        // either one.
        return groupActivityService.endActivity(dataRequest);
    }

    @ApiOperation("删除活动")
    @WebLog(description = "删除活动")
    @PostMapping(value = "/deleActivity", produces = "application/json;charset=utf-8")
    public DataResponse deleActivity(@RequestBody DataRequest dataRequest) {
        log.info("拼团deleActivity----dataRequest:{}", dataRequest);
        // The path is spelled "deleActivity", and callers must use that exact spelling.
        return groupActivityService.deleActivity(dataRequest);
    }

    @ApiOperation("测试模板消息")
    @WebLog(description = "测试模板消息")
    @PostMapping(value = "/testWeiXinMessage", produces = "application/json;charset=utf-8")
    public DataResponse testWeiXinMessage(@RequestBody DataRequest dataRequest) {
        log.info("拼团testWeiXinMessage----dataRequest:{}", dataRequest);
        // This handler is served under the same prefix, with the same body format and logging, as
        // the business handlers.
        return groupActivityService.testWeiXinMessage(dataRequest);
    }


}
