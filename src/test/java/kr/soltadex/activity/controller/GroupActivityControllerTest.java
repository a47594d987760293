/*
 * Exercises the group-buy endpoints under /activityGroup against MongoDB through the entity
 * classes GroupActivity, GroupActivityGoods and GroupActivityGoodsSku. Requests come from groupBuy
 * in GroupActivityTestBase, and add posts one and returns the new activity's id, which later calls
 * pass back through ids or into edit bodies. Success replies carry status "SUCCESS"; refusals
 * carry "FAILED" with a msg and leave nothing stored. Times are built with at from offsets in
 * seconds, here multiples of HOUR.
 */
package kr.soltadex.activity.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kr.soltadex.activity.GroupActivityTestBase;
import kr.soltadex.business.entity.activity.GroupActivity;
import kr.soltadex.business.entity.activity.GroupActivityGoods;
import kr.soltadex.business.entity.activity.GroupActivityGoodsSku;

import org.junit.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * The group-buy jobs under /activityGroup, and the rules they rest on.
 */
public class GroupActivityControllerTest extends GroupActivityTestBase {
    /**
     * Seconds per hour, since at takes second offsets: 72 * HOUR is three days ahead.
     */
    private static final long HOUR = 3600;

    /**
     * Shared body for base info, end and delete: corp, user "u1" and the activity id.
     */
    private JSONObject ids(String activityId) {
        return new JSONObject().fluentPut("corp_code", CORP).fluentPut("user_id", "u1").fluentPut("group_activity_id", activityId);
    }

    /**
     * Finds the goods row created for a product so sku-price queries can name it; findOne takes
     * the first match, so this relies on one goods row per product.
     */
    private String goodsId(String productId) {
        return mongo.findOne(Query.query(Criteria.where("product_id").is(productId)), GroupActivityGoods.class).getGroup_activity_goods_id();
    }

    @Test
    public void addSavesTheActivityForAllStoresWithItsGoodsAndSkus() {
        // Begins an hour ahead and ends 72 hours ahead, which passes the past-begin check shown
        // further down.
        add(groupBuy(at(HOUR), at(72 * HOUR)));
        GroupActivity activity = mongo.findOne(new Query(), GroupActivity.class);
        assertEquals(CORP, activity.getCorp_code());
        // Two stores are stored for a request that addresses all stores.
        assertEquals(2, activity.getStore_ids().size());
        assertEquals(2, mongo.count(new Query(), GroupActivityGoods.class));
        // Sku rows point at the activity through rel_activity_id: three of them across the two
        // goods.
        assertEquals(3, mongo.count(Query.query(Criteria.where("rel_activity_id").is(activity.getGroup_activity_id())), GroupActivityGoodsSku.class));
    }

    @Test
    public void editRewritesTheActivityAndItsGoods() {
        String id = add(groupBuy(at(HOUR), at(72 * HOUR)));
        // The edit moves both times, renames the activity and drops the second product, so the
        // counts below show goods and skus are rewritten rather than merged: 2 goods become 1, and
        // 3 skus become 2.
        JSONObject edit = groupBuy(at(2 * HOUR), at(96 * HOUR)).fluentPut("group_activity_id", id);
        edit.getJSONObject("main_data").put("name", "Edited");
        edit.getJSONObject("main_data").getJSONArray("product_data").remove(1);
        assertEquals("SUCCESS", post("/activityGroup/editOneActivity", edit).getString("status"));
        assertEquals("Edited", mongo.findOne(new Query(), GroupActivity.class).getName());
        assertEquals(1, mongo.count(new Query(), GroupActivityGoods.class));
        assertEquals(2, mongo.count(new Query(), GroupActivityGoodsSku.class));
    }

    @Test
    public void editRecreatesGoodsThatHadNoSkus() {
        String id = add(groupBuy(at(HOUR), at(72 * HOUR)));
        // With every sku row gone before the edit, the edit must still end with both goods rows
        // present.
        mongo.remove(new Query(), GroupActivityGoodsSku.class);
        JSONObject edit = groupBuy(at(HOUR), at(72 * HOUR)).fluentPut("group_activity_id", id);
        assertEquals("SUCCESS", post("/activityGroup/editOneActivity", edit).getString("status"));
        assertEquals(2, mongo.count(new Query(), GroupActivityGoods.class));
    }

    @Test
    public void listShowsTheStatusAndProductCount() {
        add(groupBuy(at(HOUR), at(72 * HOUR)));
        JSONArray list = post("/activityGroup/queryActivityByPage", JSONObject.parseObject(
                "{corp_code:'" + CORP + "',group_type:'old_new',page_num:0,page_size:10}")).getJSONObject("data").getJSONArray("list");
        assertEquals(1, list.size());
        // Begins in an hour with the request's default preheat, and this label differs from the
        // one shown for the same activity without pre_heat_length further down.
        assertEquals("预热中", list.getJSONObject(0).getString("status_show"));
        // product_count comes back as a string, here "2" for the two goods.
        assertEquals("2", list.getJSONObject(0).getString("product_count"));
    }

    /** A name filter of several words finds the activities of any of those names. */
    @Test
    public void listFiltersByAnyOfTheNames() {
        JSONObject request = groupBuy(at(HOUR), at(72 * HOUR));
        request.getJSONObject("main_data").put("name", "Spring");
        add(request);
        // The screen_value is split on spaces: "Summer" matches nothing and "Spring" matches the
        // one activity, so one row comes back.
        JSONArray list = post("/activityGroup/queryActivityByPage", JSONObject.parseObject("{corp_code:'" + CORP
                + "',group_type:'old_new',page_num:0,page_size:10,filter:[{screen_key:'name',screen_value:'Spring Summer'}]}"))
                .getJSONObject("data").getJSONArray("list");
        assertEquals(1, list.size());
    }

    @Test
    public void listShowsAnActivityWithoutPreheat() {
        JSONObject request = groupBuy(at(HOUR), at(72 * HOUR));
        request.getJSONObject("main_data").remove("pre_heat_length");
        add(request);
        JSONObject answer = post("/activityGroup/queryActivityByPage", JSONObject.parseObject(
                "{corp_code:'" + CORP + "',group_type:'old_new',page_num:0,page_size:10}"));
        assertEquals("未开始", answer.getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("status_show"));
    }

    @Test
    public void goodsPageAddsTheProductNames() {
        String id = add(groupBuy(at(HOUR), at(72 * HOUR)));
        JSONArray list = post("/activityGroup/queryActivityGoodsByPage", JSONObject.parseObject("{corp_code:'" + CORP
                + "',rel_group_activity_id:'" + id + "',page_num:0,page_size:10}")).getJSONObject("data").getJSONArray("list");
        assertEquals(2, list.size());
        // The message argument prints the whole list if the product name is missing.
        assertTrue(list.toJSONString(), list.toJSONString().contains("Cotton T-shirt"));
    }

    @Test
    public void skuPriceGivesGroupPricesAndSpecs() {
        add(groupBuy(at(HOUR), at(72 * HOUR)));
        // Asks for the skus of one product within its goods row; the answer holds two skus.
        JSONArray list = post("/activityGroup/queryOneGoodSkuPrice", new JSONObject().fluentPut("corp_code", CORP)
                .fluentPut("product_id", P1).fluentPut("rel_group_activity_goods_id", goodsId(P1))).getJSONObject("data").getJSONArray("list");
        assertEquals(2, list.size());
        assertEquals(45.0, list.getJSONObject(0).getDoubleValue("original_price"), 0);
        assertEquals(40.0, list.getJSONObject(0).getDoubleValue("cost_price"), 0);
        // description joins spec name and item with a colon.
        assertEquals("Colour:White", list.getJSONObject(0).getString("description"));
    }

    @Test
    public void skuPriceV2GivesThePricesOfEachProduct() {
        add(groupBuy(at(HOUR), at(72 * HOUR)));
        // product_id and rel_group_activity_goods_id are parallel arrays matched by position, and
        // resp keeps that order, so index 1 is the second product.
        JSONArray resp = post("/activityGroup/queryOneGoodSkuPriceV2", new JSONObject().fluentPut("corp_code", CORP)
                .fluentPut("product_id", new JSONArray().fluentAdd(P1).fluentAdd(P2))
                .fluentPut("rel_group_activity_goods_id", new JSONArray().fluentAdd(goodsId(P1)).fluentAdd(goodsId(P2))))
                .getJSONObject("data").getJSONArray("resp");
        assertEquals(2, resp.size());
        assertEquals(P2, resp.getJSONObject(1).getString("product_id"));
        assertEquals(99.0, resp.getJSONObject(1).getJSONArray("list").getJSONObject(0).getDoubleValue("original_price"), 0);
    }

    @Test
    public void skuPriceV2AnswersEachProductOnceEvenWithoutSkus() {
        add(groupBuy(at(HOUR), at(72 * HOUR)));
        // An id with no goods and the goods id "none" still give a resp entry at index 1, holding
        // an empty list.
        String none = "5f10000000000000000000ff";
        JSONArray resp = post("/activityGroup/queryOneGoodSkuPriceV2", new JSONObject().fluentPut("corp_code", CORP)
                .fluentPut("product_id", new JSONArray().fluentAdd(P1).fluentAdd(none))
                .fluentPut("rel_group_activity_goods_id", new JSONArray().fluentAdd(goodsId(P1)).fluentAdd("none")))
                .getJSONObject("data").getJSONArray("resp");
        assertEquals(none, resp.getJSONObject(1).getString("product_id"));
        assertEquals(0, resp.getJSONObject(1).getJSONArray("list").size());
    }

    @Test
    public void baseInfoShowsTheStores() {
        String id = add(groupBuy(at(HOUR), at(72 * HOUR)));
        JSONObject one = post("/activityGroup/queryActivityBaseInfo", ids(id)).getJSONObject("data").getJSONObject("oneActivity");
        assertEquals(id, one.getString("group_activity_id"));
        // stores_show has one entry per stored store id: two here.
        assertEquals(2, one.getJSONArray("stores_show").size());
    }

    /** A group with least_group_num members succeeds, one with fewer fails. */
    @Test
    public void endClosesOpenGroupsByMemberCount() {
        String id = add(groupBuy(at(HOUR), at(72 * HOUR)));
        // openGroups fills the bodies B1 and B2 and the members M2 and M3 that the asserts below
        // read.
        openGroups(id);
        assertEquals("SUCCESS", post("/activityGroup/endActivity", ids(id)).getString("status"));
        // compareTo on the time strings orders them correctly only while both share one
        // fixed-width format; end leaves end_time no later than now.
        assertTrue(mongo.findOne(new Query(), GroupActivity.class).getEnd_time().compareTo(at(0)) <= 0);
        // B1 and its member succeed; B2, with fewer than least_group_num members, fails along with
        // its member.
        assertEquals("success_group", status("def_group_activity_body", "group_activity_body_id", "B1"));
        assertEquals("success_group", status("def_group_activity_member", "group_activity_member_id", "M2"));
        assertEquals("fail_group", status("def_group_activity_body", "group_activity_body_id", "B2"));
        assertEquals("fail_group", status("def_group_activity_member", "group_activity_member_id", "M3"));
    }

    @Test
    public void deleteRemovesTheActivityGoodsAndSkus() {
        String id = add(groupBuy(at(HOUR), at(72 * HOUR)));
        // Delete here is hard: all three collections end empty.
        assertEquals("SUCCESS", post("/activityGroup/deleActivity", ids(id)).getString("status"));
        assertEquals(0, mongo.count(new Query(), GroupActivity.class));
        assertEquals(0, mongo.count(new Query(), GroupActivityGoods.class));
        assertEquals(0, mongo.count(new Query(), GroupActivityGoodsSku.class));
    }

    @Test
    public void beginTimeInThePastIsRefused() {
        // A begin an hour in the past is refused and no activity is stored.
        JSONObject answer = post("/activityGroup/addOneActivity", groupBuy(at(-HOUR), at(72 * HOUR)));
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("开始时间不能小于当前时间", answer.getString("msg"));
        assertEquals(0, mongo.count(new Query(), GroupActivity.class));
    }

    /** A running promotion of the same corp over P2 refuses a group buy over P2. */
    @Test
    public void clashWithARunningPromotionIsRefused() {
        // A running promotion of the same corp, begun an hour ago and ending 240 hours ahead,
        // covers the group buy's span; its condition lists one product.
        insert("def_promotion_activity", "{_id:'PA1',status:'1',corp_code:'" + CORP + "',is_active:'Y',begin_time:'" + at(-HOUR)
                + "',end_time:'" + at(240 * HOUR) + "',store_flag:'0',store_ids:[],rules:[{rule_name:'reduce'}],"
                + "product_condition:{is_all:'N',condition:'" + P2 + "'}}");
        JSONObject answer = post("/activityGroup/addOneActivity", groupBuy(at(HOUR), at(72 * HOUR)));
        assertEquals("FAILED", answer.getString("status"));
        // The message names the clashing activity PA1 and the repeated product number.
        assertTrue(answer.getString("msg"), answer.getString("msg").contains("已参加了：PA1---重复商品：P002,"));
        assertEquals(0, mongo.count(new Query(), GroupActivity.class));
    }

    /** The message test goes through the WeChat agent to the shop-services stand-in. */
    @Test
    public void testWeiXinMessageSendsTheMessageThroughTheWeChatAgent() {
        // The call takes an empty body.
        JSONObject answer = post("/activityGroup/testWeiXinMessage", new JSONObject());
        assertEquals("SUCCESS", answer.getString("status"));
        // The send leaves a record in def_template_message; the test checks its order_id.
        assertEquals("5f22c2597e1cc20001cb832e", mongo.getCollection("def_template_message").findOne().get("order_id"));
    }
}
