/*
 * Drives the promotion endpoints under /activity for corp C10021 and reads results straight from
 * def_promotion_activity. promotion builds the request body, and activity stores the same shape
 * with a chosen id, status and creator, so tests can start from any status. Statuses seen here are
 * "0" for a promotion still to come, "1" running, "2" paused and "3" ended. Refusals are checked
 * by assertRefused against status, code and message text, and product listings are indexed by
 * byProductNo. Several endpoints need seed(...) collections first.
 */
package kr.soltadex.activity.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import kr.soltadex.activity.ServiceTestBase;

import org.junit.Test;

/**
 * The promotion (PA) jobs under /activity, on the shared seed data of corp C10021, and the rules they rest on.
 */
public class PromotionActivityControllerTest extends ServiceTestBase {
    /**
     * Product ids used in product_condition.condition, joined by commas when a promotion covers
     * more than one.
     */
    static final String P1 = "5f1000000000000000000001", P2 = "5f1000000000000000000002", P3 = "5f1000000000000000000003";
    /**
     * Dates in 2030 keep promotions built on them from having begun yet; the clash tests depend on
     * JAN15 and MAR15 lying inside the spans JAN–FEB and MAR–APR, and FEB2 lying after FEB.
     */
    static final String JAN = "2030-01-01 00:00:00", JAN15 = "2030-01-15 00:00:00", FEB = "2030-02-01 00:00:00",
            FEB2 = "2030-02-02 00:00:00", MAR = "2030-03-01 00:00:00", MAR15 = "2030-03-15 00:00:00", APR = "2030-04-01 00:00:00";

    /** The data of a create or modify request: a reduce promotion of C10021 over all stores. */
    private JSONObject promotion(String begin, String end, String isAll, String condition) {
        // is_all "Y" with a null condition covers every product; "N" restricts it to the
        // comma-separated ids in condition.
        return JSON.parseObject("{name:'promo',type:'1',user_id:'5f1400000000000000000001',corp_code:'C10021',"
                + "store_flag:'0',store_ids:[],rules:[{rule_name:'reduce',type:'reduce',sub_type:'ladder',"
                + "ruleItem:[{satisfy:100,reward:10}]}]}")
                .fluentPut("begin_time", begin).fluentPut("end_time", end)
                .fluentPut("product_condition", new JSONObject().fluentPut("is_all", isAll).fluentPut("condition", condition));
    }

    /** Stores such a promotion with the given id and status. */
    private DBObject activity(String id, String status, String begin, String end, String isAll, String condition) {
        // Converts the fastjson request to a Mongo DBObject through its JSON text, so the stored
        // document has the request's fields, then adds the fields set on save.
        DBObject doc = (DBObject) com.mongodb.util.JSON.parse(promotion(begin, end, isAll, condition).toJSONString());
        doc.put("_id", id);
        doc.put("status", status);
        doc.put("is_active", "Y");
        doc.put("creater_id", "5f1400000000000000000001");
        doc.put("created_date", begin);
        mongo.getCollection("def_promotion_activity").insert(doc);
        return doc;
    }

    private DBObject stored(String id) {
        // findOne with a bare value matches on _id.
        return mongo.getCollection("def_promotion_activity").findOne(id);
    }

    /**
     * Uses contains, since some messages carry a prefix such as the time range shown in the first
     * clash test.
     */
    private void assertRefused(String message, JSONObject answer) {
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("-1", answer.getString("code"));
        assertTrue(answer.getString("msg"), answer.getString("msg").contains(message));
    }

    /**
     * Keys rows by product_no so asserts don't depend on row order; if two rows shared a
     * product_no, the later one would win.
     */
    private Map<String, JSONObject> byProductNo(JSONObject answer) {
        Map<String, JSONObject> rows = new HashMap<>();
        for (Object row : answer.getJSONObject("data").getJSONArray("productInfo")) {
            rows.put(((JSONObject) row).getString("product_no"), (JSONObject) row);
        }
        return rows;
    }

    @Test
    public void addActivityStoresAWaitingOrARunningPromotion() {
        // addActivity with a span in 2030 is stored as waiting; addActivityV2 with a span already
        // begun is stored as running.
        assertEquals("SUCCESS", post("/activity/addActivity", promotion(JAN, FEB, "N", P1)).getString("status"));
        assertEquals("SUCCESS", post("/activity/addActivityV2", promotion("2020-01-01 00:00:00", "2029-01-01 00:00:00", "N", P2))
                .getString("status"));
        DBObject waiting = mongo.getCollection("def_promotion_activity").findOne(new BasicDBObject("begin_time", JAN));
        assertEquals("0", waiting.get("status"));
        assertEquals("Y", waiting.get("is_active"));
        DBObject running = mongo.getCollection("def_promotion_activity").findOne(new BasicDBObject("product_condition.condition", P2));
        assertEquals("1", running.get("status"));
        // Generated ids start with "PA".
        assertTrue(((String) running.get("_id")).startsWith("PA"));
    }

    @Test
    public void modifyActivityRewritesAWaitingPromotion() {
        activity("PA1", "0", JAN, FEB, "N", P1);
        // The condition widens from one product to two, and the end moves from FEB to MAR.
        JSONObject answer = post("/activity/modifyActivity", promotion(JAN, MAR, "N", P1 + "," + P2)
                .fluentPut("id", "PA1").fluentPut("name", "renamed"));
        assertEquals("SUCCESS", answer.getString("status"));
        assertEquals("renamed", stored("PA1").get("name"));
        assertEquals(MAR, stored("PA1").get("end_time"));
        assertEquals(P1 + "," + P2, ((DBObject) stored("PA1").get("product_condition")).get("condition"));
    }

    @Test
    public void deleteActivityDeactivatesAnEndedPromotion() {
        activity("PA1", "3", JAN, FEB, "N", P1);
        assertEquals("SUCCESS", post("/activity/deleteActivity", new JSONObject().fluentPut("id", "PA1")).getString("status"));
        assertEquals("N", stored("PA1").get("is_active"));
    }

    @Test
    public void listActivityFiltersAndPagesWithCreatorNames() throws Exception {
        // def_user supplies the user_name "admin" shown as creater_name.
        seed("def_user");
        activity("PA1", "0", JAN, FEB, "N", P1);
        activity("PA2", "0", FEB, MAR, "N", P2);
        activity("PA3", "1", JAN, FEB, "N", P3);
        // The filter on status "0" matches PA1 and PA2 but not PA3, so count is 2 while page_size
        // 1 returns one row.
        JSONObject data = post("/activity/listActivity", JSON.parseObject("{page_num:0,page_size:1,corp_code:'C10021',"
                + "filter:[{screen_key:'status',screen_value:'0'}]}")).getJSONObject("data");
        assertEquals(2, data.getIntValue("count"));
        JSONArray rows = data.getJSONArray("activityInfo");
        assertEquals(1, rows.size());
        // PA2, whose created_date FEB is later than PA1's JAN, is the row on the first page.
        assertEquals("PA2", rows.getJSONObject(0).getString("id"));
        assertEquals("admin", rows.getJSONObject(0).getString("creater_name"));
    }

    @Test
    public void getActivityExpandsCouponAndGiftRules() throws Exception {
        seed("def_user", "def_coupon_type", "def_product", "def_sku", "def_spec", "def_spec_item", "def_product_stock");
        activity("PA1", "0", JAN, FEB, "N", P3);
        // Rules are swapped for a coupon rule and a gift rule, which getActivityV2 expands:
        // couponTypeIds into coupons, skuIds into product rows with stock and spec names.
        mongo.getCollection("def_promotion_activity").update(new BasicDBObject("_id", "PA1"), new BasicDBObject("$set",
                new BasicDBObject("rules", com.mongodb.util.JSON.parse("[{rule_name:'coupon',ruleItem:[{satisfy:1,"
                        + "couponTypeIds:'5f1900000000000000000001'}]},{rule_name:'gift',ruleItem:[{satisfy:2,"
                        + "skuIds:'5f1100000000000000000001'}]}]"))));
        JSONObject info = post("/activity/getActivityV2", new JSONObject().fluentPut("id", "PA1").fluentPut("corp_code", "C10021"))
                .getJSONObject("data").getJSONObject("activityInfo");
        JSONArray rules = info.getJSONArray("rules");
        JSONObject coupon = rules.getJSONObject(0).getJSONArray("ruleItem").getJSONObject(0).getJSONArray("coupons").getJSONObject(0);
        assertEquals("5f1900000000000000000001", coupon.getString("id"));
        JSONObject gift = rules.getJSONObject(1).getJSONArray("ruleItem").getJSONObject(0).getJSONArray("product").getJSONObject(0);
        assertEquals("P001", gift.getString("product_no"));
        // last_stock comes from def_product_stock and is returned as a string.
        assertEquals("50", gift.getString("last_stock"));
        assertEquals("White", gift.getJSONArray("spec_array").getJSONObject(0).getString("spec_item_name"));
        assertEquals("admin", info.getString("creater_name"));
        assertEquals("P003", info.getJSONArray("productInfo").getJSONObject(0).getString("product_no"));
    }

    @Test
    public void pauseActivityPausesARunningPromotion() {
        activity("PA1", "1", JAN, FEB, "N", P1);
        assertEquals("SUCCESS", post("/activity/pauseActivity", new JSONObject().fluentPut("id", "PA1")).getString("status"));
        // Pause moves "1" to "2"; recovery below moves "2" back to "1".
        assertEquals("2", stored("PA1").get("status"));
    }

    @Test
    public void recoveryActivityResumesAPausedPromotion() {
        activity("PA1", "2", JAN, FEB, "N", P1);
        assertEquals("SUCCESS", post("/activity/recoveryActivity", new JSONObject().fluentPut("id", "PA1")).getString("status"));
        assertEquals("1", stored("PA1").get("status"));
    }

    @Test
    public void endActivityEndsAPromotionAndFreesItsProducts() throws Exception {
        seed("def_product");
        // The product is marked as taken by PA1 before the end call, so the null below shows end
        // clears the mark.
        mongo.getCollection("def_product").update(new BasicDBObject("product_id", P1),
                new BasicDBObject("$set", new BasicDBObject("promotion_activity_id", "PA1")));
        activity("PA1", "1", JAN, FEB, "N", P1);
        assertEquals("SUCCESS", post("/activity/endActivity", new JSONObject().fluentPut("id", "PA1")).getString("status"));
        assertEquals("3", stored("PA1").get("status"));
        assertNull(mongo.getCollection("def_product").findOne(new BasicDBObject("product_id", P1)).get("promotion_activity_id"));
    }

    @Test
    public void listProductsMarksProductsTakenInTheChosenTime() throws Exception {
        seed("def_product", "def_sku", "def_spec", "def_spec_item", "def_product_category");
        activity("PA1", "0", JAN, FEB, "N", P1);
        // The request uses camelCase beginTime and endTime, unlike the stored begin_time and
        // end_time.
        JSONObject request = JSON.parseObject("{page_num:0,page_size:10,corp_code:'C10021'}")
                .fluentPut("beginTime", JAN15).fluentPut("endTime", MAR);
        JSONObject answer = post("/activity/listProducts", request);
        // count covers every seeded product, taken or not: 3.
        assertEquals(3, answer.getJSONObject("data").getIntValue("count"));
        Map<String, JSONObject> rows = byProductNo(answer);
        // JAN15–MAR overlaps PA1's JAN–FEB, so PA1's product can't be chosen and why_no_check
        // names PA1; P002 is outside PA1 and stays checkable.
        assertEquals("N", rows.get("P001").getString("is_check"));
        assertTrue(rows.get("P001").getString("why_no_check").contains("PA1"));
        assertEquals("Y", rows.get("P002").getString("is_check"));
        // categoryName joins parent and child category names with ">".
        assertEquals("Clothing>Tops", rows.get("P001").getString("categoryName"));
        assertEquals("Colour", rows.get("P001").getJSONArray("sku_list").getJSONObject(0)
                .getJSONArray("spec_array").getJSONObject(0).getString("spec_name"));
    }

    @Test
    public void listProductsByActivityIdListsTheActivitysProducts() throws Exception {
        seed("def_product", "def_product_category");
        // PA1 covers two products, so count is 2.
        activity("PA1", "0", JAN, FEB, "N", P1 + "," + P3);
        JSONObject answer = post("/activity/listProductsByActivityId", JSON.parseObject(
                "{id:'PA1',page_num:0,page_size:10,corp_code:'C10021'}"));
        assertEquals(2, answer.getJSONObject("data").getIntValue("count"));
        assertEquals("Clothing>Shoes", byProductNo(answer).get("P003").getString("categoryName"));
    }

    @Test
    public void listProductsLinkActivityNamesEachProductsActivity() throws Exception {
        seed("def_product", "def_sku", "def_spec", "def_spec_item", "def_product_stock", "def_product_category");
        mongo.getCollection("def_product").update(new BasicDBObject("product_id", P1),
                new BasicDBObject("$set", new BasicDBObject("promotion_activity_id", "PA1")));
        // A running seckill over another product, to show listProductsLinkActivity reads both
        // activity kinds.
        mongo.getCollection("def_seckill_activity").insert(new BasicDBObject("_id", "SA1").append("status", "1")
                .append("is_active", "Y").append("product_id", P2));
        Map<String, JSONObject> rows = byProductNo(post("/activity/listProductsLinkActivity",
                JSON.parseObject("{page_num:0,page_size:10,corp_code:'C10021'}")));
        // A product marked with promotion_activity_id reports type "PA"; the seckill's product
        // reports code SA1; a product in neither has no code.
        assertEquals("PA", rows.get("P001").getString("join_activity_type"));
        assertEquals("SA1", rows.get("P002").getString("join_activity_code"));
        assertNull(rows.get("P003").get("join_activity_code"));
        // lastStock is read as an int from def_product_stock.
        assertEquals(50, rows.get("P001").getJSONArray("skuInfo").getJSONObject(0).getIntValue("lastStock"));
    }

    @Test
    public void clashCheckRefusesSharedProductsOnlyInOverlappingTimes() throws Exception {
        seed("def_product");
        activity("PA1", "0", JAN, FEB, "N", P1 + "," + P2);
        // JAN15–MAR against PA1's JAN–FEB overlaps from JAN15 to FEB and shares one product, which
        // the message names; the same product from FEB2 on no longer overlaps and is accepted.
        assertRefused("2030-01-15 00:00:00-2030-02-01 00:00:00存在商品参加其他活动！已参加了：PA1---重复商品：P002,",
                post("/activity/addActivityV2", promotion(JAN15, MAR, "N", P2 + "," + P3)));
        assertEquals("SUCCESS", post("/activity/addActivityV2", promotion(FEB2, MAR, "N", P2)).getString("status"));
    }

    @Test
    public void clashCheckSetsAllProductsAgainstListedProducts() {
        activity("PA1", "0", JAN, FEB, "N", P1);
        // All products against a promotion listing products clashes, and so does the reverse with
        // PA2.
        assertRefused("已参加了：PA1", post("/activity/addActivityV2", promotion(JAN15, MAR, "Y", null)));
        activity("PA2", "0", MAR, APR, "Y", null);
        assertRefused("已参加了：PA2", post("/activity/addActivityV2", promotion(MAR15, APR, "N", P3)));
    }

    @Test
    public void modifyIsRefusedWhileRunningOrEndedAndKeepsAPausedPromotionsTimes() {
        activity("PA1", "1", JAN, FEB, "N", P1);
        activity("PA2", "3", JAN, FEB, "N", P2);
        activity("PA3", "2", JAN, FEB, "N", P3);
        // Running and ended promotions are refused; the paused PA3 is accepted, yet keeps JAN and
        // FEB although MAR and APR were sent.
        assertRefused("该活动正在执行中!", post("/activity/modifyActivityV2", promotion(MAR, APR, "N", P1).fluentPut("id", "PA1")));
        assertRefused("该活动已结束！", post("/activity/modifyActivityV2", promotion(MAR, APR, "N", P2).fluentPut("id", "PA2")));
        assertEquals("SUCCESS", post("/activity/modifyActivityV2", promotion(MAR, APR, "N", P3).fluentPut("id", "PA3"))
                .getString("status"));
        assertEquals(JAN, stored("PA3").get("begin_time"));
        assertEquals(FEB, stored("PA3").get("end_time"));
    }

    @Test
    public void recoveryIsRefusedForWaitingOrEndedPromotions() {
        activity("PA1", "0", JAN, FEB, "N", P1);
        activity("PA2", "3", JAN, FEB, "N", P2);
        // Recovery is refused for a waiting and for an ended promotion.
        assertRefused("该活动未开始！", post("/activity/recoveryActivity", new JSONObject().fluentPut("id", "PA1")));
        assertRefused("该活动已结束！", post("/activity/recoveryActivity", new JSONObject().fluentPut("id", "PA2")));
    }

    @Test
    public void deleteIsRefusedWhileRunning() {
        activity("PA1", "1", JAN, FEB, "N", P1);
        assertRefused("执行中或暂停的活动不允许删除!", post("/activity/deleteActivity", new JSONObject().fluentPut("id", "PA1")));
        // A refused delete leaves is_active as it was.
        assertEquals("Y", stored("PA1").get("is_active"));
    }

    @Test
    public void clashCheckSetsAllProductsInChosenStoresAgainstListedProducts() {
        activity("PA1", "0", JAN, FEB, "N", P1);
        // Narrowing an all-products request to one store still clashes with PA1, which covers all
        // stores.
        assertRefused("已参加了：PA1", post("/activity/addActivityV2", promotion(JAN15, MAR, "Y", null)
                .fluentPut("store_flag", "1").fluentPut("store_ids", new JSONArray().fluentAdd("5f1500000000000000000001"))));
    }
}
