/*
 * Shared fixtures for the lottery tests: fixed ids and times, a key/value builder for request
 * bodies, and factories that write activities, prizes and draw logs to the test MongoDB.
 * activity() returns an unsaved object so that a test can change dates, flags or lists before
 * save(), while prize() and log() save at once. Every record belongs to CORP and every prize to
 * activity id "ACT", which links prizes to any activity built here.
 */
package kr.soltadex.activity.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kr.soltadex.activity.ServiceTestBase;
import kr.soltadex.business.entity.activity.AwardActivity;
import kr.soltadex.business.entity.activity.Index_award;
import kr.soltadex.business.entity.activity.LogAward;

/**
 * Data of the lottery tests: the ids of the seed corp and member (stubs/seed), activities and prizes.
 */
public abstract class AwardTestBase extends ServiceTestBase {
    static final String CORP = "C10021", APPID = "wx10021demo", VIP = "5f1800000000000000000001",
            STORE = "5f1500000000000000000001", COUPON = "5f1900000000000000000001", PAST = "2020-01-01 00:00:00", FUTURE = "2099-12-31 23:59:59";

    /**
     * Reads the pairs as key, value, key, value; keys must be Strings, an odd count fails on the
     * missing value, and a repeated key keeps its last value.
     */
    static JSONObject data(Object... pairs) {
        JSONObject data = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        return data;
    }

    /** A running activity (not saved) for every store and grade, free, three draws in all, prizes under "ACT". */
    AwardActivity activity() {
        // The award_points of 5 are charged only when a test switches activity_type to "2"; one
        // logged draw out of the award_count of 3 leaves 2.
        AwardActivity activity = new AwardActivity();
        activity.setActivity_id("ACT");
        activity.setCorp_code(CORP);
        activity.setActivity_type("1");
        activity.setAward_points("5");
        activity.setAward_count(3);
        activity.setAttend_count("2");
        activity.setStart_time(PAST);
        activity.setEnd_time(FUTURE);
        // Tests restrict an activity by adding ids to these arrays after the call.
        activity.setStore_array(new JSONArray());
        activity.setVip_array(new JSONArray());
        activity.setIs_suspend("N");
        activity.setIs_finish("N");
        activity.setIs_active("Y");
        return activity;
    }

    AwardActivity save(AwardActivity activity) {
        mongo.save(activity);
        return activity;
    }

    /** A prize of "ACT": type "1" the seed coupon type, "2" 10 points. */
    Index_award prize(String type, double power, String count) {
        Index_award prize = new Index_award();
        prize.setActivity_id("ACT");
        prize.setCorp_code(CORP);
        prize.setAward_name("prize " + type);
        prize.setAward_type(type);
        prize.setCoupon_id(COUPON);
        prize.setIntegral("10");
        prize.setPower(power);
        // power is a percentage and power_num its fraction, so 40 gives 0.4.
        prize.setPower_num(power / 100);
        // count is the remaining stock, which drops by one on each win.
        prize.setCount(count);
        prize.setIs_active("Y");
        mongo.save(prize);
        return prize;
    }

    /** The member's draw of the prize in the activity. */
    void log(AwardActivity activity, Index_award prize) {
        LogAward log = new LogAward();
        log.setAward_activity_id(activity.getAward_activity_id());
        log.setAward_id(prize.getIndex_award_id());
        log.setAward_type(prize.getAward_type());
        log.setIntegral(prize.getIntegral());
        log.setVip_id(VIP);
        log.setCorp_code(CORP);
        // Both flags start at "Y" because the activity delete clears is_active and the prize
        // delete clears active.
        log.setIs_active("Y");
        log.setActive("Y");
        log.setCreated_date(PAST);
        mongo.save(log);
    }
}
