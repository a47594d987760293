/*
 * Posts carts and orders to /activity/calculateProducts and /activity/calculatePostage and checks
 * the priced results. Each test seeds products, skus, members, grades and an order. Some tests
 * also store a running promotion PA1 with chosen rules. The data helper returns the "data" of a
 * SUCCESS envelope, while the refusal tests read the envelope directly. With PA1 running, one of
 * each product totals 80+150=230 at original prices.
 */
package kr.soltadex.activity.controller;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import kr.soltadex.activity.ServiceTestBase;

import org.junit.Before;
import org.junit.Test;

/**
 * Cart pricing and order postage under /activity, on the shared seed data: P001 (sku price 60, original 80,
 * postage 10, member discount allowed), P002 (120, original 150, postage 12, no member discount), the member
 * of grade discount 9 and the order of one of each.
 */
public class CalculateControllerTest extends ServiceTestBase {
    /**
     * Ladder tiers: spending 100 earns 10 off and spending 250 earns 30 off. A 230 cart reaches
     * only the first tier, so its discount is 10.
     */
    static final String REDUCE = "[{rule_name:'reduce',type:'reduce',sub_type:'ladder',ruleItem:[{satisfy:100,reward:10},{satisfy:250,reward:30}]}]";

    @Before
    public void seedShop() throws Exception {
        seed("def_product", "def_sku", "def_vip", "def_vip_grade", "def_order");
    }

    /** Stores a running promotion of C10021 on all products and stores, with the given rules. */
    private void running(String rules) {
        // Status "1" is the running status that a START job sets in ActivityJobsTest.
        mongo.getCollection("def_promotion_activity").insert(new BasicDBObject("_id", "PA1").append("status", "1")
                .append("is_active", "Y").append("corp_code", "C10021").append("type", "1").append("store_flag", "0")
                .append("product_condition", new BasicDBObject("is_all", "Y"))
                .append("rules", com.mongodb.util.JSON.parse(rules)));
    }

    /** A cart of the seed member with the given numbers of P001 and P002 (0 leaves the line out). */
    private JSONObject cart(String corp, int tshirts, int jeans) {
        String lines = (tshirts > 0 ? "{product_id:'5f1000000000000000000001',sku_id:'5f1100000000000000000001',num:" + tshirts + "}," : "")
                + (jeans > 0 ? "{product_id:'5f1000000000000000000002',sku_id:'5f1100000000000000000003',num:" + jeans + "}" : "");
        // The corp is set after parsing, so the same cart can be priced under another corp. For
        // example, C10022 has no PA1 promotion.
        return JSON.parseObject("{vip_id:'5f1800000000000000000001',store_id:'5f1500000000000000000001',productInfo:[" + lines + "]}")
                .fluentPut("corp_code", corp);
    }

    private JSONObject postage(String range) {
        // range names the delivery region that a postage rule's range list is matched against.
        return new JSONObject().fluentPut("order_id", "5f2000000000000000000001").fluentPut("corp_code", "C10021").fluentPut("range", range);
    }

    private JSONObject data(String path, JSONObject request) {
        JSONObject answer = post(path, request);
        // The assertion message is the whole envelope, so a FAILED answer shows its msg.
        assertEquals(answer.toJSONString(), "SUCCESS", answer.getString("status"));
        return answer.getJSONObject("data");
    }

    @Test
    public void calculateProductsPricesACartUnderARunningPromotion() {
        running(REDUCE);
        JSONObject data = data("/activity/calculateProducts", cart("C10021", 1, 1));
        assertEquals(230, data.getDoubleValue("amount"), 0);
        assertEquals(10, data.getDoubleValue("discountAmount"), 0);
        assertEquals(12, data.getDoubleValue("order_freight"), 0);
        assertEquals("[\"PA1\"]", data.getJSONArray("activityInfo").toJSONString());
    }

    @Test
    public void calculatePostagePricesAnOrdersProductsAndFreight() {
        running(REDUCE);
        JSONObject data = data("/activity/calculatePostage", postage(null));
        assertEquals(230, data.getDoubleValue("amount"), 0);
        assertEquals(10, data.getDoubleValue("discountAmount"), 0);
        assertEquals(12, data.getDoubleValue("order_freight"), 0);
        // 22 equals the postage of both products added up, 10+12, while order_freight stays 12.
        assertEquals(22, data.getDoubleValue("mailingPriceAmount"), 0);
    }

    @Test
    public void ladderReduceTakesTheHighestTierReached() {
        running(REDUCE);
        JSONObject below = data("/activity/calculateProducts", cart("C10021", 1, 0));
        // One P001 totals 80, which is below the 100 tier. So there is no discount and no activity
        // is listed.
        assertEquals(80, below.getDoubleValue("amount"), 0);
        assertEquals(0, below.getDoubleValue("discountAmount"), 0);
        assertEquals(0, below.getJSONArray("activityInfo").size());
        // One P001 and two P002 total 80+300=380, which reaches 250, so the 30 tier applies.
        assertEquals(30, data("/activity/calculateProducts", cart("C10021", 1, 2)).getDoubleValue("discountAmount"), 0);
    }

    @Test
    public void discountRuleTakesTheRewardInTenths() {
        // A reward of 8 prices the cart at 80 %, so the discount on 230 is 46.
        running("[{rule_name:'reduce',type:'discount',ruleItem:[{satisfy:100,reward:8}]}]");
        JSONObject data = data("/activity/calculateProducts", cart("C10021", 1, 1));
        assertEquals(46, data.getDoubleValue("discountAmount"), 1e-9);
        // P001's line after the discount is 80×0.8=64.
        assertEquals(64, data.getJSONArray("productInfo").getJSONObject(0).getDoubleValue("productsDiscountAmount"), 1e-9);
    }

    @Test
    public void gradeDiscountOnlyForProductsThatAllowIt() {
        // No promotion runs under C10022, so only the grade discount applies. It is 9, meaning 90
        // %, and only P001 allows it: 60×0.9=54, a 6 discount. P002 stays at 120.
        JSONObject data = data("/activity/calculateProducts", cart("C10022", 1, 1));
        assertEquals(6, data.getDoubleValue("vip_discount_amount"), 1e-9);
        assertEquals(54 + 120, data.getDoubleValue("amount"), 1e-9);
    }

    @Test
    public void aDistributorsCustomerPaysTheSkuPrice() {
        // An active def_associate entry with the cart's open_id prices the items at their sku
        // prices, 60+120.
        mongo.getCollection("def_associate").insert(new BasicDBObject("open_id", "o-1").append("is_active", "Y"));
        assertEquals(60 + 120, data("/activity/calculateProducts", cart("C10021", 1, 1).fluentPut("open_id", "o-1"))
                .getDoubleValue("amount"), 0);
    }

    @Test
    public void postageRuleFreesTheFreightOnlyInItsRange() {
        running("[{rule_name:'postage',ruleItem:[{satisfy:100,range:['Seoul']}]}]");
        JSONObject data = data("/activity/calculatePostage", postage("Seoul"));
        // The postage rule frees the freight for "Seoul" but counts nothing toward discountAmount.
        // "Busan" keeps the 12 freight.
        assertEquals(0, data.getDoubleValue("order_freight"), 0);
        assertEquals(0, data.getDoubleValue("discountAmount"), 0);
        assertEquals(12, data("/activity/calculatePostage", postage("Busan")).getDoubleValue("order_freight"), 0);
    }

    @Test
    public void calculatePostageRefusesAnUnknownOrder() {
        JSONObject answer = post("/activity/calculatePostage", postage(null).fluentPut("order_id", "none"));
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("订单不存在!", answer.getString("msg"));
    }

    @Test
    public void onlyPaActivitiesChangePrices() {
        running(REDUCE);
        // The same document is stored again under _id "GA1". This shows that only a "PA" id
        // changes prices.
        DBObject activity = mongo.getCollection("def_promotion_activity").findOne("PA1");
        mongo.getCollection("def_promotion_activity").remove(activity);
        activity.put("_id", "GA1");
        mongo.getCollection("def_promotion_activity").insert(activity);
        assertEquals(0, data("/activity/calculateProducts", cart("C10021", 1, 1)).getDoubleValue("discountAmount"), 0);
        assertEquals(0, data("/activity/calculatePostage", postage(null)).getDoubleValue("discountAmount"), 0);
    }

    @Test
    public void aGiftWhoseProductIsGoneStillPricesTheCart() {
        // The product of the gift sku is removed first, and the cart must still price with PA1
        // listed.
        mongo.getCollection("def_product").remove(new BasicDBObject("product_id", "5f1000000000000000000003"));
        running("[{rule_name:'gift',ruleItem:[{satisfy:100,skuIds:'5f1100000000000000000004'}]}]");
        assertEquals("[\"PA1\"]", data("/activity/calculateProducts", cart("C10021", 1, 1)).getJSONArray("activityInfo").toJSONString());
    }

    @Test
    public void calculateProductsRefusesAnUnknownSku() {
        JSONObject request = cart("C10021", 1, 0);
        request.getJSONArray("productInfo").getJSONObject(0).put("sku_id", "5f11000000000000000000ff");
        assertEquals("商品sku不存在!", post("/activity/calculateProducts", request).getString("msg"));
    }

    @Test
    public void calculatePostagePricesAnOrderWhoseMemberIsGone() {
        // With every member removed, the order still prices at 230.
        mongo.getCollection("def_vip").remove(new BasicDBObject());
        assertEquals(230, data("/activity/calculatePostage", postage(null)).getDoubleValue("amount"), 0);
    }
}
