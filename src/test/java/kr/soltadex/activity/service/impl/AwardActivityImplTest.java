/*
 * Drives the lottery administration endpoints under /award by HTTP posts, then checks the effect
 * by reading the documents back from the test MongoDB. Each test seeds its own activities, prizes
 * and draw logs with the inherited helpers, calls one endpoint, and compares either the JSON
 * answer or the reloaded entity. Activities and prizes share the activity id "ACT", and the
 * power-sum and overlap rules compare against those records. Deletions are checked on both the
 * parent record and the draw log, because the two deletes switch off different flags on LogAward.
 */
package kr.soltadex.activity.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.entity.Store;
import kr.soltadex.business.entity.activity.AwardActivity;
import kr.soltadex.business.entity.activity.Index_award;
import kr.soltadex.business.entity.activity.LogAward;

import org.junit.Test;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Lottery administration under /award: activities, prizes and the mini program code.
 */
public class AwardActivityImplTest extends AwardTestBase {

    /**
     * Builds an addAwardInfo or modAwardInfo body with three draws in total, type "1" and prizes
     * under "ACT"; the varargs become store_array, so a call with no stores sends an empty array,
     * and vip_array is always empty.
     */
    private static JSONObject activityRequest(String start, String end, String... stores) {
        return data("corp_code", CORP, "user_id", "u1", "start_time", start, "end_time", end, "award_count", 3,
                "attend_count", "2", "activity_type", "1", "activity_id", "ACT", "store_array", stores,
                "vip_array", new String[0]);
    }

    /**
     * Reloads by id so that assertions see what the endpoint persisted rather than the in-memory
     * object the test still holds; the prize overload below does the same by index_award_id.
     */
    private AwardActivity stored(AwardActivity activity) {
        return mongo.findById(activity.getAward_activity_id(), AwardActivity.class);
    }

    private Index_award stored(Index_award prize) {
        return mongo.findById(prize.getIndex_award_id(), Index_award.class);
    }

    @Test
    public void addAwardInfoSavesTheActivityRunningFromNow() {
        prize("2", 50, "10");
        JSONObject answer = post("/award/addAwardInfo", activityRequest(PAST, FUTURE));
        // The new activity's id comes back in data.id; status "2" is the running status, since now
        // lies between PAST and FUTURE.
        AwardActivity saved = mongo.findById(answer.getJSONObject("data").getString("id"), AwardActivity.class);
        assertEquals("2", saved.getAward_status());
        assertEquals("ACT", saved.getActivity_id());
        assertEquals("N", saved.getIs_finish());
    }

    @Test
    public void activitiesOverlappingInTimeAndStoreAreRefused() {
        prize("2", 50, "10");
        AwardActivity existing = activity();
        // The existing activity covers all of 2098 and is limited to STORE, so it is not running
        // now but still blocks overlapping periods.
        existing.setStart_time("2098-01-01 00:00:00");
        existing.setEnd_time("2098-12-31 23:59:59");
        existing.getStore_array().add(STORE);
        save(existing);
        // A request from mid-2098 to mid-2099 overlaps in time, and it is refused whether it names
        // STORE or no store at all.
        assertEquals("该时间段内已有抽奖活动！", post("/award/addAwardInfo",
                activityRequest("2098-06-01 00:00:00", "2099-06-01 00:00:00", STORE)).getString("msg"));
        assertEquals("该时间段内已有抽奖活动！", post("/award/addAwardInfo",
                activityRequest("2098-06-01 00:00:00", "2099-06-01 00:00:00")).getString("msg"));
        // The same period with a different store is accepted, so a refusal needs both time and
        // store to overlap; this accepted activity is stored too.
        assertEquals("SUCCESS", post("/award/addAwardInfo",
                activityRequest("2098-06-01 00:00:00", "2099-06-01 00:00:00", "5f1500000000000000000002")).getString("status"));
        // Starting on 2099-01-01, after the existing activity ends, is accepted with STORE; it
        // shares no store with the activity just added for the other store.
        assertEquals("SUCCESS", post("/award/addAwardInfo",
                activityRequest("2099-01-01 00:00:00", "2099-06-01 00:00:00", STORE)).getString("status"));
    }

    @Test
    public void aDeletedActivityDoesNotOverlap() {
        prize("2", 50, "10");
        AwardActivity deleted = activity();
        // With is_active "N" the activity spans now, yet the overlap check ignores it.
        deleted.setIs_active("N");
        save(deleted);
        assertEquals("SUCCESS", post("/award/addAwardInfo", activityRequest(PAST, FUTURE)).getString("status"));
    }

    @Test
    public void modAwardInfoUpdatesTheActivity() {
        prize("2", 50, "10");
        AwardActivity activity = save(activity());
        JSONObject request = activityRequest(PAST, FUTURE);
        // modAwardInfo finds the activity by "id" and takes the other fields from the body, here
        // raising award_count from 3 to 5.
        request.put("id", activity.getAward_activity_id());
        request.put("award_count", 5);
        assertEquals("SUCCESS", post("/award/modAwardInfo", request).getString("status"));
        assertEquals(Integer.valueOf(5), stored(activity).getAward_count());
    }

    @Test
    public void delAwardInfoDeactivatesTheActivityAndItsDraws() {
        AwardActivity activity = save(activity());
        // One draw log ties the activity to a prize, so the delete can be seen reaching the log.
        log(activity, prize("2", 50, "10"));
        post("/award/delAwardInfo", data("ids", new String[]{activity.getAward_activity_id()}));
        assertEquals("N", stored(activity).getIs_active());
        // The collection holds a single LogAward, so findOne on an empty query returns it; the
        // activity delete clears is_active, whereas the prize delete clears active.
        assertEquals("N", mongo.findOne(new Query(), LogAward.class).getIs_active());
    }

    @Test
    public void findawardInfoPagesTheActivitiesWithTheirStatus() {
        AwardActivity running = save(activity());
        AwardActivity suspended = activity();
        suspended.setIs_suspend("Y");
        AwardActivity finished = activity();
        finished.setIs_finish("Y");
        save(suspended);
        save(finished);
        JSONArray list = post("/award/findawardInfo", data("corp_code", CORP, "page_num", 0, "page_size", 10,
                "filter", new JSONArray())).getJSONObject("data").getJSONArray("list");
        // The test does not rely on list order, so statuses are keyed by activity id.
        Map<String, String> statuses = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            statuses.put(list.getJSONObject(i).getString("award_activity_id"), list.getJSONObject(i).getString("award_status"));
        }
        // Status "2" is running, "4" suspended and "3" finished; the finished flag alone yields
        // "3" even though the dates still cover now.
        assertEquals("2", statuses.get(running.getAward_activity_id()));
        assertEquals("4", statuses.get(suspended.getAward_activity_id()));
        assertEquals("3", statuses.get(finished.getAward_activity_id()));
    }

    @Test
    public void findOneawardInfoAnswersTheActivityAndItsStores() {
        Store store = new Store();
        // Both _id and store_id equal STORE so that the activity's store_array entry resolves to
        // this store; its store_name comes back as "name" in the stores list.
        store.set_id(STORE);
        store.setStore_id(STORE);
        store.setStore_name("Seoul flagship");
        mongo.save(store);
        AwardActivity activity = activity();
        activity.getStore_array().add(STORE);
        save(activity);
        JSONObject data = post("/award/findOneawardInfo", data("award_activity_id", activity.getAward_activity_id()))
                .getJSONObject("data");
        assertEquals("ACT", data.getJSONObject("awardActivity").getString("activity_id"));
        assertEquals("Seoul flagship", data.getJSONArray("stores").getJSONObject(0).getString("name"));
    }

    @Test
    public void suspendOneawardInfoSuspendsTheActivity() {
        AwardActivity activity = save(activity());
        post("/award/suspendOneawardInfo", data("award_activity_id", activity.getAward_activity_id(), "is_suspend", "Y"));
        assertEquals("Y", stored(activity).getIs_suspend());
    }

    @Test
    public void finishOneawardInfoFinishesTheActivity() {
        AwardActivity activity = save(activity());
        post("/award/finishOneawardInfo", data("award_activity_id", activity.getAward_activity_id(), "is_finish", "Y"));
        assertEquals("Y", stored(activity).getIs_finish());
    }

    @Test
    public void addIndexAwardSavesThePrizeUnderANewActivityId() {
        // No activity_id is sent, so the endpoint assigns one and answers it along with the prize
        // id.
        JSONObject data = post("/award/addIndexAward", data("corp_code", CORP, "user_id", "u1", "power", 60,
                "award_name", "10 points", "award_type", "2", "integral", "10", "count", "10")).getJSONObject("data");
        Index_award saved = mongo.findById(data.getString("id"), Index_award.class);
        assertEquals(data.getString("activity_id"), saved.getActivity_id());
        // The power of 60 is stored as the fraction 0.6 in power_num.
        assertEquals(0.6, saved.getPower_num(), 1e-9);
    }

    @Test
    public void thePrizesPowersMayNotSumOverOneHundred() {
        Index_award first = prize("2", 60, "10");
        String refused = "总奖品概率之和不得大于100%！";
        // 60 already used plus 50 makes 110, which is over the limit.
        assertEquals(refused, post("/award/addIndexAward", data("corp_code", CORP, "activity_id", "ACT",
                "power", 50, "award_type", "2", "count", "1")).getString("msg"));
        // 60 plus 40 makes exactly 100, which is allowed.
        assertEquals("SUCCESS", post("/award/addIndexAward", data("corp_code", CORP, "activity_id", "ACT",
                "power", 40, "award_type", "2", "count", "1")).getString("status"));
        // Editing the first prize from 60 to 70 is checked against the other prizes: 70 plus the
        // 40 just added makes 110, so it is refused.
        assertEquals(refused, post("/award/modIndexAward", data("id", first.getIndex_award_id(), "corp_code", CORP,
                "activity_id", "ACT", "power", 70)).getString("msg"));
    }

    @Test
    public void modIndexAwardUpdatesThePrize() {
        Index_award prize = prize("2", 40, "10");
        post("/award/modIndexAward", data("id", prize.getIndex_award_id(), "corp_code", CORP, "activity_id", "ACT",
                "power", 50, "count", "3"));
        assertEquals(0.5, stored(prize).getPower_num(), 1e-9);
        assertEquals("3", stored(prize).getCount());
    }

    @Test
    public void delIndexAwardDeactivatesThePrizeAndItsDraws() {
        Index_award prize = prize("2", 40, "10");
        log(save(activity()), prize);
        post("/award/delIndexAward", data("ids", new String[]{prize.getIndex_award_id()}));
        assertEquals("N", stored(prize).getIs_active());
        // The prize delete clears the log's active flag, not is_active.
        assertEquals("N", mongo.findOne(new Query(), LogAward.class).getActive());
    }

    @Test
    public void selIndexAwardPagesTheActivitysPrizesWithTheirDraws() {
        AwardActivity activity = save(activity());
        log(activity, prize("2", 40, "10"));
        JSONArray list = post("/award/selIndexAward", data("corp_code", CORP, "award_activity_id",
                activity.getAward_activity_id(), "page_num", 0, "page_size", 10)).getJSONObject("data").getJSONArray("list");
        assertEquals(1, list.size());
        // send_count counts the prize's draw logs; the single log gives 1.
        assertEquals(1, list.getJSONObject(0).getIntValue("send_count"));
    }

    @Test
    public void findOneIndexAwardAnswersThePrize() {
        Index_award prize = prize("2", 40, "10");
        // The prize is looked up by award_id and answered under data.indexAward, with the name the
        // helper gave it, "prize " plus the type.
        assertEquals("prize 2", post("/award/findOneIndexAward", data("award_id", prize.getIndex_award_id(),
                "corp_code", CORP)).getJSONObject("data").getJSONObject("indexAward").getString("award_name"));
    }

    @Test
    public void generateMiniQrCodeAnswersTheCodesUrlAndKeepsIt() throws Exception {
        seed("def_corp");
        AwardActivity activity = save(activity());
        String url = post("/award/generateMiniQrCode", data("corp_code", CORP, "id", activity.getAward_activity_id()))
                .getJSONObject("data").getString("url");
        // The URL must carry APPID as a path segment and end with scene= followed by the activity
        // id; the URL itself is the failure message.
        assertTrue(url, url.contains("/" + APPID + "/") && url.endsWith("scene=" + activity.getAward_activity_id()));
        // The endpoint also keeps the same URL on the activity as miniQrCode.
        assertEquals(url, stored(activity).getMiniQrCode());
    }
}
