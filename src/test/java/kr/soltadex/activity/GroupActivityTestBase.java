package kr.soltadex.activity;


import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import kr.soltadex.business.entity.activity.GroupActivity;

import org.junit.Before;
import org.springframework.data.mongodb.core.query.Query;

/**
 * The seed data a group buy reads (stores, products, skus, specs of corp C10021), its add request, and
 * open groups to close.
 */
public abstract class GroupActivityTestBase extends ServiceTestBase {
    protected static final String CORP = "C10021";
    protected static final String P1 = "5f1000000000000000000001";
    protected static final String P2 = "5f1000000000000000000002";

    @Before
    public void seedShop() throws Exception {
        seed("def_store", "def_product", "def_sku", "def_spec", "def_spec_item");
    }

    /** An add request for a group buy of all stores over P1 (two skus, 2 members to succeed) and P2 (one sku). */
    protected static JSONObject groupBuy(String begin, String end) {
        return JSON.parseObject("{corp_code:'" + CORP + "',user_id:'u1',main_data:{name:'Group buy',image:'/g.jpg',"
                + "begin_time:'" + begin + "',end_time:'" + end + "',pre_heat_length:'2',store_flag:'all',group_type:'old_new',is_active:'Y',"
                + "product_data:[{product_id:'" + P1 + "',least_group_num:2,is_active:'Y',sku_data:["
                + "{sku_id:'5f1100000000000000000001',group_price:45.0,group_leader_price:40.0},"
                + "{sku_id:'5f1100000000000000000002',group_price:46.0,group_leader_price:41.0}]},"
                + "{product_id:'" + P2 + "',least_group_num:2,is_active:'Y',sku_data:["
                + "{sku_id:'5f1100000000000000000003',group_price:99.0,group_leader_price:90.0}]}]}}");
    }

    /** Adds the group buy through the service and answers its group_activity_id. */
    protected String add(JSONObject request) {
        JSONObject answer = post("/activityGroup/addOneActivity", request);
        if (!"SUCCESS".equals(answer.getString("status"))) {
            throw new AssertionError(answer.toJSONString());
        }
        return mongo.findOne(new Query(), GroupActivity.class).getGroup_activity_id();
    }

    /** Opens group B1 on P1 with two members and group B2 on P2 with one, all "in_group". */
    protected void openGroups(String activityId) {
        insert("def_group_activity_body",
                "{group_activity_body_id:'B1',rel_activity_id:'" + activityId + "',product_id:'" + P1 + "',group_status:'in_group',is_active:'Y'}",
                "{group_activity_body_id:'B2',rel_activity_id:'" + activityId + "',product_id:'" + P2 + "',group_status:'in_group',is_active:'Y'}");
        insert("def_group_activity_member",
                "{group_activity_member_id:'M1',rel_body_id:'B1',group_status:'in_group',order_id:'5f1900000000000000000001'}",
                "{group_activity_member_id:'M2',rel_body_id:'B1',group_status:'in_group',order_id:'5f1900000000000000000002'}",
                "{group_activity_member_id:'M3',rel_body_id:'B2',group_status:'in_group',order_id:'5f1900000000000000000003'}");
    }

    protected String status(String collection, String idField, String id) {
        return (String) mongo.getCollection(collection).findOne(new BasicDBObject(idField, id)).get("group_status");
    }
}
