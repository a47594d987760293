/*
 * Drives the flash-sale endpoints under /seckill/activity and the stock and purchase-limit checks
 * the order flow calls. sale seeds one product and sku in sale SA1 with a chosen status and
 * remaining stock, and buy posts a member's purchase line against ORDER. A purchase callback
 * schedules a Quartz job keyed by member and order id; awaitTimeoutJob waits until that job has
 * run so the tests can check what it did to the order and the stock. Stock is read back from
 * rel_seckill_activity through surplus.
 */
package kr.soltadex.activity.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import kr.soltadex.activity.ServiceTestBase;

import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Flash sales under /seckill/activity, and their stock and purchase limits in the order flow.
 */
public class SeckillActivityTest extends ServiceTestBase {
    static final String PRODUCT = "5f1000000000000000000001", SKU = "5f1100000000000000000001";
    static final String USER = "5f1400000000000000000001", VIP = "5f1800000000000000000001";
    static final String ORDER = "5f1a00000000000000000091";

    /**
     * The Quartz scheduler bean qualified "Scheduler", used to watch and remove the order-timeout
     * jobs.
     */
    @Autowired
    @Qualifier("Scheduler")
    private Scheduler scheduler;

    /**
     * Returns the first document whose key equals value, or null when none does.
     */
    DBObject find(String collection, String key, Object value) {
        return mongo.getCollection(collection).findOne(new BasicDBObject(key, value));
    }

    /** A product with one sku, in flash sale SA1 (limit 2 per member, orders time out after 1 minute). */
    void sale(String status, double surplus) {
        // Product and sku are priced 60; the sku's original price is 80.
        insert("def_product", "{_id:{$oid:'" + PRODUCT + "'}, product_id:'" + PRODUCT + "', product_price:60, mailing_price:10}");
        insert("def_sku", "{_id:{$oid:'" + SKU + "'}, product_id:'" + PRODUCT + "', price:60, original_price:80, spec_array:[], is_active:'Y'}");
        insert("def_user", "{_id:{$oid:'" + USER + "'}, user_name:'admin'}");
        // Here the sale's product_id is a single string, not an array.
        insert("def_seckill_activity", "{_id:'SA1', name:'flash', status:'" + status + "', is_active:'Y', product_id:'" + PRODUCT
                + "', limitBuy:{is_limit:'Y', num:2}, cancleOrderTime:1, creater_id:'" + USER + "', modifier_id:'" + USER
                + "', store_ids:[], created_date:'" + at(0) + "'}");
        // original_stock is 5; a smaller surplus makes the sale start as if the difference were
        // already sold.
        insert("rel_seckill_activity", "{activity_id:'SA1', product_id:'" + PRODUCT + "', sku_id:'" + SKU
                + "', original_stock:5.0, surplus_stock:" + surplus + ", seckill_price:39.0}");
    }

    JSONObject request(String json) {
        return JSONObject.parseObject(json.replace("'", "\""));
    }

    /**
     * productInfo is one object holding skuArray; the end is always a day ahead and beginSeconds
     * sets the start.
     */
    JSONObject saleRequest(String id, long beginSeconds) {
        return request("{id:'" + id + "', name:'flash', begin_time:'" + at(beginSeconds) + "', end_time:'" + at(86400)
                + "', limit_buy:{is_limit:'Y', num:2}, cancle_order_time:1, user_id:'" + USER + "', corp_code:'C10021',"
                + " store_ids:[], store_flag:'0', productInfo:{product_id:'" + PRODUCT + "', skuArray:[{sku_id:'" + SKU
                + "', original_stock:5, seckill_price:39}]}}");
    }

    /**
     * One purchase line of num units of the seeded sku for the given member and ORDER.
     */
    JSONObject buy(String path, String vip, int num) {
        return post("/seckill/activity/" + path, request("{vip_id:'" + vip + "', order_id:'" + ORDER
                + "', productInfo:[{product_id:'" + PRODUCT + "', sku_id:'" + SKU + "', num:" + num + "}]}"));
    }

    /**
     * Reads through Number, since the stored stock may come back as any numeric type.
     */
    double surplus() {
        return ((Number) find("rel_seckill_activity", "activity_id", "SA1").get("surplus_stock")).doubleValue();
    }

    /**
     * Records an earlier purchase under order "o1", which the limit check counts but which leaves
     * the stock as it is.
     */
    void bought(String vip, double num) {
        insert("rel_seckill_activity_vip", "{activity_id:'SA1', product_id:'" + PRODUCT + "', sku_id:'" + SKU
                + "', product_num:" + num + ", order_id:'o1', vip_id:'" + vip + "'}");
    }

    /**
     * createdSeconds is an offset from now, so a negative value makes the order already old.
     */
    void order(String payStatus, long createdSeconds) {
        insert("def_order", "{_id:{$oid:'" + ORDER + "'}, order_id:'" + ORDER + "', order_no:'N1', pay_status:'" + payStatus
                + "', is_active:'Y', created_date:'" + at(createdSeconds) + "'}");
    }

    /** Answers once the member's order-timeout job has run (it is deleted after its one firing). */
    void awaitTimeoutJob() throws Exception {
        // The job must exist first; otherwise the loop below would return at once and prove
        // nothing.
        assertTrue(scheduler.checkExists(JobKey.jobKey(VIP, ORDER)));
        // Polls every 100 ms for up to 15 seconds; the job's disappearance is taken as its one
        // firing.
        for (long until = System.currentTimeMillis() + 15000; System.currentTimeMillis() < until; Thread.sleep(100)) {
            if (!scheduler.checkExists(JobKey.jobKey(VIP, ORDER))) {
                return;
            }
        }
        throw new AssertionError("order-timeout job did not run");
    }

    @Test
    public void addStoresARunningSaleWithItsStock() {
        insert("def_product", "{_id:{$oid:'" + PRODUCT + "'}, product_id:'" + PRODUCT + "'}");
        // A begin 60 seconds past makes the sale running, and its surplus starts at the full 5
        // requested.
        assertEquals("0", post("/seckill/activity/addActivity", saleRequest(null, -60)).getString("code"));
        DBObject sale = find("def_seckill_activity", "product_id", PRODUCT);
        assertEquals("1", sale.get("status"));
        assertEquals(5.0, find("rel_seckill_activity", "activity_id", sale.get("_id")).get("surplus_stock"));
    }

    @Test
    public void modifyReplacesNameAndStock() {
        sale("0", 5);
        JSONObject req = saleRequest("SA1", 3600);
        req.put("name", "renamed");
        // Raising original_stock to 8 on a waiting sale resets surplus to 8.
        req.getJSONObject("productInfo").getJSONArray("skuArray").getJSONObject(0).put("original_stock", 8);
        assertEquals("0", post("/seckill/activity/modifyActivity", req).getString("code"));
        assertEquals("renamed", find("def_seckill_activity", "_id", "SA1").get("name"));
        assertEquals(8.0, surplus(), 0);
    }

    @Test
    public void modifyingAPausedSaleKeepsItsTimesAndWhatWasSold() {
        // A paused sale with 3 left: modify keeps its stored times and leaves the surplus at 3
        // despite the request's original_stock of 5.
        sale("2", 3);
        String begin = at(-3600), end = at(7200);
        mongo.getCollection("def_seckill_activity").update(new BasicDBObject("_id", "SA1"),
                new BasicDBObject("$set", new BasicDBObject("begin_time", begin).append("end_time", end)));
        assertEquals("0", post("/seckill/activity/modifyActivity", saleRequest("SA1", 3600)).getString("code"));
        assertEquals(begin, find("def_seckill_activity", "_id", "SA1").get("begin_time"));
        assertEquals(end, find("def_seckill_activity", "_id", "SA1").get("end_time"));
        assertEquals(3.0, surplus(), 0);
    }

    @Test
    public void deleteDeactivatesANotStartedSale() {
        sale("0", 5);
        // Status "0" may be deleted; delete only sets is_active "N".
        assertEquals("0", post("/seckill/activity/deleteActivity", request("{id:'SA1'}")).getString("code"));
        assertEquals("N", find("def_seckill_activity", "_id", "SA1").get("is_active"));
    }

    @Test
    public void listNamesTheCreator() {
        sale("1", 5);
        JSONObject data = post("/seckill/activity/listActivity", request("{page_num:0, page_size:10}")).getJSONObject("data");
        assertEquals(1, data.getIntValue("count"));
        assertEquals("admin", data.getJSONArray("activityInfo").getJSONObject(0).getString("creater_name"));
    }

    @Test
    public void getShowsTheSkusWithTheirStock() {
        sale("1", 3);
        JSONObject info = post("/seckill/activity/getActivity", request("{id:'SA1'}")).getJSONObject("data").getJSONObject("activityInfo");
        assertEquals("admin", info.getString("creater_name"));
        JSONObject sku = info.getJSONObject("productInfo").getJSONArray("skuArray").getJSONObject(0);
        assertEquals(3.0, sku.getDoubleValue("surplus_stock"), 0);
        assertEquals(SKU, sku.getJSONObject("skuInfo").getString("id"));
    }

    @Test
    public void pauseRecoverAndEndMoveTheStatus() {
        sale("1", 5);
        for (String[] step : new String[][]{{"pauseActivity", "2"}, {"recoveryActivity", "1"}, {"endActivity", "3"}}) {
            assertEquals("0", post("/seckill/activity/" + step[0], request("{id:'SA1'}")).getString("code"));
            assertEquals(step[1], find("def_seckill_activity", "_id", "SA1").get("status"));
        }
    }

    @Test
    public void listProductFromExecActivityCountsWhatWasBought() {
        sale("1", 3);
        JSONObject row = post("/seckill/activity/listProductFromExecActivity", request("{page_num:0, page_size:10}"))
                .getJSONObject("data").getJSONArray("productInfo").getJSONObject(0);
        // 5 original minus 3 left gives 2 bought, and 2 / 5 is shown as "40%".
        assertEquals(2.0, row.getDoubleValue("purchased_total_stock"), 0);
        assertEquals("40%", row.getString("purchased_rate"));
    }

    @Test
    public void getActivityInfoByProductIdNamesTheRunningSale() {
        sale("1", 5);
        JSONObject data = post("/seckill/activity/getActivityInfoByProductId", request("{product_id:'" + PRODUCT + "'}")).getJSONObject("data");
        assertEquals("SA1", data.getString("join_activity_code"));
        assertEquals("SA", data.getString("join_activity_type"));
    }

    @Test
    public void checkVipByLimitBuyTakesTheStock() {
        sale("1", 5);
        // The check itself takes stock: 5 minus 2 leaves 3.
        assertEquals("0", buy("checkVipByLimitBuy", VIP, 2).getString("code"));
        assertEquals(3.0, surplus(), 0);
    }

    @Test
    public void callBackRecordsThePurchaseAndSchedulesTheTimeout() throws Exception {
        sale("1", 3);
        order("0", 0);
        // The callback records the purchase under ORDER and schedules the timeout; the job is
        // deleted at the end so it can't fire later.
        assertEquals("0", buy("checkVipByLimitBuyCallBack", VIP, 2).getString("code"));
        assertEquals(2.0, find("rel_seckill_activity_vip", "order_id", ORDER).get("product_num"));
        assertTrue(scheduler.checkExists(JobKey.jobKey(VIP, ORDER)));
        scheduler.deleteJob(JobKey.jobKey(VIP, ORDER));
    }

    @Test
    public void handleSeckillStockReducesAndAdds() {
        sale("1", 5);
        // REDUCE 3 takes 5 to 2; ADD 1 brings it to 3.
        post("/seckill/activity/handleSeckillStock", request("{type:'REDUCE', productInfo:[{product_id:'" + PRODUCT + "', sku_id:'" + SKU + "', num:3}]}"));
        assertEquals(2.0, surplus(), 0);
        post("/seckill/activity/handleSeckillStock", request("{type:'ADD', productInfo:[{product_id:'" + PRODUCT + "', sku_id:'" + SKU + "', num:1}]}"));
        assertEquals(3.0, surplus(), 0);
    }

    @Test
    public void timeoutCancelsAnUnpaidOrderAndGivesTheStockBack() throws Exception {
        sale("1", 3);
        order("0", -57); // times out 1 minute after creation: in about 3 seconds
        // The 3 left already excludes these 2 units, so a timeout giving them back ends at 5.
        buy("checkVipByLimitBuyCallBack", VIP, 2);
        awaitTimeoutJob();
        DBObject order = find("def_order", "order_id", ORDER);
        // An unpaid order is cancelled: pay_status "4", is_active "N", stock 3 + 2 = 5, and the
        // purchase row removed.
        assertEquals("4", order.get("pay_status"));
        assertEquals("N", order.get("is_active"));
        assertEquals(5.0, surplus(), 0);
        assertNull(find("rel_seckill_activity_vip", "order_id", ORDER));
    }

    @Test
    public void timeoutLeavesAPaidOrderAlone() throws Exception {
        sale("1", 3);
        order("1", -57);
        buy("checkVipByLimitBuyCallBack", VIP, 2);
        awaitTimeoutJob();
        // A paid order stays active and the stock stays at 3.
        assertEquals("Y", find("def_order", "order_id", ORDER).get("is_active"));
        assertEquals(3.0, surplus(), 0);
    }

    @Test
    public void purchaseLimitCountsWhatTheMemberAlreadyBought() {
        sale("1", 5);
        // Limit 2: one earlier unit plus one now is allowed; after a second earlier unit, one more
        // would make 3 and is refused.
        bought(VIP, 1);
        assertEquals("0", buy("checkVipByLimitBuy", VIP, 1).getString("code")); // at the limit
        bought(VIP, 1);
        assertEquals("超过购买限制!", buy("checkVipByLimitBuy", VIP, 1).getString("msg"));
        // Only the allowed check took stock: 5 minus 1.
        assertEquals(4.0, surplus(), 0);
    }

    @Test
    public void stockRunningOutRefusesTheOrder() {
        sale("1", 1);
        // 1 left against 2 requested is refused and the stock is untouched.
        assertEquals("库存不足!", buy("checkVipByLimitBuy", VIP, 2).getString("msg"));
        assertEquals(1.0, surplus(), 0);
    }

    @Test
    public void aProductTakesOneFlashSaleUntilItEnds() {
        sale("1", 5);
        // While SA1 is running, its product can't join a new sale, nor be moved into SA2 through
        // modify.
        assertEquals("已有商品参加其他活动！", post("/seckill/activity/addActivity", saleRequest(null, 3600)).getString("msg"));
        insert("def_seckill_activity", "{_id:'SA2', status:'0', is_active:'Y', product_id:'5f1000000000000000000002'}");
        assertEquals("已有商品参加其他活动！", post("/seckill/activity/modifyActivity", saleRequest("SA2", 3600)).getString("msg"));
        post("/seckill/activity/endActivity", request("{id:'SA1'}"));
        // Once SA1 has ended, the same product is accepted again.
        assertEquals("0", post("/seckill/activity/addActivity", saleRequest(null, 3600)).getString("code"));
    }

    @Test
    public void modifyIsRefusedForAProductInAPromotion() {
        sale("0", 5);
        mongo.getCollection("def_product").update(new BasicDBObject("product_id", PRODUCT),
                new BasicDBObject("$set", new BasicDBObject("promotion_activity_id", "PA1")));
        // A promotion mark on the product also blocks modify.
        assertEquals("已有商品参加其他活动！", post("/seckill/activity/modifyActivity", saleRequest("SA1", 3600)).getString("msg"));
    }

    @Test
    public void checkVipByLimitBuyPassesOverAProductThatIsGone() {
        sale("1", 5);
        // The first line names a product that wasn't seeded and is passed over; the second takes
        // 2, leaving 3.
        assertEquals("0", post("/seckill/activity/checkVipByLimitBuy", request("{vip_id:'" + VIP + "', productInfo:[{product_id:"
                + "'5f10000000000000000000ff', sku_id:'" + SKU + "', num:1}, {product_id:'" + PRODUCT + "', sku_id:'" + SKU + "', num:2}]}"))
                .getString("code"));
        assertEquals(3.0, surplus(), 0);
    }
}
