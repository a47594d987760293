/*
 * Exercises the member-facing lottery endpoints under /award, then checks points, prize stock,
 * coupons and draw logs in the test MongoDB. Each test seeds the corp and the member, builds an
 * activity and prizes with the inherited helpers, and draws through performAward. Refused draws
 * are checked to leave the points and the log count unchanged, so draws() also shows that nothing
 * was recorded.
 */
package kr.soltadex.activity.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.activity.AwardActivity;
import kr.soltadex.business.entity.activity.Index_award;
import kr.soltadex.business.entity.activity.LogAward;

import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.query.Query;

/**
 * The member's side of the lottery under /award; points and coupons go through the agents to the
 * shop-services stand-in, which works on the test MongoDB.
 */
public class LotteryServiceImplTest extends AwardTestBase {

    @Before
    public void corpAndMember() throws Exception {
        // The member VIP starts with 100 points, the base of every points figure below.
        seed("def_corp", "def_vip");
    }

    private JSONObject draw(AwardActivity activity) {
        // A draw sends only the mini program app id, the member id and the activity id; no store
        // is sent.
        return post("/award/performAward", data("mini_appid", APPID, "vip_id", VIP,
                "award_activity_id", activity.getAward_activity_id()));
    }

    private double points() {
        return mongo.findById(VIP, Vip.class).getPoints();
    }

    private long draws() {
        // Counts every draw log in the collection, won or lost.
        return mongo.count(new Query(), LogAward.class);
    }

    @Test
    public void findAllAwardAnswersThePrizesTheDrawsLeftAndThePoints() {
        AwardActivity activity = save(activity());
        log(activity, prize("2", 100, "10"));
        JSONObject data = post("/award/findAllAward", data("mini_appid", APPID, "vip_id", VIP, "store_id", STORE))
                .getJSONObject("data");
        assertEquals(1, data.getJSONArray("list").size());
        // award_count answers the draws left: 3 allowed minus the one logged gives 2.
        assertEquals(2, data.getIntValue("award_count"));
        assertEquals(100.0, data.getDoubleValue("points"), 0);
    }

    @Test
    public void findLogAwardListsTheActivitysDrawsWithTheMemberMasked() {
        AwardActivity activity = save(activity());
        log(activity, prize("2", 100, "10"));
        JSONObject entry = post("/award/findLogAward", data("mini_appid", APPID, "award_activity_id",
                activity.getAward_activity_id())).getJSONObject("data").getJSONArray("logAward").getJSONObject(0);
        // The member appears masked, and the award text is built from the 10 points rather than
        // from the prize name.
        assertEquals("138****0001", entry.getString("name"));
        assertEquals("获得10积分", entry.getString("award_name"));
    }

    @Test
    public void findOneLogAwardListsTheMembersPrizes() {
        log(save(activity()), prize("2", 100, "10"));
        JSONObject entry = post("/award/findOneLogAward", data("mini_appid", APPID, "vip_id", VIP))
                .getJSONObject("data").getJSONArray("logAward").getJSONObject(0);
        // The member's own list shows the prize name instead.
        assertEquals("prize 2", entry.getString("award_name"));
    }

    @Test
    public void performAwardTakesTheCostDeliversThePointsAndLogsTheDraw() {
        AwardActivity activity = activity();
        activity.setActivity_type("2");
        save(activity);
        Index_award prize = prize("2", 100, "2");
        JSONObject data = draw(activity).getJSONObject("data");
        assertEquals("Y", data.getString("is_active"));
        assertEquals(prize.getIndex_award_id(), data.getJSONObject("index_award").getString("index_award_id"));
        // Type "2" charges award_points: 100 - 5 + 10 won = 105.
        assertEquals(105.0, points(), 0);
        // The prize's stock falls from "2" to "1".
        assertEquals("1", mongo.findById(prize.getIndex_award_id(), Index_award.class).getCount());
        assertEquals(1, draws());
    }

    @Test
    public void aCouponPrizeIsSentThroughTheCouponService() {
        AwardActivity activity = save(activity());
        prize("1", 100, "10");
        draw(activity);
        DBObject coupon = mongo.getCollection("def_coupon").findOne();
        // A coupon prize writes a coupon for the member with the prize's coupon type.
        assertEquals(VIP, coupon.get("vip_id"));
        assertEquals(COUPON, coupon.get("coupon_type_id"));
    }

    @Test
    public void theDrawIsRefusedWhenNoDrawsAreLeft() {
        AwardActivity activity = activity();
        activity.setAward_count(1);
        save(activity);
        prize("2", 100, "10");
        assertEquals("SUCCESS", draw(activity).getString("status"));
        // With award_count 1 the second draw is refused, and it is not logged.
        assertEquals("抽奖次数不足！", draw(activity).getString("msg"));
        assertEquals(1, draws());
    }

    @Test
    public void noDrawOutsideARunningActivity() {
        prize("2", 100, "10");
        AwardActivity suspended = activity();
        suspended.setIs_suspend("Y");
        AwardActivity finished = activity();
        finished.setIs_finish("Y");
        AwardActivity over = activity();
        over.setEnd_time("2021-01-01 00:00:00");
        AwardActivity later = activity();
        later.setStart_time("2099-01-01 00:00:00");
        // Each blocked state answers its own message; a finished flag and an end time in the past
        // share one.
        assertEquals("活动已暂停！", draw(save(suspended)).getString("msg"));
        assertEquals("活动已结束！", draw(save(finished)).getString("msg"));
        assertEquals("活动已结束！", draw(save(over)).getString("msg"));
        assertEquals("活动未开始！", draw(save(later)).getString("msg"));
        // None of the refused draws writes a log.
        assertEquals(0, draws());
    }

    @Test
    public void onlyTheActivitysGradesAndStoresMayDraw() {
        prize("2", 100, "10");
        AwardActivity otherGrade = activity();
        // Listing a grade or store other than the seeded member's limits the activity and shuts
        // the member out.
        otherGrade.getVip_array().add("5f1700000000000000000009");
        AwardActivity otherStore = activity();
        otherStore.getStore_array().add("5f1500000000000000000002");
        assertEquals("您的等级暂无法参与此活动！", draw(save(otherGrade)).getString("msg"));
        assertEquals("您所在门店暂无法参与此活动！", draw(save(otherStore)).getString("msg"));
    }

    @Test
    public void aPrizeThatHasRunOutIsNoLongerDrawn() {
        AwardActivity activity = save(activity());
        prize("2", 100, "1");
        assertEquals("Y", draw(activity).getJSONObject("data").getString("is_active"));
        JSONObject second = draw(activity).getJSONObject("data");
        // With the stock at zero the second draw loses, giving is_active "N" and no index_award,
        // yet it is still logged.
        assertEquals("N", second.getString("is_active"));
        assertNull(second.get("index_award"));
        // Only the first draw paid out, and type "1" costs nothing, so 100 + 10 = 110.
        assertEquals(110.0, points(), 0);
        assertEquals(2, draws());
    }

    @Test
    public void aCostTheMemberCannotPayRefusesTheDraw() {
        Vip vip = mongo.findById(VIP, Vip.class);
        // 3 points is below the 5-point cost of a type "2" draw.
        vip.setPoints(3.0);
        mongo.save(vip);
        AwardActivity activity = activity();
        activity.setActivity_type("2");
        save(activity);
        prize("2", 100, "10");
        // The draw fails outright, so the points stay at 3 and no log is written.
        assertEquals("FAILED", draw(activity).getString("status"));
        assertEquals(3.0, points(), 0);
        assertEquals(0, draws());
    }
}
