/*
 * Picks a winning award index by a weighted draw. drawGift turns each award's power number into a
 * weight and adds a small random bump. draw turns the weights into cumulative shares of their sum,
 * inserts the caller's random value among them, sorts, and returns the position where that value
 * lands.
 */
package kr.soltadex.activity.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.soltadex.business.entity.activity.Index_award;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抽奖工具类
 *
 */
public class DrawLotteryUtil {

    private static final Logger log = LoggerFactory.getLogger(DrawLotteryUtil.class);

    /**
     * 从奖项中随机抽取,返回中奖奖项的下标,无奖项时返回-1
     */
    public static int drawGift(List<Index_award> giftList,double random_award) {
        if (null != giftList && giftList.size() > 0) {
            List<Double> orgProbList = new ArrayList<>(giftList.size());
            for (Index_award gift : giftList) {
                // Math.random()/10 lies in [0, 0.1), so awards with equal power numbers still get
                // slightly different weights.
                double random = Math.random()/10;
                orgProbList.add(gift.getPower_num() + random );
            }
            return draw(orgProbList,random_award);
        }
        return -1;
    }

    public static int draw(List<Double> prowerList,double random) {
        List<Double> sortRateList = new ArrayList<>();
        Double sumRate = 0.0;
        for (Double prob :prowerList){
            sumRate += prob;
        }
        // If the weights sum to zero, no thresholds are built and -1 is returned.
        if(sumRate != 0){
            double rate = 0.0;
            for (double prob:prowerList) {
                rate += prob;
                sortRateList.add(rate / sumRate);
            }
            sortRateList.add(random);
            Collections.sort(sortRateList);
            System.out.println(sortRateList.toString());
            // Example: weights 1 and 3 give thresholds 0.25 and 1.0. A random of 0.5 sorts to
            // [0.25, 0.5, 1.0], so the result is 1, the second award.
            return sortRateList.indexOf(random);
        }
        return -1;
    }
}
