/*
 * Serves the lottery endpoints: listing all prizes, listing draw records, viewing one record and
 * performing a draw. Each handler binds a JSON body to DataRequest and returns LotteryService's
 * DataResponse unchanged. The class shares the /award prefix with AwardActivityController, so any
 * path repeated across the two classes makes Spring fail at startup with an ambiguous mapping.
 */
package kr.soltadex.activity.controller;

import kr.soltadex.activity.service.LotteryService;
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
public class LotteryController {

    private static final Logger log = LoggerFactory.getLogger(LotteryController.class);

    @Autowired
    LotteryService lotteryService;

    /**
     * 查询所有奖项
     */
    @RequestMapping(value = "/findAllAward", method = RequestMethod.POST)
    public DataResponse findAllAward(@RequestBody DataRequest dataRequest) {
        return lotteryService.findAllAward(dataRequest);
    }

    /**
     * 查询抽奖记录
     */
    @RequestMapping(value = "/findLogAward", method = RequestMethod.POST)
    public DataResponse findLogAward(@RequestBody DataRequest dataRequest) {
        // This lists draw records. Details of a single record come from findOneLogAward.
        return lotteryService.findLogAward(dataRequest);
    }

    /**
     * 查询记录详情
     */
    @RequestMapping(value = "/findOneLogAward", method = RequestMethod.POST)
    public DataResponse findOneLogAward(@RequestBody DataRequest dataRequest) {
        return lotteryService.findOneLogAward(dataRequest);
    }

    /**
     * 进行抽奖
     */
    @RequestMapping(value = "/performAward", method = RequestMethod.POST)
    public DataResponse performAward(@RequestBody DataRequest dataRequest) {
        // The draw itself happens entirely in the service. The controller adds no check of its own
        // before calling it.
        return lotteryService.performAward(dataRequest);
    }
}
