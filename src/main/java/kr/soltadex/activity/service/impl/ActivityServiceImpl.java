package kr.soltadex.activity.service.impl;

import cn.hutool.core.util.ObjectUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kr.soltadex.activity.service.PromotionActivityService;
import kr.soltadex.activity.utils.TimeBucket;
import kr.soltadex.common.exception.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Validates that the products chosen for a new activity are not already tied to another activity.
 * Each method reports a conflict by throwing ServiceException and returns normally when none is
 * found.
 */
public class ActivityServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(ActivityServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    PromotionActivityService promotionActivityService;

    /**
     *Title: 有效活动校验
     *Description:
     * @param mongoTemplate
     * @param jsonObject
     */
    public void operationalActivitiesByAdd(MongoTemplate mongoTemplate, JSONObject jsonObject) {
        // Only PA and SA are checked here. Any other activity_type, including null, returns
        // without a query. Queries use the mongoTemplate argument, not the injected field.
        String activityType  = jsonObject.getString("activity_type");
        String productIds = jsonObject.getString("product_id");
        String isAll = jsonObject.getString("is_all");
        String corp_code = jsonObject.getString("corp_code");
        //判断是否是操作类型,新增
        int count = 0;
        // For PA with is_all "Y", the add is blocked by any product of the corp holding a
        // promotion_activity_id, or by any active seckill entry that has a product.
        if ("PA".equals(activityType)) {
            if("Y".equals(isAll)){
                count  = mongoTemplate.getCollection("def_product").find(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne",null))
                        .append("corp_code",corp_code)).count();
                if(count>0){
                    throw new ServiceException("已有商品参加其他活动！");
                }
                count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject().append("status",new BasicDBObject("$ne","3"))
                        .append("is_active","Y").append("product_id",new BasicDBObject("$ne",null)).append("corp_code",corp_code)).count();
                if(count>0){
                    throw new ServiceException("已有商品参加其他活动！");
                }
            }else {
                // product_id is a comma-separated list, and split turns "a,b" into ["a","b"] for
                // $in. A null product_id throws NullPointerException here.
                count  = mongoTemplate.getCollection("def_product").find(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne",null))
                        .append("product_id",new BasicDBObject("$in",Arrays.asList(productIds.split(",")))).append("corp_code",corp_code)).count();
                if(count>0){
                    throw new ServiceException("已有商品参加其他活动！");
                }
                count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject().append("status",new BasicDBObject("$ne","3"))
                        .append("is_active","Y").append("product_id",new BasicDBObject("$in",Arrays.asList(productIds.split(",")))))
                        .count();
                if(count>0){
                    throw new ServiceException("已有商品参加其他活动！");
                }
            }
        } else if ("SA".equals(activityType)) {
            // SA checks only the listed products. is_all is not read on this path.
            count  = mongoTemplate.getCollection("def_product").find(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne",null))
                    .append("product_id",new BasicDBObject("$in",Arrays.asList(productIds.split(",")))))
                    .count();
            if(count >0){
                throw new ServiceException("已有商品参加其他活动！");
            }
            count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject().append("status",new BasicDBObject("$ne","3"))
                    .append("is_active","Y").append("product_id",new BasicDBObject("$in",Arrays.asList(productIds.split(","))))).count();
            if(count>0){
                throw new ServiceException("已有商品参加其他活动！");
            }

        }
    }

    /**
     * 描述   ： 促销活动参加商品校验
     **/
    public void operationalActivitiesByAddV2(MongoTemplate mongoTemplate, JSONObject jsonObject,JSONArray now_rules) {
        //门店商品活动集合
        DBCollection sp_collection = mongoTemplate.getCollection("def_store_product");
        // This is the store-level variant. Conflicts are found per def_store_product entry and
        // judged by overlapping dates, not just by presence. When an overlap is found, now_rules
        // must hold at least one element, since its first rule is read.
        String activityType  = jsonObject.getString("activity_type");
        String productIds = jsonObject.getString("product_id");
        String isAll = jsonObject.getString("is_all");
        String corp_code = jsonObject.getString("corp_code");
        //门店集合 jsonArray转赋值给String赋值
        JSONArray store_ids = jsonObject.getJSONArray("store_ids");
        // store_ids is joined with commas here and split again for the $in filters, so ["s1","s2"]
        // becomes "s1,s2". If the request has no store_ids array, fastjson returns null and size()
        // throws before any check. An empty array yields "", which splits to [""].
        String store_ids_str  = "";
        String store_id_str = "";
        for(int i = 0;i<store_ids.size();i++){
            store_id_str = (String)store_ids.get(i);
            if(i == 0){
                store_ids_str = store_id_str;
            }else{
                store_ids_str = store_ids_str+","+store_id_str;
            }
        }
        //是否全部 0:全部，1:部分
        String store_flag = jsonObject.getString("store_flag");
        //当前活动参加时间
        String beginTime = jsonObject.getString("beginTime");
        String endTime = jsonObject.getString("endTime");
        //判断是否是操作类型,新增
        int count = 0;
        DBCollection storeProductList = null;
        DBCursor db_cursor = null;
        DBObject db_object = null;
        // Activity types other than PA, SA and DIS pass without any check.
        if ("PA".equals(activityType)) {
            //商品参加是门店下的存在
            //判断门店商品下，是否有参加了不可叠加的活动，如果有，则需要判断时间，解释原因
            if("Y".equals(isAll)){
                //校验是否全门店
                if("0".equals(store_flag)){
                    // The count and the cursor run the same filter. The count only decides whether
                    // the cursor is read at all.
                    count = sp_collection.find(new BasicDBObject("promotion_activity_ids",new BasicDBObject("$ne",null))
                            .append("corp_code",corp_code)).count();
                    db_cursor  = sp_collection.find(new BasicDBObject("promotion_activity_ids",new BasicDBObject("$ne",null))
                            .append("corp_code",corp_code));
                }else if("1".equals(store_flag)){
                    count = sp_collection.find(new BasicDBObject("promotion_activity_ids",new BasicDBObject("$ne",null))
                            .append("corp_code",corp_code).append("store_id",new BasicDBObject("$in",Arrays.asList(store_ids_str.split(","))))).count();
                    db_cursor  = sp_collection.find(new BasicDBObject("promotion_activity_ids",new BasicDBObject("$ne",null))
                            .append("corp_code",corp_code).append("store_id",new BasicDBObject("$in",Arrays.asList(store_ids_str.split(","))))
                    );
                }else{
                    // store_flag must be "0" (all stores) or "1" (listed stores). Any other value,
                    // including null, is rejected.
                    throw new ServiceException("未获取到门店商品参加活动信息！");
                }
                //门店下的商品，只要有参加活动，就判断是否时间存在冲突
                if(count>0){
                    //门店商品参加的活动列表
                    List<String> store_pro_act_ids = null;
                    //已参加的活动
                    DBObject activityObj = null;
                    String activity_find_status = "";
                    //已参加活动的时间
                    String act_begin_time = "";
                    String act_end_time = "";
                    TimeBucket union = null;
                    BasicDBList rules = null;
                    BasicDBObject if_postage = null;
                    //当前修改的信息
                    JSONObject now_act_if_postage = null;
                    // This gathers distinct activity ids across all matched store products. The
                    // contains() check keeps each id once, so each activity is fetched once below.
                    // An entry whose promotion_activity_ids is not a list would fail the cast.
                    List<String> neeed_activity_ids = new ArrayList<String>();
                    while (db_cursor.hasNext()) {
                        store_pro_act_ids = ((List<String>) db_cursor.next().get("promotion_activity_ids"));
                        for(String s:store_pro_act_ids){
                            if(!neeed_activity_ids.contains(s)){
                                neeed_activity_ids.add(s);
                            }
                        }
                    }
                    //循环活动列表，查询参加活动的
                    for(String s:neeed_activity_ids){
                        //状态为0、1、2的活动
                        activity_find_status = "0,1,2";
                        activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", s)
                                .append("status",new BasicDBObject("$in",Arrays.asList(activity_find_status.split(",")))));
                        if(activityObj != null ){
                            //判断时间重合情况
                            act_begin_time = (String) activityObj.get("begin_time");
                            act_end_time = (String) activityObj.get("end_time");
                            // The new activity's beginTime/endTime and the stored
                            // begin_time/end_time go to TimeBucket as strings. A non-null union is
                            // treated as an overlap, and its start and end appear in the error
                            // message.
                            TimeBucket[] buckets = new TimeBucket[2];
                            buckets[0] = new TimeBucket(beginTime, endTime);
                            buckets[1] = new TimeBucket(act_begin_time, act_end_time);
                            union = TimeBucket.union(buckets);
                            if(null != union){
                                //如果不为空，则存在时间重复，判断两个活动与运费这个是否他们都有，如果都没有，则代表存在冲突
                                //活动的规则
                                rules = (BasicDBList) activityObj.get("rules");
                                // Only the first rule of each activity decides the outcome. If
                                // either first rule_name is "postage", the overlap is allowed. An
                                // existing activity with an empty or missing rules list is
                                // rejected outright.
                                if(ObjectUtil.isNotEmpty(rules)){
                                    if_postage = (BasicDBObject) rules.get(0);
                                    now_act_if_postage = (JSONObject)now_rules.get(0);
                                    //任一活动规则为运费时不冲突
                                    if("postage".equals(if_postage.getString("rule_name")) || "postage".equals(now_act_if_postage.getString("rule_name"))){

                                    }else{
                                        throw new ServiceException("该时间段" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(union.getStart()) + "-" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(union.getEndTime()) + "商品参加其他活动！");
                                    }
                                }else{
                                    throw new ServiceException("未获取到活动规则信息");
                                }
                            }
                        }
                    }
                }
                // On the all-products path, the active seckill check runs only for this corp_code.
                // Other corps skip it.
                if("C10021".equals(corp_code)){
                    count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject().append("status",new BasicDBObject("$ne","3"))
                            .append("is_active","Y").append("product_id",new BasicDBObject("$ne",null)).append("corp_code",corp_code)).count();
                    if(count>0){
                        throw new ServiceException("已有商品参加其他活动！");
                    }
                }
            }else {
                // This follows the same flow as the is_all branch but is narrowed to the listed
                // product_id values. This path has no seckill check.
                if("0".equals(store_flag)){
                    count = sp_collection.find(new BasicDBObject("promotion_activity_ids",new BasicDBObject("$ne",null))
                            .append("product_id",new BasicDBObject("$in",Arrays.asList(productIds.split(","))))
                            .append("corp_code",corp_code)).count();
                    db_cursor  = sp_collection.find(new BasicDBObject("promotion_activity_ids",new BasicDBObject("$ne",null))
                            .append("product_id",new BasicDBObject("$in",Arrays.asList(productIds.split(","))))
                            .append("corp_code",corp_code));
                }else if("1".equals(store_flag)){
                    count = sp_collection.find(new BasicDBObject("promotion_activity_ids",new BasicDBObject("$ne",null))
                            .append("corp_code",corp_code).append("product_id",new BasicDBObject("$in",Arrays.asList(productIds.split(","))))
                            .append("store_id",new BasicDBObject("$in",Arrays.asList(store_ids_str.split(","))))).count();
                    db_cursor  = sp_collection.find(new BasicDBObject("promotion_activity_ids",new BasicDBObject("$ne",null))
                            .append("corp_code",corp_code).append("product_id",new BasicDBObject("$in",Arrays.asList(productIds.split(","))))
                            .append("store_id",new BasicDBObject("$in",Arrays.asList(store_ids_str.split(","))))
                    );
                }else{
                    throw new ServiceException("未获取到门店商品参加活动信息！");
                }

                //门店下的商品，只要有参加活动，就判断是否时间存在冲突
                if(count>0){
                    //门店商品参加的活动列表
                    List<String> store_pro_act_ids = null;
                    //已参加的活动
                    DBObject activityObj = null;
                    String activity_find_status = "";
                    //已参加活动的时间
                    String act_begin_time = "";
                    String act_end_time = "";
                    TimeBucket union = null;
                    BasicDBList rules = null;
                    BasicDBObject if_postage = null;
                    //当前修改的信息
                    JSONObject now_act_if_postage = null;
                    List<String> neeed_activity_ids = new ArrayList<String>();
                    while (db_cursor.hasNext()) {
                        store_pro_act_ids = ((List<String>) db_cursor.next().get("promotion_activity_ids"));
                        for(String s:store_pro_act_ids){
                            if(!neeed_activity_ids.contains(s)){
                                neeed_activity_ids.add(s);
                            }
                        }
                    }
                    //循环活动列表，查询参加活动的
                    for(String s:neeed_activity_ids){
                        //状态为0、1、2的活动
                        activity_find_status = "0,1,2";
                        activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", s)
                                .append("status",new BasicDBObject("$in",Arrays.asList(activity_find_status.split(",")))));
                        if(activityObj != null ){
                            //判断时间重合情况
                            act_begin_time = (String) activityObj.get("begin_time");
                            act_end_time = (String) activityObj.get("end_time");
                            TimeBucket[] buckets = new TimeBucket[2];
                            buckets[0] = new TimeBucket(beginTime, endTime);
                            buckets[1] = new TimeBucket(act_begin_time, act_end_time);
                            union = TimeBucket.union(buckets);
                            if(null != union) {
                                //如果不为空，则存在时间重复，判断两个活动与运费这个是否他们都有，如果都没有，则代表存在冲突
                                //活动的规则
                                rules = (BasicDBList) activityObj.get("rules");
                                if (ObjectUtil.isNotEmpty(rules)) {
                                    if_postage = (BasicDBObject) rules.get(0);
                                    now_act_if_postage = (JSONObject) now_rules.get(0);
                                    //任一活动规则为运费时不冲突
                                    if ("postage".equals(if_postage.getString("rule_name")) || "postage".equals(now_act_if_postage.getString("rule_name"))) {

                                    } else {
                                        throw new ServiceException("该时间段" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(union.getStart()) + "-" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(union.getEndTime()) + "商品参加其他活动！");
                                    }
                                } else {
                                    throw new ServiceException("未获取到活动规则信息");
                                }
                            }
                        }
                    }
                }
            }
        } else if ("SA".equals(activityType)) {
            // SA ignores store scope. It checks def_product and active seckill entries for the
            // listed products.
            count  = mongoTemplate.getCollection("def_product").find(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne",null))
                    .append("product_id",new BasicDBObject("$in",Arrays.asList(productIds.split(",")))))
                    .count();
            if(count >0){
                throw new ServiceException("已有商品参加其他活动！");
            }
            count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject().append("status",new BasicDBObject("$ne","3"))
                    .append("is_active","Y").append("product_id",new BasicDBObject("$in",Arrays.asList(productIds.split(","))))).count();
            if(count>0){
                throw new ServiceException("已有商品参加其他活动！");
            }

        }else if("DIS".equals(activityType)) {
            // DIS first blocks products that already hold a promotion_activity_id. It then blocks
            // products in an active discount activity whose status is not "3".
            count  = mongoTemplate.getCollection("def_product").find(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne", null))
                    .append("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(",")))))
                    .count();
            if (count > 0) {
                throw new ServiceException("已有商品参加其他活动！");
            }
            //店铺商品只能添加一个当前的活动,判断当前商品是否已经有了参加了该活动的了
            String[] pids = productIds.split(",");
            for(int i=0;i<pids.length;i++){
                count = mongoTemplate.getCollection("def_discount_activity").find(new BasicDBObject().append("status", new BasicDBObject("$ne", "3"))
                        .append("is_active", "Y").append("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(",")))))
                        .count();
                if (count > 0) {
                    throw new ServiceException("已有商品参加其他活动！");
                }
            }
        }
    }

}
