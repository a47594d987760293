/*
 * Drives the discount endpoints under /discount/activity over HTTP and checks both the JSON
 * answers and the MongoDB documents they leave behind. discount seeds one product, one sku, one
 * user and activity DIS1 with a single sku price row, and discountRequest builds the body for add
 * and modify. answer folds every reply to "0" on success or to its message otherwise, so one
 * assertEquals covers both outcomes. The transitions checked here store "1" for a begin time
 * already past, "2" after pause, "1" after recovery and "3" after end.
 */
package kr.soltadex.activity.controller;

import static org.junit.Assert.assertEquals;


import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import kr.soltadex.activity.ServiceTestBase;

import org.junit.Test;

/**
 * Time-limited discounts under /discount/activity.
 */
public class DiscountActivityTest extends ServiceTestBase {
    static final String PRODUCT = "5f1000000000000000000002", SKU = "5f1100000000000000000003";
    static final String USER = "5f1400000000000000000001";

    /**
     * Looks DIS1 up by a plain string _id, since discount stores the activity under a string id
     * rather than an ObjectId.
     */
    DBObject stored(String id) {
        return mongo.getCollection("def_discount_activity").findOne(new BasicDBObject("_id", id));
    }

    /**
     * Lets the JSON literals use single quotes: every ' becomes " before parsing, so no value in
     * these literals may itself contain a single quote.
     */
    JSONObject request(String json) {
        return JSONObject.parseObject(json.replace("'", "\""));
    }

    /** Discount DIS1 on a product with one sku. */
    void discount(String status) {
        // Product and sku get ObjectId _ids plus a string product_id copy, which is how the
        // endpoints' lookups and the product-side checks in this class find them.
        insert("def_product", "{_id:{$oid:'" + PRODUCT + "'}, product_id:'" + PRODUCT + "', product_name:'jeans'}");
        insert("def_sku", "{_id:{$oid:'" + SKU + "'}, product_id:'" + PRODUCT + "', price:120, spec_array:[], is_active:'Y'}");
        insert("def_user", "{_id:{$oid:'" + USER + "'}, user_name:'admin'}");
        // The activity's product_id is an array of ids, and is_active 'Y' keeps it visible to list
        // and get.
        insert("def_discount_activity", "{_id:'DIS1', name:'week', status:'" + status + "', is_active:'Y', product_id:['"
                + PRODUCT + "'], creater_id:'" + USER + "', modifier_id:'" + USER + "', created_date:'" + at(0) + "'}");
        // The 99.0 seckill_price here is the value the modify test later replaces with 95.
        insert("rel_discount_activity", "{activity_id:'DIS1', product_id:'" + PRODUCT + "', sku_id:'" + SKU + "', seckill_price:99.0}");
    }

    /**
     * beginSeconds and endSeconds are offsets from now handed to at; a null id is used for add,
     * DIS1 for modify. reduce_money 21 is the gap between the seeded sku price of 120 and the
     * price of 99.
     */
    JSONObject discountRequest(String id, long beginSeconds, long endSeconds) {
        return request("{id:'" + id + "', name:'week', begin_time:'" + at(beginSeconds) + "', end_time:'" + at(endSeconds)
                + "', limit_buy:{is_limit:'N'}, cancle_order_time:30, user_id:'" + USER + "', corp_code:'C10021',"
                + " store_ids:[], store_flag:'0', productInfo:[{product_id:'" + PRODUCT + "', skuArray:[{sku_id:'" + SKU
                + "', seckill_price:99, reduce_money:21, sale:'8.5'}]}]}");
    }

    String answer(String path, Object data) {
        JSONObject answer = post("/discount/activity/" + path, data);
        // Any code other than "0" yields the server's msg instead, so refusal tests compare
        // messages directly.
        return "0".equals(answer.getString("code")) ? "0" : answer.getString("msg");
    }

    @Test
    public void addStoresARunningDiscountWithItsSkus() {
        // A begin 60 seconds in the past and an end a day ahead make the new discount running at
        // once, hence status "1" below.
        assertEquals("0", answer("addDisActivity", discountRequest(null, -60, 86400)));
        DBObject added = mongo.getCollection("def_discount_activity").findOne();
        assertEquals("1", added.get("status"));
        // The sku row is keyed by the generated activity _id, so the id is read back from the
        // stored activity rather than known in advance.
        assertEquals(99.0, mongo.getCollection("rel_discount_activity").findOne(new BasicDBObject("activity_id", added.get("_id"))).get("seckill_price"));
    }

    @Test
    public void modifyReplacesNameAndPrices() {
        discount("0");
        // Future times keep the request valid for a waiting ("0") discount.
        JSONObject req = discountRequest("DIS1", 3600, 86400);
        req.put("name", "renamed");
        // Walks productInfo, then skuArray, to change the one sku price from 99 to 95.
        req.getJSONArray("productInfo").getJSONObject(0).getJSONArray("skuArray").getJSONObject(0).put("seckill_price", 95);
        assertEquals("0", answer("modifyDisActivity", req));
        assertEquals("renamed", stored("DIS1").get("name"));
        assertEquals(95.0, mongo.getCollection("rel_discount_activity").findOne(new BasicDBObject("activity_id", "DIS1")).get("seckill_price"));
    }

    @Test
    public void modifyingAPausedDiscountKeepsItsTimes() {
        discount("2");
        String begin = at(-3600), end = at(7200);
        // Stored times differ from the request's (3600 and 86400 seconds ahead), so the later
        // asserts show that modify kept them for a paused discount.
        mongo.getCollection("def_discount_activity").update(new BasicDBObject("_id", "DIS1"),
                new BasicDBObject("$set", new BasicDBObject("begin_time", begin).append("end_time", end)));
        assertEquals("0", answer("modifyDisActivity", discountRequest("DIS1", 3600, 86400)));
        assertEquals(begin, stored("DIS1").get("begin_time"));
        assertEquals(end, stored("DIS1").get("end_time"));
    }

    @Test
    public void deleteDeactivatesAnEndedDiscount() {
        discount("3");
        // Delete is soft: the document stays and only is_active turns "N".
        assertEquals("0", answer("deleteDisActivity", request("{id:'DIS1'}")));
        assertEquals("N", stored("DIS1").get("is_active"));
    }

    @Test
    public void listNamesTheCreator() {
        discount("1");
        // page_num 0 is the first page.
        JSONObject data = post("/discount/activity/listDisActivity", request("{page_num:0, page_size:10}")).getJSONObject("data");
        assertEquals(1, data.getIntValue("count"));
        // creater_name is resolved from creater_id against the seeded user's user_name.
        assertEquals("admin", data.getJSONArray("activityInfo").getJSONObject(0).getString("creater_name"));
    }

    @Test
    public void getShowsEachProductWithItsSkus() {
        discount("1");
        // The answer nests product details under productInfo and sku details under each skuArray
        // entry's skuInfo.
        JSONObject info = post("/discount/activity/getActivity", request("{id:'DIS1'}")).getJSONObject("data").getJSONObject("activityInfo");
        JSONObject product = info.getJSONArray("productInfo").getJSONObject(0);
        assertEquals("jeans", product.getJSONObject("productInfo").getString("product_name"));
        assertEquals(SKU, product.getJSONArray("skuArray").getJSONObject(0).getJSONObject("skuInfo").getString("id"));
    }

    @Test
    public void pauseRecoverAndEndMoveTheStatus() {
        discount("1");
        // Steps run in order on one activity, each starting from the status the previous one left:
        // 1 to 2, back to 1, then 3.
        for (String[] step : new String[][]{{"pauseDisActivity", "2"}, {"recoveryDisActivity", "1"}, {"endDisActivity", "3"}}) {
            assertEquals("0", answer(step[0], request("{id:'DIS1'}")));
            assertEquals(step[1], stored("DIS1").get("status"));
        }
    }

    @Test
    public void eachStepRefusesAnActivityInTheWrongState() {
        // The two time checks on add, run before any activity exists: begin after end, and an end
        // already past.
        assertEquals("开始时间不能大于等于结束时间！", answer("addDisActivity", discountRequest(null, 7200, 3600)));
        assertEquals("结束时间不能小于等于当前时间！", answer("addDisActivity", discountRequest(null, -7200, -3600)));
        discount("0");
        // DIS1 is waiting ("0"), so pause and recovery are both refused.
        assertEquals("该活动未在进行中,不能暂停！", answer("pauseDisActivity", request("{id:'DIS1'}")));
        assertEquals("该活动未开始！", answer("recoveryDisActivity", request("{id:'DIS1'}")));
        // Forcing status "1" straight into Mongo reaches the running-state refusals without going
        // through pause and recovery.
        mongo.getCollection("def_discount_activity").update(new BasicDBObject("_id", "DIS1"), new BasicDBObject("$set", new BasicDBObject("status", "1")));
        assertEquals("该活动正在执行中!", answer("modifyDisActivity", discountRequest("DIS1", 3600, 86400)));
        assertEquals("执行中或暂停的活动不允许删除!", answer("deleteDisActivity", request("{id:'DIS1'}")));
        // The reply is ignored; this call only moves DIS1 to ended so the next two calls meet the
        // ended refusal.
        answer("endDisActivity", request("{id:'DIS1'}"));
        assertEquals("该活动已结束！", answer("endDisActivity", request("{id:'DIS1'}")));
        assertEquals("该活动已结束！", answer("recoveryDisActivity", request("{id:'DIS1'}")));
        // DIS9 was never inserted, giving the missing-activity message.
        assertEquals("该活动不存在！", answer("pauseDisActivity", request("{id:'DIS9'}")));
    }

    @Test
    public void modifyIsRefusedForAProductInAPromotion() {
        discount("0");
        // A promotion_activity_id on the product alone is enough for modify to refuse it.
        mongo.getCollection("def_product").update(new BasicDBObject("product_id", PRODUCT),
                new BasicDBObject("$set", new BasicDBObject("promotion_activity_id", "PA1")));
        assertEquals("已有商品参加其他活动！", answer("modifyDisActivity", discountRequest("DIS1", 3600, 86400)));
    }
}
