/*
 * Checks that new or edited promotion (PA), seckill (SA) and discount (DIS) activities do not
 * clash with products already in other activities, manages activity status and the Quartz start
 * and end jobs, turns list-screen filters into Mongo conditions, and prices carts and orders
 * against running activities. The pricing entry points (calculateProducts, calculateProductsV2,
 * calculateProductsV3 and the calculatePostage variants) first call handleProductInfoArray or
 * handleProductInfoArrayV2 to attach productInfo, skuInfo and joined activity codes to each line.
 * They then group lines by activity and pass each group to handlePromotionActivityCalculate or its
 * V2 form, which returns the discounted amount and mailing price. The results are split back per
 * line by handleGroupList or handleGroupListV2. All state lives in MongoDB collections; the class
 * keeps only its two injected fields, and status values are the string codes in ActivityStatus.
 */
package kr.soltadex.activity.service.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import cn.hutool.core.util.ObjectUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import kr.soltadex.activity.entity.ScheduleJob;
import kr.soltadex.activity.service.PromotionActivityService;
import kr.soltadex.activity.utils.ListUtil;
import kr.soltadex.activity.utils.ScheduleUtils;
import kr.soltadex.activity.utils.StringTool;
import kr.soltadex.activity.utils.TimeBucket;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.StoreProduct;
import kr.soltadex.business.entity.StoreSku;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.activity.GroupActivity;
import kr.soltadex.business.entity.activity.GroupActivityGoodsSku;
import kr.soltadex.business.entity.associate.Associate;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.business.entity.vip.VipGrade;
import kr.soltadex.common.exception.ServiceException;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.bson.types.ObjectId;
import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

/**
 * Holds two injected collaborators. The MongoTemplate field is read only by getActivityInfo; every
 * other method that talks to Mongo takes its own MongoTemplate argument, which shadows the field.
 * promotionActivityService is used only by getActivity.
 */
public class ActivityServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(ActivityServiceImpl.class);

    /**
     * Used by getActivityInfo, which has no MongoTemplate parameter of its own, so it must be
     * injected before any pricing method that reaches getActivityInfo runs.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * getActivity delegates to this service to load one activity; getActivityInfo relies on its
     * DataResponse carrying an activityInfo object with status, rules, begin_time, end_time, name
     * and id.
     */
    @Autowired
    PromotionActivityService promotionActivityService;

    /**
     *Title: 有效活动校验
     *Description:
     * @param mongoTemplate
     * @param jsonObject
     */
    public void operationalActivitiesByAdd(MongoTemplate mongoTemplate, JSONObject jsonObject) {
        // Conflict check for creating an activity: each query counts products or seckill
        // activities that would clash, and any non-zero count throws ServiceException with the
        // message that some product already takes part in another activity. Activity types other
        // than PA and SA pass with no check. When is_all is not "Y", product_id must hold a
        // comma-separated id list, since it is split without a null check.
        String activityType  = jsonObject.getString("activity_type");
        String productIds = jsonObject.getString("product_id");
        String isAll = jsonObject.getString("is_all");
        String corp_code = jsonObject.getString("corp_code");
        //判断是否是操作类型,新增
        int count = 0;
        // A promotion covering every product (is_all "Y") is blocked by any product of the corp
        // that already carries a promotion_activity_id, and by any active, not-ended seckill of
        // the corp that names a product.
        if ("PA".equals(activityType)) {
            if("Y".equals(isAll)){
                count  = mongoTemplate.getCollection("def_product").find(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne",null))
                        .append("corp_code",corp_code)).count();
                if(count>0){
                    throw new ServiceException("已有商品参加其他活动！");
                }
                // A seckill counts as a clash only while its status differs from END ("3") and
                // is_active is "Y"; ended or inactive seckills never block.
                count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject().append("status",new BasicDBObject("$ne",ActivityStatus.END))
                        .append("is_active","Y").append("product_id",new BasicDBObject("$ne",null)).append("corp_code",corp_code)).count();
                if(count>0){
                    throw new ServiceException("已有商品参加其他活动！");
                }
            }else {
                // A partial promotion only looks at the listed ids: "P1,P2" becomes an $in over
                // ["P1","P2"] on def_product within the corp.
                count  = mongoTemplate.getCollection("def_product").find(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne",null))
                        .append("product_id",new BasicDBObject("$in",Arrays.asList(productIds.split(",")))).append("corp_code",corp_code)).count();
                if(count>0){
                    throw new ServiceException("已有商品参加其他活动！");
                }
                // This seckill count filters by product ids, status and is_active and has no
                // corp_code condition, so seckills of every corp are counted.
                count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject().append("status",new BasicDBObject("$ne",ActivityStatus.END))
                        .append("is_active","Y").append("product_id",new BasicDBObject("$in",Arrays.asList(productIds.split(",")))))
                        .count();
                if(count>0){
                    throw new ServiceException("已有商品参加其他活动！");
                }
            }
        } else if ("SA".equals(activityType)) {
            // A new seckill checks its listed products against any promotion and against live
            // seckills; neither query carries a corp_code condition, and is_all is not read for
            // SA.
            count  = mongoTemplate.getCollection("def_product").find(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne",null))
                    .append("product_id",new BasicDBObject("$in",Arrays.asList(productIds.split(",")))))
                    .count();
            if(count >0){
                throw new ServiceException("已有商品参加其他活动！");
            }
            count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject().append("status",new BasicDBObject("$ne",ActivityStatus.END))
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
        // Same purpose as operationalActivitiesByAdd, but promotion clashes are judged per store
        // product and by time: an existing activity only blocks when its period overlaps the new
        // one and neither side's first rule is named postage. store_ids must be a non-null JSON
        // array of strings, and now_rules must hold at least one rule whenever an overlapping
        // activity is found, because its first element is read.
        String activityType  = jsonObject.getString("activity_type");
        String productIds = jsonObject.getString("product_id");
        String isAll = jsonObject.getString("is_all");
        String corp_code = jsonObject.getString("corp_code");
        //门店集合 jsonArray转赋值给String赋值
        JSONArray store_ids = jsonObject.getJSONArray("store_ids");
        // store_ids is joined into a comma string and split back later for $in queries, e.g.
        // ["S1","S2"] gives "S1,S2". An empty array leaves "" which splits to a one-element list
        // holding the empty string, so only a store_id equal to "" would match.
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
        if ("PA".equals(activityType)) {
            //商品参加是门店下的存在
            //判断门店商品下，是否有参加了不可叠加的活动，如果有，则需要判断时间，解释原因
            if("Y".equals(isAll)){
                //校验是否全门店
                if("0".equals(store_flag)){
                    // store_flag "0" looks at every store product of the corp that has a
                    // promotion_activity_ids list, "1" only at those in the chosen stores, and any
                    // other value throws before any overlap test. The same query runs twice, once
                    // for the count that gates the check and once for the cursor that is walked.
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
                    // Collects the distinct activity ids from every matching store product in
                    // first-seen order, so each activity is loaded and tested only once below.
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
                        // Only activities whose status string is "0", "1" or "2" (unexecuted,
                        // executing, paused) are loaded; an ended activity ("3") or an id that no
                        // longer exists yields null and is skipped.
                        activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", s)
                                .append("status",new BasicDBObject("$in",Arrays.asList(activity_find_status.split(",")))));
                        if(activityObj != null ){
                            //判断时间重合情况
                            act_begin_time = (String) activityObj.get("begin_time");
                            act_end_time = (String) activityObj.get("end_time");
                            TimeBucket[] buckets = new TimeBucket[2];
                            // The requested period and the stored activity's begin_time and
                            // end_time go to TimeBucket.union; a non-null result is treated as a
                            // clash, and its start and end are printed in the error message.
                            buckets[0] = new TimeBucket(beginTime, endTime);
                            buckets[1] = new TimeBucket(act_begin_time, act_end_time);
                            union = TimeBucket.union(buckets);
                            if(null != union){
                                //如果不为空，则存在时间重复，判断两个活动与运费这个是否他们都有，如果都没有，则代表存在冲突
                                //活动的规则
                                rules = (BasicDBList) activityObj.get("rules");
                                // An overlapping activity with no rules throws, so every stored
                                // activity that overlaps must carry at least one rule for the new
                                // activity to be accepted.
                                if(ObjectUtil.isNotEmpty(rules)){
                                    // Only the first rule of each side is compared: if either is
                                    // named "postage" the two may run together, otherwise the
                                    // overlap throws. A "reduce" activity overlapping a "postage"
                                    // one passes; two "reduce" activities overlapping fail.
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
                // For corp C10021 an all-product promotion is also blocked by any live seckill of
                // the corp that names a product; other corps skip this seckill check entirely.
                if("C10021".equals(corp_code)){
                    count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject().append("status",new BasicDBObject("$ne",ActivityStatus.END))
                            .append("is_active","Y").append("product_id",new BasicDBObject("$ne",null)).append("corp_code",corp_code)).count();
                    if(count>0){
                        throw new ServiceException("已有商品参加其他活动！");
                    }
                }
            }else {
                // The partial-product branch repeats the time and postage test, with the store
                // product query narrowed to the listed product ids; store_flag "0" spans all
                // stores of the corp, "1" adds the chosen stores, anything else throws.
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
            // SA keeps the checks of operationalActivitiesByAdd: any listed product holding a
            // promotion_activity_id, or any live seckill naming one of them, blocks creation.
            count  = mongoTemplate.getCollection("def_product").find(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne",null))
                    .append("product_id",new BasicDBObject("$in",Arrays.asList(productIds.split(",")))))
                    .count();
            if(count >0){
                throw new ServiceException("已有商品参加其他活动！");
            }
            count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject().append("status",new BasicDBObject("$ne",ActivityStatus.END))
                    .append("is_active","Y").append("product_id",new BasicDBObject("$in",Arrays.asList(productIds.split(","))))).count();
            if(count>0){
                throw new ServiceException("已有商品参加其他活动！");
            }

        }else if("DIS".equals(activityType)) {
            // A discount activity is first blocked by any listed product holding a
            // promotion_activity_id, then by any active, not-ended discount activity that names
            // one of the listed products.
            count  = mongoTemplate.getCollection("def_product").find(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne", null))
                    .append("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(",")))))
                    .count();
            if (count > 0) {
                throw new ServiceException("已有商品参加其他活动！");
            }
            //店铺商品只能添加一个当前的活动,判断当前商品是否已经有了参加了该活动的了
            String[] pids = productIds.split(",");
            for(int i=0;i<pids.length;i++){
                count = mongoTemplate.getCollection("def_discount_activity").find(new BasicDBObject().append("status", new BasicDBObject("$ne", ActivityStatus.END))
                        .append("is_active", "Y").append("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(",")))))
                        .count();
                if (count > 0) {
                    throw new ServiceException("已有商品参加其他活动！");
                }
            }
        }
    }



    /**
     * Conflict check for editing an activity. For PA it loads every unexecuted, executing or
     * paused active promotion of the corp, skips the edited one and any pair where either first
     * rule is postage, and throws when an overlapping period also shares stores and products. SA
     * and DIS edits use product-level checks with the edited id excluded. activity_id must be
     * non-null because it is compared with equals, and each candidate must carry
     * product_condition.
     */
    public void operationalByModifyActivities(MongoTemplate mongoTemplate, JSONObject paramJson) {
        DBCollection collection = mongoTemplate.getCollection("def_store_product");


        String activityType = paramJson.getString("activity_type");
        // product_no only chooses the message shape: when non-empty the bare overlap message is
        // thrown, otherwise the message also lists the product numbers that clash. A missing value
        // is set to "" so that test never meets null.
        String product_no = paramJson.getString("product_no");
        if(StringUtils.isEmpty(product_no)){
            product_no="";
        }
        String actiityId = paramJson.getString("activity_id");

        // defaultString turns a missing product_id into "", which splits to a one-element list
        // holding the empty string rather than failing.
        String productIds = StringUtils.defaultString(paramJson.getString("product_id"));
        String isAll = paramJson.getString("is_all");
        String corp_code = paramJson.getString("corp_code");
        JSONArray rules = paramJson.getJSONArray("rules");

        JSONArray store_ids = paramJson.getJSONArray("store_ids");
        String store_ids_str = "";
        // Unlike the V2 add check, a null or empty store_ids is allowed here and simply leaves
        // store_ids_str as "".
        if (ObjectUtils.isNotEmpty(store_ids)) {
            for (int i = 0; i < store_ids.size(); i++) {
                String store_id_str = (String) store_ids.get(i);
                if (i == 0) {
                    store_ids_str = store_id_str;
                } else {
                    store_ids_str = store_ids_str + "," + store_id_str;
                }
            }
        }
        String store_flag = paramJson.getString("store_flag");
        //活动开始时间和结束时间
        String beginTime = paramJson.getString("beginTime");
        String endTime = paramJson.getString("endTime");


        int count = 0;
        DBCollection storeProductList = null;
        DBCursor db_cursor = null;
        DBObject db_object = null;
        // union_result stays "Y" while no overlap has been found for the candidate being examined;
        // any other value is the ready-made error message that the scope checks below throw.
        String union_result = "Y";
        if ("PA".equals(activityType)) {
            String activity_find_status = "0,1,2";

            DBCursor find_activityObjs = null;
            // The candidates are loaded once; handleDbCursor turns each document into a map with
            // _id renamed to "id", which is why the edited activity is matched through
            // act.get("id").
            find_activityObjs = mongoTemplate
                    .getCollection("def_promotion_activity")
                    .find(new BasicDBObject("status", new BasicDBObject("$in", Arrays.asList(activity_find_status.split(","))))
                            .append("corp_code", corp_code)
                            .append("is_active", "Y"));
            //获取查找活动信息
            List<Map> activitys = handleDbCursor(find_activityObjs);
            log.info("活动corp_code" + corp_code);

            log.info("判断进行中活动" + activitys.size());
            for (Map act : activitys) {

                String act_id = (String) act.get("id");//活动id
                if (actiityId.equals(act_id))
                    continue;


                // Postage never clashes: a candidate whose first rule is postage is skipped, and
                // if the edited activity's own first rule is postage every candidate is skipped,
                // so the edit always passes.
                BasicDBList act_rules = (BasicDBList) act.get("rules");
                if (ObjectUtil.isNotEmpty(act_rules)) {
                    BasicDBObject if_postage = (BasicDBObject) act_rules.get(0);
                    if ("postage".equals(if_postage.getString("rule_name"))) {
                        continue;
                    }
                }
                if (ObjectUtil.isNotEmpty(rules)) {
                    JSONObject if_postage = (JSONObject) rules.get(0);
                    if ("postage".equals(if_postage.getString("rule_name"))) {
                        continue;
                    }
                }


                String act_begin_time = (String) act.get("begin_time");//活动开始时间
                String act_end_time = (String) act.get("end_time");//活动结束时间
                //不同规则的活动指定门店参与或全部门店参与 '店铺规则 0全部门店 1指定门店',
                String act_store_flag = (String) act.get("store_flag");
                BasicDBList act_store_ids_array = (BasicDBList) act.get("store_ids");

                String act_store_ids = "";
                // The candidate's store_ids array is joined into a comma string the same way as
                // the request's, e.g. ["S1","S3"] gives "S1,S3".
                if (ObjectUtils.isNotEmpty(act_store_ids_array)) {
                    for (int i = 0; i < act_store_ids_array.size(); i++) {
                        String store_id_str = (String) act_store_ids_array.get(i);
                        if (i == 0) {
                            act_store_ids = store_id_str;
                        } else {
                            act_store_ids = act_store_ids + "," + store_id_str;
                        }
                    }
                }
                //未指定门店或指定企业时强制为全门店
                if("".equals(act_store_ids)||"C10021".equals(corp_code)){
                    // Reached for a candidate with no store ids, or for any candidate when the
                    // corp is C10021; it is then treated as covering all stores, so the
                    // store-intersection branch below never runs for it.
                    act_store_flag="0";
                    act_store_ids="";
                }
                //商品参与规则，是否全品，指定商品
                BasicDBObject product_condition = (BasicDBObject) act.get("product_condition");
                // is_all "Y" means the candidate covers every product; otherwise condition holds
                // its comma-separated product ids, which are intersected with the edited list
                // below.
                String pro_is_all = product_condition.getString("is_all");
                String pro_condition = product_condition.getString("condition");

                TimeBucket[] buckets = new TimeBucket[]{
                        //将目标时间段传入
                        new TimeBucket(beginTime, endTime),
                        //已有活动的时间段
                        new TimeBucket(act_begin_time, act_end_time)
                };
                //返回两个时间段的重合部分
                TimeBucket union = TimeBucket.union(buckets);
                if (null != union) {
                    // The message embeds the overlap start and end, the edited product_no and the
                    // clashing activity id; building it is what moves union_result away from "Y".
                    union_result = "该时间段" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(union.getStart()) + "-" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.valueOf(union.getEndTime())) + "存在" + product_no + "商品参加其他活动！已参加了：" + act_id;
                }
                log.info("shifou jinru union_result = " + union_result);

                //如果不等于Y就进行判断
                if (!"Y".equals(union_result)) {
                    // Reached only for an overlapping candidate; a non-overlapping one leaves
                    // union_result at "Y" and falls through to the next iteration.
                    log.info("活动时间重复：需校验START/相同的时间段下可以满减、满赠券、满赠礼品、满包邮支持并存：");
                    log.info("活动时间重复：校验参数：正在修改活动：store_flag = " + store_flag);
                    log.info("活动时间重复：校验参数：正在修改活动：store_ids_str = " + store_ids_str);
                    log.info("活动时间重复：校验参数：正在修改活动：isAll = " + isAll);
                    log.info("活动时间重复：校验参数：正在修改活动：productIds = " + productIds);
                    log.info("####################################################" + act_id);
                    log.info("活动时间重复：校验参数：时间重复活动：act_store_flag = " + act_store_flag);
                    log.info("活动时间重复：校验参数：时间重复活动：act_store_ids = " + act_store_ids);
                    log.info("活动时间重复：校验参数：时间重复活动：pro_is_all = " + pro_is_all);
                    log.info("活动时间重复：校验参数：时间重复活动：pro_condition = " + pro_condition);

                    Query pro_no_query = null;
                    String temp_pro_strs = "";
                    //是否指定门店参与活动标识/0为全部门店参与否则为指定门店参与
                    if ("0".equals(act_store_flag)) {
                        //判断是否全品参与
                        if ("Y".equals(pro_is_all)) {
                            // A candidate covering every store and every product clashes with any
                            // overlapping edit, whatever stores or products the edit chooses.
                            throw new ServiceException(union_result);
                        }
                        //0全部门店参与时判断全门店标识
                        // 修改为全门店参与或者商品匹配得上相应提示
                        if ("0".equals(store_flag)) {
                            // Intersection of the edited product ids with the candidate's
                            // condition, e.g. "P1,P2" against "P2,P3" leaves {P2}. An edit
                            // covering all products (is_all "Y") clashes even when the set is
                            // empty.
                            HashSet<String> set = new HashSet<String>(Arrays.asList(productIds.split(",")));
                            set.retainAll(Arrays.asList(pro_condition.split(",")));

                            //判断有匹配的商品或全品参与
                            if (set.size() > 0 || "Y".equals(isAll)) {
                                // Each shared product id is looked up among active products of the
                                // corp to collect its product_no for the message, giving text like
                                // "NO-2,"; ids with no active product are left out of the list.
                                for (String product_id : set) {
                                    pro_no_query = new Query(Criteria.where("product_id").is(product_id).and("corp_code").is(corp_code).and("is_active").is("Y"));
                                    Product temp_pro = mongoTemplate.findOne(pro_no_query, Product.class);
                                    if (temp_pro != null) temp_pro_strs += temp_pro.getProduct_no() + ",";
                                }


                                if (!"".equals(product_no)) {
                                    throw new ServiceException(union_result);
                                } else {
                                    throw new ServiceException(union_result + "---重复商品：" + temp_pro_strs + "请查阅处理，谢谢");
                                }
                            }

                        }


                        // Reached when the new activity is not all-store, or when it is all-store
                        // but has no shared product and is not all-product. The shared-product and
                        // all-product check is then repeated.
                        HashSet<String> set = new HashSet<String>(Arrays.asList(productIds.split(",")));
                        set.retainAll(Arrays.asList(pro_condition.split(",")));
                        if (set.size() > 0 || "Y".equals(isAll)) {
                            for (String product_id : set) {
                                pro_no_query = new Query(Criteria.where("product_id").is(product_id).and("corp_code").is(corp_code).and("is_active").is("Y"));
                                Product temp_pro = mongoTemplate.findOne(pro_no_query, Product.class);
                                if (temp_pro != null) temp_pro_strs += temp_pro.getProduct_no() + ",";
                            }

                            if (!"".equals(product_no)) {
                                throw new ServiceException(union_result);
                            } else {
                                throw new ServiceException(union_result + "---重复商品：" + temp_pro_strs + "请查阅处理，谢谢");
                            }
                        }
                    } else {
                        //指定门店不等于0时的情况（即指定门店参与活动）
                        //0全部门店参与时判断全门店标识
                        if ("0".equals(store_flag)) {
                            //判断是否有全品参与
                            if ("Y".equals(isAll)) {
                                // The candidate is limited to some stores while the edit covers
                                // all stores, so either side taking all products is enough for a
                                // clash; otherwise a shared product id is needed.
                                throw new ServiceException(union_result);
                            }
                            if ("Y".equals(pro_is_all)) {
                                throw new ServiceException(union_result);
                            }

                            HashSet<String> set = new HashSet<String>(Arrays.asList(productIds.split(",")));
                            set.retainAll(Arrays.asList(pro_condition.split(",")));
                            if (set.size() > 0) {
                                for (String product_id : set) {
                                    pro_no_query = new Query(Criteria.where("product_id").is(product_id).and("corp_code").is(corp_code).and("is_active").is("Y"));
                                    Product temp_pro = mongoTemplate.findOne(pro_no_query, Product.class);
                                    if (temp_pro != null) temp_pro_strs += temp_pro.getProduct_no() + ",";
                                }

                                if (!"".equals(product_no)) {
                                    throw new ServiceException(union_result);
                                } else {
                                    throw new ServiceException(union_result + "---重复商品：" + temp_pro_strs + "请查阅处理，谢谢");
                                }
                            }

                        } else {
                            //检查门店是否有重复
                            HashSet<String> set = new HashSet<String>(Arrays.asList(store_ids_str.split(",")));
                            // Both sides list stores, so the check continues only when they share
                            // one, e.g. "S1,S2" and "S2,S9" share S2. With no shared store the
                            // candidate never clashes, whatever the products.
                            set.retainAll(Arrays.asList(act_store_ids.split(",")));
                            if (set.size() > 0) {
                                //由于所选门店有相交，所以需要判断商品是否全品参与
                                if ("Y".equals(isAll) || "Y".equals(pro_is_all)) {
                                    // With a shared store, either side covering all products is a
                                    // clash without looking at product ids.
                                    throw new ServiceException(union_result);
                                }

                                //商品有相交
                                HashSet<String> set1 = new HashSet<String>(Arrays.asList(productIds.split(",")));
                                set1.retainAll(Arrays.asList(pro_condition.split(",")));
                                if (set1.size() > 0) {
                                    for (String product_id : set1) {
                                        pro_no_query = new Query(Criteria.where("product_id").is(product_id).and("corp_code").is(corp_code).and("is_active").is("Y"));
                                        Product temp_pro = mongoTemplate.findOne(pro_no_query, Product.class);
                                        if (temp_pro != null) temp_pro_strs += temp_pro.getProduct_no() + ",";
                                    }

                                    if (!"".equals(product_no)) {
                                        throw new ServiceException(union_result);
                                    } else {
                                        throw new ServiceException(union_result + "---重复商品：" + temp_pro_strs + "请查阅处理，谢谢");
                                    }
                                }
                            }
                        }
                    }
                    // Reset so the next candidate is judged on its own period and does not inherit
                    // this candidate's message.
                    union_result = "Y";
                }
            }
        } else if ("SA".equals(activityType)) {
            // For SA and DIS, any of the new products that holds a promotion_activity_id blocks
            // the change. This query does not filter by status, corp or is_active.
            count = mongoTemplate.getCollection("def_product").find(
                    new BasicDBObject("promotion_activity_id",
                            new BasicDBObject("$ne", null)).append("product_id",
                            new BasicDBObject("$in", Arrays.asList(productIds.split(","))))).count();

            if (count > 0) {
                throw new ServiceException("已有商品参加其他活动！");
            }

            //判断其他秒杀活动中是否有此商品在参加
            BasicDBList basicDBList = new BasicDBList();
            // The seckill query excludes the edited activity by _id, so the seckill's own stored
            // products never count against it.
            basicDBList.add(new BasicDBObject("status", new BasicDBObject("$ne", ActivityStatus.END)));
            basicDBList.add(new BasicDBObject("is_active", "Y"));
            basicDBList.add(new BasicDBObject("_id", new BasicDBObject("$ne", actiityId)));
            basicDBList.add(new BasicDBObject("product_id",
                    new BasicDBObject("$in", Arrays.asList(productIds.split(",")))));
            count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject("$and", basicDBList)).count();
            if (count > 0) {
                throw new ServiceException("已有商品参加其他活动！");
            }
        } else if ("DIS".equals(activityType)) {
            count = mongoTemplate.getCollection("def_product").find(
                    new BasicDBObject("promotion_activity_id",
                            new BasicDBObject("$ne", null)).append("product_id",
                            new BasicDBObject("$in", Arrays.asList(productIds.split(","))))).count();

            if (count > 0) {
                throw new ServiceException("已有商品参加其他活动！");
            }
            //判断其他折扣活动中是否有此商品在参加
            String[] pids = productIds.split(",");
            for (int i = 0; i < pids.length; i++) {

                // Other live discount activities naming any listed product block the edit; the
                // edited one is excluded by _id.
                BasicDBList basicDBList = new BasicDBList();
                basicDBList.add(new BasicDBObject("status", new BasicDBObject("$ne", ActivityStatus.END)));
                basicDBList.add(new BasicDBObject("is_active", "Y"));
                basicDBList.add(new BasicDBObject("_id", new BasicDBObject("$ne", actiityId)));
                basicDBList.add(new BasicDBObject("product_id",
                        new BasicDBObject("$in", Arrays.asList(productIds.split(",")))));
                count = mongoTemplate.getCollection("def_discount_activity").find(new BasicDBObject("$and", basicDBList)).count();
                if (count > 0) {
                    throw new ServiceException("已有商品参加其他活动！");
                }
            }
        }
    }

    /**
     * Returns the ids of the given activity maps that apply to one product at one store, in the
     * order of the activities list. An activity applies when it covers all stores or shares a
     * store with storeId, and also covers all products or lists productId in its condition. Each
     * map needs the "id" key that handleDbCursor produces and a product_condition object;
     * productId and storeId may themselves be comma lists.
     */
    public List<String> getProductJoinActivity(List<Map> activitys, String storeId, String productId) {

        List<String> result = new ArrayList<>();

        for (Map act : activitys) {

            String act_id = (String) act.get("id");

            BasicDBObject act_product_condition = (BasicDBObject) act.get("product_condition");
            String act_product_is_all = act_product_condition.getString("is_all");
            String act_product_ids = act_product_condition.getString("condition");

            //店铺规则 0全部门店 1指定门店
            String act_store_flag = (String) act.get("store_flag");
            // A missing store_flag counts as "0", so such an activity is judged on products alone.
            if (StringUtils.isEmpty(act_store_flag)) {
                act_store_flag = "0";
            }
            BasicDBList act_store_ids_array = (BasicDBList) act.get("store_ids");
            String act_store_ids = "";
            if (act_store_ids_array != null) {
                for (int i = 0; i < act_store_ids_array.size(); i++) {
                    String store_id_str = (String) act_store_ids_array.get(i);
                    if (i == 0) {
                        act_store_ids = store_id_str;
                    } else {
                        act_store_ids = act_store_ids + "," + store_id_str;
                    }
                }
            }
            if ("0".equals(act_store_flag)) {
                if ("Y".equals(act_product_is_all)) {
                    result.add(act_id);
                } else {
                    // Example: productId "P1" against condition "P1,P3" leaves {P1}, so the
                    // activity is added; against "P2" the set is empty and it is not.
                    HashSet<String> set = new HashSet<>(Arrays.asList(productId.split(",")));
                    set.retainAll(Arrays.asList(act_product_ids.split(",")));
                    if (set.size() > 0) {
                        result.add(act_id);
                    }
                }
            } else {
                // For store-limited activities storeId must be non-null. An empty storeId and an
                // activity with no store ids both split to a list holding only the empty string,
                // so the two count as sharing a store.
                HashSet<String> set = new HashSet<>(Arrays.asList(storeId.split(",")));
                set.retainAll(Arrays.asList(act_store_ids.split(",")));
                if (set.size() > 0) {
                    if ("Y".equals(act_product_is_all)) {
                        result.add(act_id);
                    } else {
                        HashSet<String> set1 = new HashSet<>(Arrays.asList(productId.split(",")));
                        set1.retainAll(Arrays.asList(act_product_ids.split(",")));
                        if (set1.size() > 0) {
                            result.add(act_id);
                        }
                    }
                }
            }
        }

        return result;
    }

    /*
     * Checks that edited promotion (PA), seckill (SA) and discount (DIS) activities do not share
     * products with other activities. Each check signals a conflict by throwing ServiceException. Any
     * other activity_type passes without a check.
     */
    // Throws when the products of the edited activity already take part in another activity.
    public void operationalActivitiesByModify(MongoTemplate mongoTemplate, JSONObject jsonObject) {
        /**
         * 查询当前编辑运营活动的所关联的商品
         * 1、查询当前运营活动关联的商品，
         * 2、当前活动没有修改关联的商品，则不用判定已有商品，是否参与其他活动
         * 3、当前活动修改了关联商品，则需要判断新商品是否参与其他活动
         */
        String activityType = jsonObject.getString("activity_type");
        // 活动ID
        String actiityId = jsonObject.getString("activity_id");
        // 提交的编辑活动关联的商品ID
        String productIds = jsonObject.getString("product_id");
        // 商品是否为全选
        String isAll = jsonObject.getString("is_all");
        int count = 0;
        // 运营活动编辑
        if ("PA".equals(activityType)) {
            // 1.查询是否是全选
            DBObject activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", actiityId));
            // The stored activity must exist, since its product_condition is read without a null
            // check; the condition is turned into a JSONObject by round-tripping it through JSON
            // text.
            JSONObject productCondition = JSONObject.parseObject(JSONObject.toJSONString(activityObj.get("product_condition")));
            // Only an activity stored with is_all "N" is checked. An activity stored as
            // all-products passes any edit here, and so does one whose stored is_all is missing,
            // because "N".equals(null) is false.
            if ("N".equals(productCondition.getString("is_all"))) {
                // 新编辑的是选择商品来参加活动的
                if ("Y".equals(isAll)) {
                    // 2.查询参加运营活动的商品是否参与其他活动
                    BasicDBList basicDBList = new BasicDBList();
                    // Both conditions go under $and: a product counts when it holds some
                    // promotion_activity_id other than this activity's. There is no corp_code
                    // condition, so products of every corp are counted.
                    basicDBList.add(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne", null)));
                    basicDBList.add(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne", actiityId)));
                    // 判断全部商品是否参与了其他运营活动
                    count = mongoTemplate.getCollection("def_product").find(new BasicDBObject("$and", basicDBList)).count();
                    if (count > 0) {
                        throw new ServiceException("已有商品参加其他活动！");
                    }

                    // 2.查询是否参与秒杀活动
                    BasicDBList basicDBList1 = new BasicDBList();
                    // Switching this promotion to all products is blocked by any active, not-ended
                    // seckill that names a product.
                    basicDBList1.add(new BasicDBObject("status", new BasicDBObject("$ne", ActivityStatus.END)));
                    basicDBList1.add(new BasicDBObject("is_active", "Y"));
                    basicDBList1.add(new BasicDBObject("product_id", new BasicDBObject("$ne", null)));
                    count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject("$and", basicDBList1)).count();
                    if (count > 0) {
                        throw new ServiceException("已有商品参加其他活动！");
                    }

                } else {
                    // 2.查询参加运营活动的商品是否参与其他活动
                    BasicDBList basicDBList = new BasicDBList();
                    basicDBList.add(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne", null)));
                    // 判断全部商品是否参与了非自己的运营活动
                    basicDBList.add(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne", actiityId)));
                    // 判断参与的部分商品是否参与了其他运营活动
                    basicDBList.add(new BasicDBObject("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(",")))));

                    count = mongoTemplate.getCollection("def_product").find(new BasicDBObject("$and", basicDBList)).count();
                    if (count > 0) {
                        throw new ServiceException("已有商品参加其他活动！");
                    }

                    // 2.查询是否参与秒杀活动
                    BasicDBList basicDBList1 = new BasicDBList();
                    // For a partial edit only seckills naming one of the listed products block it.
                    basicDBList1.add(new BasicDBObject("status", new BasicDBObject("$ne", ActivityStatus.END)));
                    basicDBList1.add(new BasicDBObject("is_active", "Y"));
                    // 判断参与的部分商品是否参与了秒杀活动
                    basicDBList1.add(new BasicDBObject("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(",")))));
                    count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject("$and", basicDBList1)).count();
                    if (count > 0) {
                        throw new ServiceException("已有商品参加其他活动！");
                    }
                }
            }
        }
        // 秒杀活动编辑
        else if ("SA".equals(activityType)) {
            // 2.查询是否有参与运营活动
            count = mongoTemplate.getCollection("def_product").find(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne", null)).append("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(",")))))
                    .count();
            if (count > 0) {
                throw new ServiceException("已有商品参加其他活动！");
            }

            // 3.查询参加秒杀活动商品是否有其他的秒杀活动
            BasicDBList basicDBList = new BasicDBList();
            basicDBList.add(new BasicDBObject("status", new BasicDBObject("$ne", ActivityStatus.END)));
            basicDBList.add(new BasicDBObject("is_active", "Y"));
            // The edited seckill is excluded by _id, so its own products do not count against it.
            basicDBList.add(new BasicDBObject("_id", new BasicDBObject("$ne", actiityId)));
            basicDBList.add(new BasicDBObject("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(",")))));
            count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject("$and", basicDBList)).count();
            if (count > 0) {
                throw new ServiceException("已有商品参加其他活动！");
            }
        }

        // 折扣活动编辑
        else if ("DIS".equals(activityType)) {
            // 1.判断商品是否参加运营活动
            count = mongoTemplate.getCollection("def_product").find(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne", null)).append("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(","))))).count();
            if (count > 0) {
                throw new ServiceException("已有商品参加其他活动！");
            }
            String[] pids = productIds.split(",");
            for (int i = 0; i < pids.length; i++) {
                // 2.是否参与其他折扣活动
                BasicDBList basicDBList = new BasicDBList();
                basicDBList.add(new BasicDBObject("status", new BasicDBObject("$ne", ActivityStatus.END)));
                basicDBList.add(new BasicDBObject("is_active", "Y"));
                basicDBList.add(new BasicDBObject("_id", new BasicDBObject("$ne", actiityId)));
                basicDBList.add(new BasicDBObject("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(",")))));
                count = mongoTemplate.getCollection("def_discount_activity").find(new BasicDBObject("$and", basicDBList)).count();
                if (count > 0) {
                    throw new ServiceException("已有商品参加其他活动！");
                }
            }
        }
    }

    /**
     * 运营活动 根据新的编辑接口来做的校验，非全选，判断选中商品（运营活动和秒杀）
     */
    public void operationalActivitiesByModifyV2(MongoTemplate mongoTemplate, JSONObject jsonObject) {

        // Edit check for promotions that works per store product and by time like
        // operationalActivitiesByAddV2, but skips the edited activity's own id and compares
        // against the stored activity's first rule instead of rules passed in. The edited activity
        // must exist in def_promotion_activity and store_ids must be a non-null array. SA and DIS
        // edits use the same product checks as operationalActivitiesByModify.
        DBCollection sp_collection = mongoTemplate.getCollection("def_store_product");
        String activityType = jsonObject.getString("activity_type");
        // 活动ID
        String actiityId = jsonObject.getString("activity_id");
        // 提交的编辑活动关联的商品ID
        String productIds = jsonObject.getString("product_id");
        // 商品是否为全选
        String isAll = jsonObject.getString("is_all");

        String corp_code = jsonObject.getString("corp_code");
        JSONArray store_ids = jsonObject.getJSONArray("store_ids");
        String store_ids_str = "";
        for (int i = 0; i < store_ids.size(); i++) {
            String store_id_str = (String) store_ids.get(i);
            if (i == 0) {
                store_ids_str = store_id_str;
            } else {
                store_ids_str += "," + store_id_str;
            }
        }
        // 门店范围：0 全部门店，1 指定门店
        String store_flag = jsonObject.getString("store_flag");
        // 参与活动判断时使用（条件中的有效期）
        String beginTime = jsonObject.getString("beginTime");
        String endTime = jsonObject.getString("endTime");

        int count = 0;
        DBCollection storeProductList = null;
        DBCursor db_cursor = null;
        DBObject db_object = null;
        // 运营活动编辑
        if ("PA".equals(activityType)) {
            // Loaded up front because both the self-exclusion by _id and the postage test below
            // read this stored document.
            DBObject activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", actiityId));
            JSONObject.parseObject(JSONObject.toJSONString(activityObj.get("product_condition")));

            // An all-products edit gathers every activity attached to the relevant store products;
            // store_flag "0" means all stores of the corp, "1" the listed ones, and anything else
            // throws.
            if ("Y".equals(isAll)) {
                // 判断是否面向全部的门店商品
                if ("0".equals(store_flag)) {
                    // 全部门店内的商品 将符合条件的所有商品查出来
                    count = sp_collection.find(new BasicDBObject("promotion_activity_ids",
                            new BasicDBObject("$ne", null)).append("corp_code", corp_code)
                    ).count();
                    db_cursor = sp_collection.find(new BasicDBObject("promotion_activity_ids",
                            new BasicDBObject("$ne", null)).append("corp_code", corp_code)
                    );
                } else if ("1".equals(store_flag)) {
                    count = sp_collection.find(new BasicDBObject("promotion_activity_ids",
                            new BasicDBObject("$ne", null)).append("corp_code", corp_code)
                            .append("store_id", new BasicDBObject("$in", Arrays.asList(store_ids_str.split(","))))
                    ).count();
                    db_cursor = sp_collection.find(new BasicDBObject("promotion_activity_ids",
                            new BasicDBObject("$ne", null)).append("corp_code", corp_code)
                            .append("store_id", new BasicDBObject("$in", Arrays.asList(store_ids_str.split(","))))
                    );
                } else {
                    throw new ServiceException("未获取到门店商品参加活动信息！");
                }
                if (count > 0) {
                    List<String> store_pro_act_ids = null;
                    DBObject find_activityObj = null;
                    String activity_find_status = "";
                    String act_begin_time = "";
                    String act_end_time = "";
                    TimeBucket[] timeBucketAll = null;
                    TimeBucket union = null;
                    BasicDBList rules = null;
                    BasicDBObject if_postage = null;
                    BasicDBObject now_act_if_postage = null;
                    // 保存要校验的活动
                    List<String> neeed_activity_ids = new ArrayList<>();
                    while (db_cursor.hasNext()) {
                        store_pro_act_ids = (List) db_cursor.next().get("promotion_activity_ids");
                        for (String s : store_pro_act_ids) {
                            if (!neeed_activity_ids.contains(s)) {
                                neeed_activity_ids.add(s);
                            }
                        }
                    }

                    for (String s : neeed_activity_ids) {
                        // The edited activity appears on its own store products, so it is skipped
                        // here; without this every edit would clash with itself.
                        if (s.equals(activityObj.get("_id").toString())) continue;
                        activity_find_status = "0,1,2";
                        find_activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", s).append("status",
                                new BasicDBObject("$in", Arrays.asList(activity_find_status.split(",")))));
                        // Ended or unknown activities are ignored, matching the status set "0",
                        // "1", "2".
                        if (find_activityObj == null) continue;

                        act_begin_time = (String) find_activityObj.get("begin_time");
                        act_end_time = (String) find_activityObj.get("end_time");
                        timeBucketAll = new TimeBucket[]{new TimeBucket(beginTime, endTime), new TimeBucket(act_begin_time, act_end_time)};
                        union = TimeBucket.union(timeBucketAll);
                        if (null != union) {
                            rules = (BasicDBList) find_activityObj.get("rules");
                            // The edited activity's stored rules, not the request, decide the
                            // postage exemption, so they must be non-empty whenever an overlap is
                            // found.
                            BasicDBList now_act_rules = (BasicDBList) activityObj.get("rules");
                            if (ObjectUtil.isNotEmpty(rules)) {
                                if_postage = (BasicDBObject) rules.get(0);
                                now_act_if_postage = (BasicDBObject) now_act_rules.get(0);
                                // Throws only when neither first rule is postage, e.g. a
                                // "discount" activity overlapping a "reduce" one.
                                if (!"postage".equals(if_postage.getString("rule_name")) && !"postage".equals(now_act_if_postage.getString("rule_name"))) {
                                    throw new ServiceException("该时间段" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(union.getStart()) + "-" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.valueOf(union.getEndTime())) + "商品参加其他活动！");
                                }
                            } else {
                                throw new ServiceException("未获取到活动规则信息");
                            }
                        }
                    }
                }

                // Same C10021-only seckill check as in the add path; it runs whether or not the
                // store product check found anything.
                if ("C10021".equals(corp_code)) {
                    // 2.查询是否参与秒杀活动
                    count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject()
                            .append("status", new BasicDBObject("$ne", ActivityStatus.END))
                            .append("is_active", "Y")
                            .append("product_id", new BasicDBObject("$ne", null))
                            .append("corp_code", corp_code)
                    ).count();
                    if (count > 0) {
                        throw new ServiceException("已有商品参加其他活动！");
                    }
                }
            } else {
                // 新编辑的是选择商品来参加活动的
                // 2.查询参加运营活动的商品是否参与其他活动
                BasicDBList basicDBList = new BasicDBList();
                basicDBList.add(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne", null)));
                // 判断全部商品是否参与了非自己的运营活动
                basicDBList.add(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne", actiityId)));
                // 判断参与的部分商品是否参与了其他运营活动
                basicDBList.add(new BasicDBObject("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(",")))));

                // This def_product count only gates the detailed check. The detailed check then
                // reads store-level products filtered by the selected products and, unless
                // store_flag is "0" (all stores), by store_ids.
                count = mongoTemplate.getCollection("def_product").find(new BasicDBObject("$and", basicDBList)).count();
                if (count > 0) {
                    List<String> store_pro_act_ids = null;
                    DBObject find_activityObj = null;
                    String activity_find_status = "";
                    String act_begin_time = "";
                    String act_end_time = "";
                    TimeBucket[] timeBucketAll = null;
                    TimeBucket union = null;
                    BasicDBList rules = null;
                    BasicDBList now_act_rules = null;
                    BasicDBObject if_postage = null;
                    BasicDBObject now_act_if_postage = null;
                    // store_flag "0" is expressed as store_id $ne null so one query covers both
                    // cases; "1" restricts to the listed stores.
                    db_cursor = sp_collection.find(new BasicDBObject("promotion_activity_ids",
                            new BasicDBObject("$ne", null)).append("corp_code", corp_code)
                            .append("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(","))))
                            .append("store_id", "0".equals(store_flag) ? new BasicDBObject("$ne", null) : new BasicDBObject("$in", Arrays.asList(store_ids_str.split(","))))
                    );
                    // Unlike the all-products branch, activity ids are not de-duplicated here, so
                    // an activity shared by several store products is loaded once per product.
                    while (db_cursor.hasNext()) {
                        db_object = db_cursor.next();
                        store_pro_act_ids = (List) db_object.get("promotion_activity_ids");
                        for (String s : store_pro_act_ids) {
                            if (s.equals(activityObj.get("_id").toString())) {
                                continue;
                            }
                            activity_find_status = "0,1,2";
                            find_activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", s)
                                    .append("status", new BasicDBObject("$in", Arrays.asList(activity_find_status.split(",")))));
                            if (null == find_activityObj) continue;
                            act_begin_time = (String) find_activityObj.get("begin_time");
                            act_end_time = (String) find_activityObj.get("end_time");
                            timeBucketAll = new TimeBucket[]{new TimeBucket(beginTime, endTime), new TimeBucket(act_begin_time, act_end_time)};
                            union = TimeBucket.union(timeBucketAll);
                            if (null != union) {
                                // 判断活动中包含免邮活动 一个一个判 获取日期中共同存在的日期段
                                rules = (BasicDBList) find_activityObj.get("rules");
                                now_act_rules = (BasicDBList) activityObj.get("rules");
                                if (ObjectUtil.isNotEmpty(rules)) {
                                    if_postage = (BasicDBObject) rules.get(0);
                                    now_act_if_postage = (BasicDBObject) now_act_rules.get(0);
                                    if (!"postage".equals(if_postage.getString("rule_name")) && !"postage".equals(now_act_if_postage.getString("rule_name"))) {
                                        // The cursor is closed before each throw in this loop; on
                                        // normal completion the loop drains it.
                                        db_cursor.close();
                                        throw new ServiceException("该时间段" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(union.getStart()) + "-" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.valueOf(union.getEndTime())) + "商品参加其他活动！");
                                    }
                                } else {
                                    db_cursor.close();
                                    throw new ServiceException("未获取到活动规则信息");
                                }
                            }
                        }
                    }
                }

                // 2.查询是否参与秒杀活动
                if ("C10021".equals(corp_code)) {
                    count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject()
                            .append("status", new BasicDBObject("$ne", ActivityStatus.END))
                            .append("is_active", "Y")
                            .append("product_id", new BasicDBObject("$ne", null))
                            .append("corp_code", corp_code)
                    ).count();
                    if (count > 0) {
                        throw new ServiceException("已有商品参加其他活动！");
                    }
                }
            }
        }
        // 秒杀活动编辑
        else if ("SA".equals(activityType)) {
            // 2.查询是否有参与运营活动
            count = mongoTemplate.getCollection("def_product").find(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne", null)).append("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(",")))))
                    .count();
            if (count > 0) {
                throw new ServiceException("已有商品参加其他活动！");
            }

            // 3.查询参加秒杀活动商品是否有其他的秒杀活动
            BasicDBList basicDBList = new BasicDBList();
            basicDBList.add(new BasicDBObject("status", new BasicDBObject("$ne", ActivityStatus.END)));
            basicDBList.add(new BasicDBObject("is_active", "Y"));
            basicDBList.add(new BasicDBObject("_id", new BasicDBObject("$ne", actiityId)));
            basicDBList.add(new BasicDBObject("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(",")))));
            count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject("$and", basicDBList)).count();
            if (count > 0) {
                throw new ServiceException("已有商品参加其他活动！");
            }
        }

        // 折扣活动编辑
        else if ("DIS".equals(activityType)) {
            // 1.判断商品是否参加运营活动
            count = mongoTemplate.getCollection("def_product").find(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne", null)).append("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(","))))).count();
            if (count > 0) {
                throw new ServiceException("已有商品参加其他活动！");
            }
            String[] pids = productIds.split(",");
            for (int i = 0; i < pids.length; i++) {
                // 2.是否参与其他折扣活动
                BasicDBList basicDBList = new BasicDBList();
                basicDBList.add(new BasicDBObject("status", new BasicDBObject("$ne", ActivityStatus.END)));
                basicDBList.add(new BasicDBObject("is_active", "Y"));
                basicDBList.add(new BasicDBObject("_id", new BasicDBObject("$ne", actiityId)));
                basicDBList.add(new BasicDBObject("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(",")))));
                count = mongoTemplate.getCollection("def_discount_activity").find(new BasicDBObject("$and", basicDBList)).count();
                if (count > 0) {
                    throw new ServiceException("已有商品参加其他活动！");
                }
            }
        }
    }


    /**
     *查询活动列表
     */
    public DataResponse baseListActivitys(DataRequest dataRequest, MongoTemplate mongoTemplate, String activityTable,
            String userTable) {
        // Pages through one activity collection for a list screen. The conditions are is_active
        // "Y", the corp when given and the filters from handleActivityFilter, combined with $and,
        // and results come newest first by created_date. Each row is then given creator and
        // modifier names looked up by ObjectId in userTable.
        JSONObject json = dataRequest.getData();

        Integer page_num = json.getInteger("page_num");
        Integer page_size = json.getInteger("page_size");
        json.getString("corp_code");
        json.getString("user_id");

        // page_num and page_size are required; the skip amount comes from StringTool.calculatePage
        // and page_size is the limit.
        if (page_num == null || page_size == null) {
            throw new ServiceException("起始页或每页数不能为空！");
        }

        JSONArray jsonArray = json.getJSONArray("filter");
        BasicDBList basicDBList = new BasicDBList();
        basicDBList.add(new BasicDBObject("is_active", "Y"));
        if (org.apache.commons.lang.StringUtils.isNotBlank(json.getString("corp_code"))) {
            basicDBList.add(new BasicDBObject("corp_code", json.getString("corp_code")));
        }

        basicDBList = handleActivityFilter(jsonArray, basicDBList);

        BasicDBObject queryActivity = new BasicDBObject();
        // The list always holds at least the is_active condition, so $and is always set.
        if (basicDBList.size() > 0) {
            queryActivity.put("$and", basicDBList);
        }

        // The count uses the same query without paging, so "count" in the result is the total
        // number of matches, not the page size.
        long countActivity = mongoTemplate.getCollection(activityTable).count(queryActivity);
        DBCursor activityDBCursor = mongoTemplate.getCollection(activityTable).find(queryActivity)
                .sort(new BasicDBObject("created_date", -1)).skip(StringTool.calculatePage(page_num, page_size))
                .limit(page_size);

        List<Map> resList = handleDbCursor(activityDBCursor);
        for (int k = 0; k < resList.size(); k++) {
            Map map_act = resList.get(k);
            if (kr.soltadex.common.util.StringUtils.isNotNull(map_act.get("creater_id"))) {
                // creater_id must be a 24-hex ObjectId string, since the ObjectId constructor
                // rejects anything else with an exception; a user that is not found leaves
                // creater_name unset.
                DBObject queryCreateUser = new BasicDBObject("_id", new ObjectId(map_act.get("creater_id").toString()));
                DBObject createUserDbObject = mongoTemplate.getCollection(userTable).findOne(queryCreateUser);
                if (createUserDbObject != null) {
                    map_act.put("creater_name", createUserDbObject.get("user_name"));
                }
            }
            if (kr.soltadex.common.util.StringUtils.isNotNull(map_act.get("modifier_id"))) {
                DBObject queryModifyUser = new BasicDBObject("_id", new ObjectId(map_act.get("modifier_id").toString()));
                DBObject modifyUserDbObject = mongoTemplate.getCollection(userTable).findOne(queryModifyUser);
                if (modifyUserDbObject != null) {
                    map_act.put("modifier_name", modifyUserDbObject.get("user_name"));
                }
            }
        }
        JSONObject result = new JSONObject();
        result.put("activityInfo", resList);
        result.put("count", countActivity);

        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("查询成功!").setData(result);
    }

    /**
     * 暂停活动
     */
    public DataResponse basePauseActivity(DataRequest dataRequest, MongoTemplate mongoTemplate, String activityTable) {
        // Moves an executing activity (status "1") to paused ("2") and stamps modified_date; a
        // missing activity or any other status throws. The update neither upserts nor touches more
        // than one document.
        JSONObject json = dataRequest.getData();
        String activityId = json.getString("id");

        DBObject queryActivityObject = new BasicDBObject("_id", activityId);
        DBObject dbObject = mongoTemplate.getCollection(activityTable).findOne(queryActivityObject);

        if (dbObject == null) {
            throw new ServiceException("该活动不存在！");
        }
        // The status is compared with the string code, so a document whose status is stored as a
        // number never counts as executing.
        if (!ActivityStatus.EXECUTING.equals(dbObject.get("status"))) {
            throw new ServiceException("该活动未在进行中,不能暂停！");
        }
        // modified_date is stored as "yyyy-MM-dd HH:mm:ss" text in the server's default time zone,
        // the same format the other status changes write.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String modifiedDate = simpleDateFormat.format(new Date());
        DBObject updateObject = new BasicDBObject();
        updateObject
                .put("$set", new BasicDBObject("status", ActivityStatus.PAUSE).append("modified_date", modifiedDate));
        mongoTemplate.getCollection(activityTable).update(new BasicDBObject("_id", activityId), updateObject,
                false, false);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("执行成功!");
    }

    /**
     * 恢复活动
     */
    public DataResponse baseRecoveryActivity(DataRequest dataRequest, MongoTemplate mongoTemplate,
            String activityTable) {
        // Sets status back to executing ("1") unless the activity is missing, ended ("3") or not
        // started ("0"). A paused activity resumes; an already executing one passes too and only
        // its modified_date changes.
        JSONObject json = dataRequest.getData();
        String activityId = json.getString("id");

        DBObject queryActivityObject = new BasicDBObject("_id", activityId);
        DBObject dbObject = mongoTemplate.getCollection(activityTable).findOne(queryActivityObject);

        if (dbObject == null) {
            throw new ServiceException("该活动不存在！");
        }
        if (ActivityStatus.END.equals(dbObject.get("status"))) {
            throw new ServiceException("该活动已结束！");
        }
        if (ActivityStatus.UNEXECUTED.equals(dbObject.get("status"))) {
            throw new ServiceException("该活动未开始！");
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String modifiedDate = simpleDateFormat.format(new Date());
        BasicDBObject updateObject = new BasicDBObject();
        updateObject
                .put("$set", new BasicDBObject("status", ActivityStatus.EXECUTING).append("modified_date", modifiedDate));
        mongoTemplate.getCollection(activityTable).update(new BasicDBObject("_id", activityId), updateObject,
                false, false);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("执行成功!");
    }

    /**
     * 提前结束活动
     */
    public DBObject baseEndActivity(DataRequest dataRequest, Scheduler scheduler, MongoTemplate mongoTemplate,
            String activityTable) {
        // Ends an activity early: the START and END Quartz jobs are deleted first so neither fires
        // after this call, then status becomes END ("3"). The returned object is the document read
        // before the update, so its status field still shows the old value.
        JSONObject json = dataRequest.getData();
        String activityId = json.getString("id");

        DBObject queryObject = new BasicDBObject("_id", activityId);

        DBObject dbObject = mongoTemplate.getCollection(activityTable).findOne(queryObject);
        if (dbObject == null) {
            throw new ServiceException("该活动不存在！");
        }
        if (ActivityStatus.END.equals(dbObject.get("status"))) {
            throw new ServiceException("该活动已结束！");
        }
        //删除自动开始结束任务
        ScheduleUtils.deleteScheduleJob(scheduler, "START" + activityId, activityId);
        ScheduleUtils.deleteScheduleJob(scheduler, "END" + activityId, activityId);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String modifiedDate = simpleDateFormat.format(new Date());
        BasicDBObject updateObject = new BasicDBObject();
        updateObject
                .put("$set", new BasicDBObject("status", ActivityStatus.END).append("modified_date", modifiedDate));
        mongoTemplate.getCollection(activityTable).update(new BasicDBObject("_id", activityId), updateObject,
                false, false);
        return dbObject;
    }


    /**
     * 判断活动的状态，进行中或已结束时抛出异常
     */
    public void judgeActivityStatus(String status) {
        // Throws for ended ("3") and executing ("1"); paused ("2") and every other code, including
        // unexecuted ("0"), pass. A null status makes the string switch throw
        // NullPointerException.
        switch (status) {
        case "3":
            throw new ServiceException("该活动已结束！");
        case "2":
            break;
        case "1":
            throw new ServiceException("该活动正在执行中!");
        default:
            break;
        }

    }

    /**
     * 处理活动中筛选条件
     */
    public BasicDBList handleActivityFilter(JSONArray jsonArray, BasicDBList basicDBList) {
        // Turns the screen's filter array into query conditions appended to basicDBList, which is
        // returned as the same list. Each entry has screen_key and screen_value; entries with a
        // blank value add nothing.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.size(); i++) {
                BasicDBObject basicDBObject = new BasicDBObject();
                JSONObject object = jsonArray.getJSONObject(i);
                String screenKey = object.getString("screen_key");
                String screenValue = object.getString("screen_value");
                if (org.apache.commons.lang.StringUtils.isNotBlank(screenValue)) {
                    if ("created_date".equals(screenKey)) {
                        // created_date expects JSON of the form {"start": a, "end": b}; the bounds
                        // are compared as strings, so they must use the stored created_date
                        // format. When both bounds are blank the filter is dropped.
                        JSONObject timeJson = JSONObject.parseObject(screenValue);
                        String begin = timeJson.getString("start");
                        String end = timeJson.getString("end");
                        BasicDBObject timeObject = new BasicDBObject();
                        if (org.apache.commons.lang.StringUtils.isNotBlank(begin)) {
                            timeObject.put("$gte", begin);
                        }
                        if (org.apache.commons.lang.StringUtils.isNotBlank(end)) {
                            timeObject.put("$lte", end);
                        }
                        if (timeObject.isEmpty()) {
                            continue;
                        }
                        basicDBObject.put("created_date", timeObject);
                    } else if ("name".equals(screenKey)) {
                        // Name search is a case-insensitive substring match; Pattern.quote makes
                        // characters such as "." or "(" literal, so "a.b" matches only names
                        // containing exactly "a.b".
                        Pattern pattern = Pattern.compile("^.*" + Pattern.quote(screenValue) + ".*$", Pattern.CASE_INSENSITIVE);
                        basicDBObject.put(screenKey, pattern);
                    } else if ("is_active".equals(screenKey) || "status".equals(screenKey)) {
                        basicDBObject.put(screenKey, screenValue);
                    } else if ("id".equals(screenKey)) {
                        //前端展示用的是id 实际是数据库的_id
                        Pattern pattern = Pattern.compile("^.*" + Pattern.quote(screenValue) + ".*$", Pattern.CASE_INSENSITIVE);
                        // The screen shows "id" but the stored field is _id; the same substring
                        // regex finds every activity whose string _id contains the text.
                        basicDBObject.put("_id", pattern);
                    }
                    // A non-blank entry whose key is not handled above still appends an empty
                    // document, which matches every record.
                    basicDBList.add(basicDBObject);
                }
            }
        }
        return basicDBList;
    }


    /**
     * 处理产品筛选条件
     */
    public BasicDBList handleProductFilter(JSONArray jsonArray, BasicDBList basicDBList) {
        // Same pattern as handleActivityFilter for product list screens; each recognised key
        // becomes one condition appended to basicDBList.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.size(); i++) {
                BasicDBObject basicDBObject = new BasicDBObject();
                JSONObject object = jsonArray.getJSONObject(i);
                String screenKey = object.getString("screen_key");
                String screenValue = object.getString("screen_value");
                if (org.apache.commons.lang.StringUtils.isNotBlank(screenValue)) {
                    if ("product_no".equals(screenKey)) {//自由组合查询（空格分隔）
                        log.info("-------空格多个查找------");
                        // Several product numbers separated by spaces become an exact $in, e.g.
                        // "A1 B2" matches product_no A1 or B2; a single value is a case-sensitive
                        // literal substring match through $regex.
                        if (screenValue.contains(" ")) {
                            basicDBObject.put(screenKey, new BasicDBObject("$in", Arrays.asList(screenValue.split(" "))));
                        } else {
                            basicDBObject.put(screenKey, new BasicDBObject("$regex", Pattern.quote(screenValue)));
                        }
                    } else if ("product_name".equals(screenKey)) {
                        Pattern pattern = Pattern.compile("^.*" + Pattern.quote(screenValue) + ".*$", Pattern.CASE_INSENSITIVE);
                        basicDBObject.put(screenKey, pattern);
                    } else if ("product_type".equals(screenKey) || "is_active".equals(screenKey)) {
                        basicDBObject.put(screenKey, screenValue);
                    } else if ("on_sale".equals(screenKey)) {
                        // on_sale is matched as a number, so the value goes through
                        // Integer.valueOf; a non-numeric value throws NumberFormatException.
                        basicDBObject.put(screenKey, Integer.valueOf(screenValue));
                    } else if ("original_price".equals(screenKey) || "product_price".equals(screenKey)) {
                        // Price filters take {"start": x, "end": y}; either bound may be omitted,
                        // and a range with neither bound is dropped.
                        JSONObject priceJson = JSONObject.parseObject(screenValue);
                        Double start = priceJson.getDouble("start");
                        Double end = priceJson.getDouble("end");
                        BasicDBObject priceRange = new BasicDBObject();
                        if (start != null) {
                            priceRange.put("$gte", start);
                        }
                        if (end != null) {
                            priceRange.put("$lte", end);
                        }
                        if (priceRange.isEmpty()) {
                            continue;
                        }
                        basicDBObject.put(screenKey, priceRange);
                    } else if ("product_label".equals(screenKey)) {

                        JSONObject labelJson = JSONObject.parseObject(screenValue);
                        // Only one label is applied: is_new wins when present, is_hot is used only
                        // when is_new is blank, and with neither the filter is dropped.
                        String isNew = labelJson.getString("is_new");
                        String isHot = labelJson.getString("is_hot");
                        if (org.apache.commons.lang.StringUtils.isNotBlank(isNew)) {
                            basicDBObject.put("product_label.is_new", isNew);
                        } else if (org.apache.commons.lang.StringUtils.isNotBlank(isHot)) {
                            basicDBObject.put("product_label.is_hot", isHot);
                        } else {
                            continue;
                        }
                    } else if ("category_id".equals(screenKey)) {
                        BasicDBList basicDBListTemp = new BasicDBList();
                        if (org.apache.commons.lang.StringUtils.isNotEmpty(screenValue)) {
                            // category_id holds a JSON array of ids that becomes $in; an empty
                            // array still appends an empty condition.
                            JSONArray categoryArray = JSONArray.parseArray(screenValue);
                            for (int j = 0; j < categoryArray.size(); j++) {
                                basicDBListTemp.add(categoryArray.get(j));
                            }
                        }

                        if (!CollectionUtils.isEmpty(basicDBListTemp)) {
                            basicDBObject.put("category_id", new BasicDBObject("$in", basicDBListTemp));
                        }

                    } else if ("year".equals(screenKey) || "season".equals(screenKey) || "wave_band".equals(screenKey)
                            || "series".equals(screenKey)) {
                        // year, season, wave_band and series all search the same attribute array:
                        // any attribute whose value contains the text matches, whichever of the
                        // four keys was chosen.
                        Pattern pattern = Pattern.compile("^.*" + Pattern.quote(screenValue) + ".*$", Pattern.CASE_INSENSITIVE);
                        basicDBObject
                                .put("attribute", new BasicDBObject("$elemMatch", new BasicDBObject("value", pattern)));
                    }
                    basicDBList.add(basicDBObject);
                }
            }
        }
        return basicDBList;
    }


    /**
     * 获取sku最后的库存
     */
    public String getSkuLastStock(MongoTemplate mongoTemplate, String sku_id, String product_id) {
        // Sums stock_num over active def_product_stock entries of the product, narrowed to one sku
        // when sku_id is given, and returns the total as a string, "0" when nothing matches. Only
        // three kinds of entry count: paid online orders, unpaid online orders still inside the
        // overdue window, and manualSet entries.
        DBCollection collection = mongoTemplate.getCollection("def_product_stock");
        BasicDBObject matchs = new BasicDBObject();
        matchs.put("product_id", product_id);
        matchs.put("is_active", "Y");
        if (kr.soltadex.common.util.StringUtils.isNotNull(sku_id)) {
            matchs.put("sku_id", sku_id);
        }
        BasicDBObject groupFields = new BasicDBObject();
        // Grouping on the constant 1 puts every matched entry into a single group, so at most one
        // result comes back.
        groupFields.put("_id", 1);
        groupFields.put("count", new BasicDBObject("$sum", "$stock_num"));
        BasicDBObject group = new BasicDBObject("$group", groupFields);
        AggregationOutput aggregate;
        String last_num = "0";
        //根据支付状态和订单类型统计
        DBCollection collection_order_param = mongoTemplate.getCollection("def_order_param");
        // The overdue window comes from order_overdue_time on the first def_order_param document,
        // defaulting to 12; it is passed negated to TimeUtils.getBeforeTime to get the
        // created_date cut-off.
        DBObject order_param = collection_order_param.findOne();
        int over_time = 12;//未付款订单的过期时间，默认12
        // order_overdue_time is parsed from its string form with Integer.parseInt, so it must be
        // stored as a whole number.
        if (null != order_param && order_param.containsField("order_overdue_time")) {
            over_time = Integer.parseInt(order_param.get("order_overdue_time").toString());
        }
        BasicDBList basicDBList = new BasicDBList();
        BasicDBObject filter_1 = new BasicDBObject();
        filter_1.put("pay_status", "1");
        filter_1.put("trade_type", "online");
        filter_1.put("type", "order");
        basicDBList.add(filter_1);
        BasicDBObject filter_2 = new BasicDBObject();
        filter_2.put("created_date", new BasicDBObject("$gte", TimeUtils.getBeforeTime(-over_time)));//未付款订单只统计未过期的
        filter_2.put("pay_status", "0");
        filter_2.put("trade_type", "online");
        filter_2.put("type", "order");
        basicDBList.add(filter_2);
        BasicDBObject filter_3 = new BasicDBObject();
        filter_3.put("type", "manualSet");
        basicDBList.add(filter_3);
        matchs.put("$or", basicDBList);

        aggregate = collection.aggregate(new BasicDBObject("$match", matchs), group);
        if (null != aggregate) {
            // With a single group the loop assigns last_num at most once.
            for (DBObject aggregateOut : aggregate.results()) {
                BasicDBObject temp = (BasicDBObject) aggregateOut;
                last_num = temp.get("count").toString();
            }
        }
        return last_num;
    }


    /**
     * 查询多个分类的名字
     */
    public String queryCategoryNameS(MongoTemplate mongoTemplate, JSONArray categoryIds) {
        // Joins the display names of several categories with ";", e.g. ids for "Shirts" under
        // "Clothes" and for "Shoes" give "Clothes>Shirts;Shoes". A null array gives "".
        String categoryNames = "";
        if (categoryIds == null) {
            return categoryNames;
        }
        for (int j = 0; j < categoryIds.size(); j++) {
            if (j == categoryIds.size() - 1) {
                categoryNames = categoryNames + queryCategoryName(mongoTemplate, categoryIds.getString(j));
            } else {
                categoryNames = categoryNames + queryCategoryName(mongoTemplate, categoryIds.getString(j)) + ";";
            }
        }
        return categoryNames;
    }

    /**
     * 查询分类的名字（带上级分类名）
     */
    public String queryCategoryName(MongoTemplate mongoTemplate, String category_id) {
        // Returns "Parent>Child" for a category whose parent is found, the name alone otherwise,
        // and "" for a blank id or a category that is not found. Only one parent level is read;
        // category_id and parent_id must be valid ObjectId hex strings.
        if (kr.soltadex.common.util.StringUtils.isNull(category_id)) {
            return "";
        }
        DBCollection def_product_category = mongoTemplate.getCollection("def_product_category");
        BasicDBObject query_category = new BasicDBObject("_id", new ObjectId(category_id));
        DBObject category_object = def_product_category.findOne(query_category);
        String currentCategoryName = "";
        String parentCategoryName = "";
        if (category_object != null) {
            Map<String, Object> category_map = category_object.toMap();
            String parent_id = category_map.get("parent_id") == null ? "" : category_map.get("parent_id").toString();
            // A category without a name shows the fallback "未知分类"; the parent's fallback carries
            // the ">" separator as well.
            currentCategoryName =
                    category_map.get("name") == null ? "未知分类" : category_map.get("name").toString();

            if (kr.soltadex.common.util.StringUtils.isNotNull(parent_id)) {
                BasicDBObject parent_query_category = new BasicDBObject("_id", new ObjectId(parent_id));
                DBObject parentCategoryObject = def_product_category.findOne(parent_query_category);
                if (parentCategoryObject != null) {

                    Map parent_category_map = parentCategoryObject.toMap();
                    parentCategoryName =
                            parent_category_map.get("name") == null ? "未知分类>" :
                                    parent_category_map.get("name").toString() + ">";
                    currentCategoryName = parentCategoryName + currentCategoryName;
                }
            }
        }
        return currentCategoryName;
    }

    /**
     * 获取商品参与的其他进行中包邮活动的规则
     */
    public JSONArray getActivityInfo(JSONArray products, String storeId, String activityId, String corpCode) {
        // Finds the postage rules of other running promotions that an order line's store product
        // takes part in, so callers can add free shipping from another activity to the rules being
        // applied. The method returns from inside the loop, so only the first line whose store
        // product has a non-empty promotion_activity_ids list decides the result; earlier lines
        // without such a list are skipped.
        try {
            for (int m = 0; m < products.size(); m++) {
                JSONObject temp_product = products.getJSONObject(m);
                String productId = temp_product.getString("product_id");
                StoreProduct storeProduct = mongoTemplate.findOne(
                        new Query(Criteria.where("product_id").is(productId).and("store_id").is(storeId)
                                .and("corp_code").is(corpCode)), StoreProduct.class);

                // A store product that is not found, or has no activity ids, moves on to the next
                // line.
                JSONArray promotion_activity_ids = storeProduct == null ? null : storeProduct.getPromotion_activity_ids();// 活动数组
                if (CollectionUtils.isEmpty(promotion_activity_ids)) {
                    continue;
                }

                JSONArray activities = new JSONArray();

                JSONObject activity_info = null;
                JSONArray array = new JSONArray();
                for (int i = 0; i < promotion_activity_ids.size(); i++) {
                    String id = promotion_activity_ids.getString(i);
                    // Each id is loaded through promotionActivityService; only a SUCCESS response
                    // whose activity status is "1" contributes.
                    DataResponse response = this.getActivity(id, storeId, corpCode);
                    if (("SUCCESS".equals(response.getStatus().toString()))) {
                        activity_info = response.getData().getJSONObject("activityInfo");
                        if ("1".equals(activity_info.getString("status"))) {
                            JSONArray temp = activity_info.getJSONArray("rules");
                            // The first rule is copied with the activity's begin_time, end_time,
                            // name and id so a caller can tell where it came from; rules of the
                            // current activityId are left out, as are non-postage rules.
                            JSONObject tmp = temp.getJSONObject(0);
                            tmp.put("begin_time", activity_info.getString("begin_time"));
                            tmp.put("end_time", activity_info.getString("end_time"));
                            tmp.put("name", activity_info.getString("name"));
                            tmp.put("id", activity_info.getString("id"));
                            String rule_name = tmp.getString("rule_name");
                            if (("postage".equals(rule_name)) && (!id.equals(activityId))) {
                                array.add(tmp);
                                activities.add(activity_info);
                            }
                        }
                    }
                }
                // Returns the collected postage rules, which is at least one whenever activities
                // is non-empty, or null when none qualified.
                if (!CollectionUtils.isEmpty(activities)) {
                    JSONObject obj = activities.getJSONObject(0);
                    obj.put("rules", array);
                    return obj.getJSONArray("rules");
                } else {
                    return null;
                }
            }
            return null;
        } catch (Exception e) {
            // Any failure, such as a missing field in a response, is logged and turned into null,
            // which callers treat the same as no extra rules.
            log.info("获取活动信息失败, e:{}", e);
            return null;
        }
    }

    /*
     * 营销活动服务层
     */




    private DataResponse getActivity(String activityId, String storeId, String corpCode) {
    	// Wraps the id, store and corp into a DataRequest for promotionActivityService.getActivity
    	// and logs the response; nothing else is done with it.
    	DataRequest dataRequest1 = new DataRequest();
		JSONObject object = new JSONObject();
		object.put("id", activityId);
		object.put("store_id", storeId);
		object.put("corp_code", corpCode);
		dataRequest1.setData(object);
    	DataResponse response = promotionActivityService.getActivity(dataRequest1);
    	log.info("---查询活动信息--" + response);
    	return  response;
    }
    
    /**
     * 计算商品优惠信息 v2 优化计算
     */
    public DataResponse calculateProductsV2(AliCDNUrlAuth aliCDNUrlAuth ,MongoTemplate mongoTemplate,DataRequest dataRequest){
		// Prices a cart grouped by joined activity. Lines get catalogue data and activity codes
		// from handleProductInfoArrayV2 and a member-grade discount where the product allows it;
		// each activity group then goes through handlePromotionActivityCalculateV2 (PA) or
		// handleSeckillActivityCalculate (SA). Groups are reconciled through
		// handleActivityProductAmountByrules and split per line by handleGroupListV2. The response
		// carries amounts, the reduced freight, the activities that applied and the rule details.
		JSONObject data = dataRequest.getData();
		JSONArray productArray = data.getJSONArray("productInfo");
		String vip_id =  data.getString("vip_id");
		String store_id =  data.getString("store_id");
		String range =  data.getString("range");
		String share_open_id =  data.getString("share_open_id");
		String open_id =  data.getString("open_id");
		String corp_code =  data.getString("corp_code");

		//根据会员等级部分商品不参与会员折扣计算
		double vipDisCount = 1.0; //默认折扣
		// The grade discount is stored on a ten scale, so 9.5 becomes a factor of 0.95; without a
		// vip, a grade or a discount the factor stays 1.0.
		Vip vip = mongoTemplate.findOne(new Query().addCriteria(new Criteria("vip_id").is(vip_id)), Vip.class);
		if(vip!=null){
			String vip_grade_Id = vip.getVip_grade_id();
			if(StringUtils.isNotBlank(vip_grade_Id)){
				VipGrade vipGrade =  mongoTemplate.findOne(new Query().addCriteria(new Criteria("_id").is(new ObjectId(vip_grade_Id))),VipGrade.class);
				if(vipGrade!=null){
					Double discount =  vipGrade.getDiscount();
					if(kr.soltadex.common.util.StringUtils.isNotNull(discount)){
						vipDisCount = discount / 10;
					}
				}
			}
		}

		handleProductInfoArrayV2(mongoTemplate,productArray,share_open_id,open_id,store_id,corp_code);

		//产品部分参与优惠计算，维护金额
		Double vip_discount_amount = 0.0d;
		for(int i = 0 ; i < productArray.size() ; i++){
			JSONObject jsonObject = productArray.getJSONObject(i);
			log.info("###计算会员折扣###productArray.promotion_activity_ids = " + jsonObject.get("promotion_activity_ids"));
			JSONObject skuInfo = jsonObject.getJSONObject("skuInfo");
			// getDoubleValue yields 0 when skuInfo has no price, so such a line adds nothing to
			// the totals.
			double price = skuInfo.getDoubleValue("price");
			String productNum = jsonObject.getString("num");
			Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(jsonObject.getString("product_id"))), Product.class);
			String is_support_vip_discount = "";
			if(product != null){
				is_support_vip_discount = product.getIs_support_vip_discount();
			}
			// Only products flagged is_support_vip_discount "Y" get the factor. Example: price
			// 100, factor 0.9, num 2 stores price 90 and adds (100 − 90) × 2 = 20 to
			// vip_discount_amount.
			if("Y".equals(is_support_vip_discount)){
				skuInfo.put("price", price * vipDisCount);
				vip_discount_amount = vip_discount_amount + (price - (price * vipDisCount)) * Double.parseDouble(productNum);
			}else{
				skuInfo.put("price", price);
			}
			// skuInfo is written back as JSON text; later reads through getJSONObject parse it
			// again, so the group sums see the discounted price.
			jsonObject.put("skuInfo", JSON.toJSONString(skuInfo));
		}
		//订单运费
		Double mailingPriceAmount = 0.00;
		//优惠订单邮费
		Double mailingDiscountPriceAmount = 0.00;
		Double mailingDiscountPriceAmountV2 = 0.00;
		//订单折扣金额
		Double discountAmount = 0.00;
		//订单金额
		Double amount = 0.00;
		Double disCountAmountV2 = 0.00;
		//订单商品总数量
		Double count = 0.00;
		//参与活动集合
		HashSet<String> effectiveActivityList = new HashSet<>();
		List<Map<String, Object>> activityRuleList = new ArrayList<>();
		JSONArray groupList = new JSONArray();
		//按商品参与计算的活动分类
		Map<String, List<JSONObject>> productsGroup = ListUtil.listGroupByCodes(productArray, "join_activity_codes");
		// Lines are grouped by their join_activity_codes, and each key is processed once; every
		// key's snapshot ends up in count_act_pro_list.
		Set<String> activitySet = productsGroup.keySet();
		//按活动ID汇总商品
		Map<String, Object> count_act_pro_list = new HashMap<>();
		//计算使用规则---所有
		JSONArray  count_act_rules_list = new JSONArray();

		//每个活动依次处理
			for(String activityId : activitySet){
				List<Map> ruleList = new ArrayList<>();
				//每个分组商品维护一份邮费信息
				Double groupMailingPrice = 0.00;
				//每个分组商品维护一份优惠邮费信息
				Double groupDisCountMailingPrice = 0.00;
				//每个分组商品维护一份订单金额信息
				Double groupAmount = 0.00;
				//每个分组商品维护一份折扣金额信息
				Double groupDiscountAmount = 0.00;
				//数量
				Double groupCount = 0.00;
				List<JSONObject> productGroup= productsGroup.get(activityId);
				//是否进行了包邮或者优惠运费计算
				String if_youhui = "N";
				String if_baoyou = "N";
				// Within a group amounts start undiscounted (groupDiscountAmount equals
				// groupAmount), mailing prices add once per line regardless of num, and
				// mailingDiscountPriceAmountV2 keeps the highest single line mailing price seen
				// across all groups.
				for(int i = 0 ; i < productGroup.size(); i++){
					JSONObject jsonObject = productGroup.get(i);
					String productNum = jsonObject.getString("num");
					Double productPrice = jsonObject.getJSONObject("skuInfo").getDouble("price");
					Double mailingPrice = jsonObject.getJSONObject("productInfo").getDouble("mailing_price");

					// groupMoney is price × num, e.g. 90 × 2 = 180; num must parse as a number.
					Double groupMoney = productPrice * Double.parseDouble(productNum);
					groupAmount = groupAmount + groupMoney;
					groupDiscountAmount = groupDiscountAmount + groupMoney;
					groupCount = groupCount + Double.parseDouble(productNum);
					groupMailingPrice = groupMailingPrice +  mailingPrice;
					groupDisCountMailingPrice = groupDisCountMailingPrice +  mailingPrice;
					if(mailingPrice >= mailingDiscountPriceAmountV2 ){
						mailingDiscountPriceAmountV2 = mailingPrice;
					}
				}

				JSONArray now_rules = new JSONArray();
				//活动ID不为空时
				if(StringUtils.isNotBlank(activityId)){
					//计算商品优惠金额
					DBObject activityObj = null;
					//优惠（包邮）活动
					if(activityId.startsWith("PA")){
						//获取优惠活动
						activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", activityId).append("status",ActivityStatus.EXECUTING));
						// Only an executing promotion is priced; a missing or paused one leaves
						// the group at full price.
						if(activityObj != null){
							String type = activityObj.get("type").toString();
							JSONArray rules = JSONObject.parseArray(activityObj.get("rules").toString());
							now_rules = JSONObject.parseArray(activityObj.get("rules").toString());
							// The first postage rule of another running promotion of the line's
							// store product is appended, so free shipping from that activity can
							// apply to this group; the corp passed here is fixed to C10022.
							JSONArray get_rules = getActivityInfo(productArray,store_id,activityId,"C10022");
							if(get_rules!=null && get_rules.size()>0 ){
								rules.add(get_rules.get(0));
							}

							//统计所有活动规则
							for(int i = 0 ; i < rules.size() ; i++){
								// Every rule used is also kept in count_act_rules_list, which is
								// attached to each group snapshot below.
								count_act_rules_list.add(rules.get(i));
							}

							log.info("#####商品计算优惠使用规则######" + " rules ："+ rules.toJSONString() );
							// The pre-call values are kept to compare with the results; the call
							// passes null for the counter map, so no per-activity counts are kept
							// in this flow, while ruleList and effectiveActivityList are filled in
							// place.
							Double groupDiscountAmount_temp =  groupDiscountAmount;
							Double groupDisCountMailingPrice_temp =  groupDisCountMailingPrice;

							//计算规则
							Map<String, Double> disCountMap = handlePromotionActivityCalculateV2(null,aliCDNUrlAuth,mongoTemplate,rules,groupAmount,groupDiscountAmount,groupMailingPrice,groupDisCountMailingPrice,groupCount,effectiveActivityList,activityId,type,ruleList,range);
							groupDiscountAmount = disCountMap.get("groupDiscountAmount");
							groupDisCountMailingPrice = disCountMap.get("groupDisCountMailingPrice");

							log.info("###@@@###优惠活动计算###@@@### groupDiscountAmount_temp = " + groupDiscountAmount_temp );
							log.info("###@@@###优惠活动计算###@@@### groupDiscountAmount = " + groupDiscountAmount );
							if(groupDiscountAmount_temp.compareTo(groupDiscountAmount) != 0){
								if_youhui = "Y";
							}
							log.info("###@@@###包邮活动计算###@@@### groupDisCountMailingPrice_temp = " + groupDisCountMailingPrice_temp );
							log.info("###@@@###包邮活动计算###@@@### groupDisCountMailingPrice = " + groupDisCountMailingPrice );
							if(groupDisCountMailingPrice_temp.compareTo(groupDisCountMailingPrice) != 0){
								if_baoyou = "Y";
							}

						}
					}//秒杀活动
					else if(activityId.startsWith("SA")){
						// A seckill group is priced as num × seckill_price per line and always
						// counts as an applied activity.
						groupDiscountAmount = handleSeckillActivityCalculate(mongoTemplate,productsGroup,activityId);
						effectiveActivityList.add(activityId);
					}
					if(ruleList.size() > 0){
						HashMap ruleMap = new HashMap(16);
						ruleMap.put("activity_info", activityObj);
						ruleMap.put("ruleInfo", ruleList);
						activityRuleList.add(ruleMap);
					}
				}
				//处理所有活动
				JSONObject now_product_ap = new JSONObject();
				now_product_ap.put("groupDiscountAmount" , groupDiscountAmount);
				now_product_ap.put("groupAmount" , groupAmount);
				now_product_ap.put("productInfo" , productGroup);
				now_product_ap.put("groupMailingPrice" , groupMailingPrice);
				now_product_ap.put("groupDisCountMailingPrice" , groupDisCountMailingPrice);
				now_product_ap.put("groupList" , groupList);
				now_product_ap.put("rules" , count_act_rules_list);
				now_product_ap.put("now_rules" , now_rules);
				// count_act_pro_list keeps one snapshot per activity and the whole map is
				// reconciled on every iteration, so each call sees all groups handled so far and
				// can detect a line that already appeared under an earlier activity.
				count_act_pro_list.put(activityId,now_product_ap);
				Map<String, Object> newDisCountMap = handleActivityProductAmountByrules(count_act_pro_list, groupDiscountAmount, groupAmount,mailingPriceAmount,groupCount);
				String is_change_discount_amount = "N";
				String is_change_amount = "N";
				String is_change_maili_amount = "N";
				// handleActivityProductAmountByrules always returns its five keys, so this branch
				// runs on every iteration and the group's amounts, count and line list are
				// replaced by the reconciled values.
				if(null != newDisCountMap && newDisCountMap.size() > 0){
					//折扣金额
					groupDiscountAmount = (Double) newDisCountMap.get("groupDiscountAmount");
					if(groupDiscountAmount > 0){
						is_change_discount_amount = "Y";
					}
					//订单金额
					groupAmount = (Double) newDisCountMap.get("groupAmount");
					is_change_amount = "Y";
					is_change_maili_amount = "Y";

					mailingPriceAmount = (Double) newDisCountMap.get("mailingPriceAmount");
					if(mailingPriceAmount == 0){
						groupMailingPrice = mailingPriceAmount;
					}
					groupCount = (Double) newDisCountMap.get("groupCount");
					productGroup = (List) newDisCountMap.get("productInfo");
				}
				mailingDiscountPriceAmount = mailingDiscountPriceAmount +  groupDisCountMailingPrice;

				if(groupDisCountMailingPrice >= mailingDiscountPriceAmountV2 ){
					mailingDiscountPriceAmountV2 = groupDisCountMailingPrice;
				}

				// temp_dic_amount is the gap between the running amount and running discounted
				// amount before this group; adding it to disCountAmountV2 and subtracting it from
				// both totals is how earlier groups' discounts carry into the final figure.
				Double temp_dic_amount = amount - discountAmount;
				disCountAmountV2 = disCountAmountV2 +  temp_dic_amount;
				//商品的优惠金额
				if("Y".equals(is_change_discount_amount) ){
					// With a positive reconciled discounted amount, discountAmount becomes
					// groupDiscountAmount − temp_dic_amount; otherwise the group's value is added,
					// and amount likewise becomes groupAmount − temp_dic_amount. Single-group
					// example: amount 200 discounted to 180 gives temp_dic_amount 0, amount 200,
					// discountAmount 180, and a reported discount of 0 + 200 − 180 = 20.
					Double subamount = discountAmount - groupDiscountAmount; //维护减的金额
					discountAmount = discountAmount - subamount;
					//优惠总金额 减去 商品进行不参与活动计算
					discountAmount = discountAmount - temp_dic_amount;
				}else{
					discountAmount = discountAmount + groupDiscountAmount;
				}

				//商品的总金额
				if("Y".equals(is_change_amount) ){
					Double subamount = amount - groupAmount;
					amount = amount - subamount -  temp_dic_amount;
				}
				else{
					amount = amount + groupAmount;
				}

				count = count + groupCount;

				JSONObject groupObject = new JSONObject();
				groupObject.put("groupDiscountAmount" , discountAmount);
				groupObject.put("groupAmount" , groupAmount);
				groupObject.put("productInfo" , productGroup);

				groupList.add(groupObject);
			}

		log.info("############################################groupList###############:"+ groupList.toJSONString());
		log.info("############################################groupList###############END");
		JSONArray proArray = handleGroupListV2(groupList);

		JSONObject result = new JSONObject();
		// mailingDiscountPriceAmount is the sum of the groups' post-rule mailing prices, while
		// mailingPriceAmount is whatever the reconciliation last returned.
		result.put("mailingDiscountPriceAmount",mailingPriceAmount - mailingDiscountPriceAmount);
		result.put("vip_discount_amount", vip_discount_amount);
		result.put("mailingPriceAmount", mailingPriceAmount);
		result.put("order_freight", mailingDiscountPriceAmount);

		// The freight charged is capped at the largest single mailing price: groups at 10 and 8
		// sum to 18, which exceeds the largest 10, so order_freight is 10. A zero total stays 0.
		if(0 != mailingDiscountPriceAmount){
			log.info("计算sp运费 覆盖 mailingDiscountPriceAmountV2 = " + mailingDiscountPriceAmountV2);
			if(mailingDiscountPriceAmount > mailingDiscountPriceAmountV2){
				result.put("order_freight", mailingDiscountPriceAmountV2);
			}
		}

		result.put("productInfo", proArray);
		result.put("amount", amount);
		result.put("discountAmount", disCountAmountV2 + amount - discountAmount);
		result.put("activityInfo", effectiveActivityList);
		result.put("activityRuleInfo", activityRuleList);
		return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("操作成功!").setData(result);
	}




    // 计算购物车商品的会员折扣、拼团价格与促销优惠
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataResponse calculateProductsV3(
            AliCDNUrlAuth aliCDNUrlAuth, MongoTemplate mongoTemplate, DataRequest dataRequest) {
        // Prices a cart line by line with member and group-buy prices, then applies every running
        // promotion of the corp that covers each line in two passes: first per line to get line
        // discounts and line freight, then per activity over all its lines to reach tiers on the
        // combined amount and split the activity discount back across those lines. The order
        // freight is the highest remaining line freight, adjusted by postage rules in the second
        // pass.
        JSONObject data = dataRequest.getData();
        JSONArray productArray = data.getJSONArray("productInfo");
        String vip_id = data.getString("vip_id");
        String store_id = data.getString("store_id");
        String corp_code = data.getString("corp_code");
        if (org.apache.commons.lang3.StringUtils.isEmpty(store_id)) {
            store_id = "";
        }
        // Each num must be a positive whole number: "2" and "2.0" pass, while "1.5", "0" and "-1"
        // throw IllegalArgumentException and a non-numeric value throws NumberFormatException from
        // BigDecimal. A null store_id becomes "" and is copied onto every line so later lookups
        // all see the same store.
        for (int i = 0; i < productArray.size(); i++) {
            JSONObject temp_pro = (JSONObject) productArray.get(i);
            String num = temp_pro.getString("num");
            BigDecimal quantity = num == null ? null : new BigDecimal(num.trim());
            if (quantity == null || quantity.signum() <= 0 || quantity.stripTrailingZeros().scale() > 0) {
                throw new IllegalArgumentException("invalid num: " + num);
            }
            temp_pro.put("store_id", store_id);
        }

        String range = data.getString("range");
        String share_open_id = data.getString("share_open_id");
        String open_id = data.getString("open_id");
        double vipDisCount = 1;
        Vip vip = mongoTemplate.findOne(
                new Query().addCriteria(new Criteria("vip_id").is(vip_id)),
                Vip.class);
        String miniAppid = vip != null ? vip.getMini_appid() : null;
        if (vip != null) {
            String vip_grade_id = vip.getVip_grade_id();
            if (StringUtils.isNotBlank(vip_grade_id)) {
                VipGrade vipGrade = mongoTemplate.findOne(
                        new Query().addCriteria(new Criteria("_id").is(new ObjectId(vip_grade_id))),
                        VipGrade.class);
                if (vipGrade != null) {
                    Double discount = vipGrade.getDiscount();
                    if (kr.soltadex.common.util.StringUtils.isNotNull(discount)) {
                        vipDisCount = discount / 10;
                    }
                }
            }
        }
        // When corp_code is missing it is resolved from def_corp through the vip's mini_appid;
        // without a vip the lookup uses a null mini_appid.
        if (StringUtils.isEmpty(corp_code)) {
            DBObject dbObject = mongoTemplate.getCollection("def_corp").findOne(new BasicDBObject("mini_appid", miniAppid));
            if (dbObject != null) {
                corp_code = kr.soltadex.common.util.StringUtils.valueOf(dbObject.get("corp_code"));
            }
        }

        handleProductInfoArrayV2(mongoTemplate, productArray, share_open_id, open_id, store_id, corp_code);
        Double vip_discount_amount = 0D;
        for (int i = 0; i < productArray.size(); i++) {
            JSONObject jsonObject = productArray.getJSONObject(i);
            log.info("###计算会员折扣### 及参加活动 = productArray.promotion_activity_ids = " + jsonObject.get("promotion_activity_ids"));
            JSONObject skuInfo = jsonObject.getJSONObject("skuInfo");
            Double price = skuInfo.getBigDecimal("price").doubleValue();
            String productNum = jsonObject.getString("num");
            Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(jsonObject.getString("product_id"))), Product.class);

            String is_support_vip_discount = "";
            if (product != null) {
                is_support_vip_discount = product.getIs_support_vip_discount();
            }
            // Member and group-buy pricing only applies for corp C10022 and products that allow
            // member discount; every other line keeps its price unchanged.
            if ("Y".equals(is_support_vip_discount) && "C10022".equals(corp_code)) {
                String time = TimeUtils.getTime(System.currentTimeMillis());
                String product_id = jsonObject.getString("product_id");
                String sku_id = skuInfo.getString("sku_id");
                // A group-buy sku is current when it matches this product and sku, lists the
                // store, and the current time lies strictly between begin_time and end_time,
                // compared as the strings TimeUtils.getTime produces.
                Query groupSkuqry = new Query(Criteria.where("product_id").is(product_id)
                        .and("sku_id").is(sku_id)
                        .and("store_ids").elemMatch(new Criteria().in(Lists.newArrayList(store_id)))
                        .and("begin_time").lt(time).and("end_time").gt(time));
                GroupActivityGoodsSku groupSku = mongoTemplate.findOne(groupSkuqry, GroupActivityGoodsSku.class);
                if (Objects.nonNull(groupSku)) {
                    String groupActivityId = groupSku.getRel_activity_id();
                    Query actQry = new Query(Criteria.where("group_activity_id").is(groupActivityId));
                    GroupActivity act = mongoTemplate.findOne(actQry, GroupActivity.class);

                    // "old_new" group-buys use the leader price, others the group price; the
                    // member factor is applied on top only when the group activity's vip_discount
                    // is "yes". Example: group price 80, factor 0.9, num 2 gives price 72 and adds
                    // 16 to vip_discount_amount; otherwise the price is 80 and nothing is added.
                    if ("old_new".equals(groupSku.getGroup_type())) {
                        Double group_leader_price = groupSku.getGroup_leader_price();
                        Double g_price = "yes".equals(act.getVip_discount()) ? group_leader_price.doubleValue() * vipDisCount : group_leader_price;
                        skuInfo.put("price", g_price);
                        vip_discount_amount += (group_leader_price - g_price) * Double.parseDouble(productNum);
                    } else {
                        Double group_price = groupSku.getGroup_price();
                        Double g_price = "yes".equals(act.getVip_discount()) ? group_price.doubleValue() * vipDisCount : group_price;
                        skuInfo.put("price", g_price);
                        vip_discount_amount += (group_price - g_price) * Double.parseDouble(productNum);
                    }
                } else {
                    // Without a current group-buy the member factor applies to the normal price,
                    // as in calculateProductsV2.
                    skuInfo.put("price", price * vipDisCount);
                    vip_discount_amount += (price - (price * vipDisCount)) * Double.parseDouble(productNum);
                }
            } else {
                skuInfo.put("price", price);
            }
            jsonObject.put("skuInfo", JSON.toJSONString(skuInfo));
        }
        Double mailingPriceAmount = 0D;
        Double mailingDiscountPriceAmount = 0D;
        Double mailingDiscountPriceAmountV2 = 0D;
        Double amount = 0D;
        Double discountAmount = 0D;
        Double productCount = Double.valueOf(productArray.size());
        HashSet effectiveActivityList = new HashSet();
        List<Map<String, Object>> activityRuleList = new ArrayList<>();
        JSONArray groupList = new JSONArray();

        // 查询当前企业下启用的促销活动列表
        DBCursor find_activityObjs = null;
        // The running promotions are read once here and reused for every line.
        find_activityObjs = mongoTemplate
                .getCollection("def_promotion_activity")
                .find(new BasicDBObject("status", ActivityStatus.EXECUTING)
                        .append("corp_code", corp_code)
                        .append("is_active", "Y"));
        List<Map> activitys = handleDbCursor(find_activityObjs);

        Map<String, Object> pro_join_act_list = new HashMap();
        for (int i = 0; i < productArray.size(); i++) {
            JSONObject nowShopProductInfo = productArray.getJSONObject(i);
            BasicDBObject productInfo = (BasicDBObject) nowShopProductInfo.get("productInfo");
            JSONObject skuInfo = JSONObject.parseObject(nowShopProductInfo.get("skuInfo").toString());
            // 获取商品参与促销活动列表
            List<String> proJoinActivityCodes = this.getProductJoinActivity(activitys, store_id, productInfo.getString("product_id"));
            Double productPrice = skuInfo.getDouble("price");
            String productNum = nowShopProductInfo.getString("num");
            Double groupMoney = productPrice * Double.parseDouble(productNum);

            Double mailingPrice = productInfo.getDouble("mailing_price");
            mailingPriceAmount = mailingPriceAmount + mailingPrice;
            amount = amount + groupMoney;
            List<Map> ruleList = new ArrayList<>();
            Double groupCount = Double.valueOf(productNum);
            Double groupAmount = groupMoney;
            Double groupMailingPrice = mailingPrice;
            Double groupDisCountMailingPrice = groupMailingPrice;
            //商品促销后金额 (满减计算之后)
            Double groupDiscountAmount = groupAmount;
            // getProductJoinActivity always returns a list, so this test always passes; an empty
            // list leaves the line at full price and freight.
            if (proJoinActivityCodes != null) {
                for (int p = 0; p < proJoinActivityCodes.size(); p++) {
                    String joinActivityId = proJoinActivityCodes.get(p);
                    // pro_join_act_list holds one counter map per activity, created when first met
                    // and shared by all lines of that activity; handlePromotionActivityCalculateV2
                    // updates the counts in place.
                    Map<String, Integer> pro_act_count_info = (Map<String, Integer>) pro_join_act_list.get(joinActivityId);
                    if (pro_act_count_info == null) {
                        Map<String, Integer> act_pro_count = new HashMap();
                        act_pro_count.put("mz_count", 0);
                        act_pro_count.put("jtmj_count", 0);
                        act_pro_count.put("sj_count", 0);
                        act_pro_count.put("slp_count", 0);
                        pro_join_act_list.put(joinActivityId, act_pro_count);
                        pro_act_count_info = (Map<String, Integer>) pro_join_act_list.get(joinActivityId);
                    }
                    //查询当前活动详情
                    DBObject activityObj = mongoTemplate
                            .getCollection("def_promotion_activity")
                            .findOne(new BasicDBObject("_id", joinActivityId).append("status", ActivityStatus.EXECUTING));
                    //PA开头的促销活动才参与计算
                    if (joinActivityId.startsWith("PA") && activityObj != null) {
                        String type = activityObj.get("type").toString();
                        JSONArray rules = JSONObject.parseArray(activityObj.get("rules").toString());
                        // Each activity is applied in turn to the same line: the previous
                        // groupDiscountAmount is passed in, but reduce and discount rules compute
                        // from groupAmount, so the last matching such rule sets the value, while
                        // postage tests the running discounted amount.
                        Map<String, Double> disCountMap = handlePromotionActivityCalculateV2(
                                pro_act_count_info, aliCDNUrlAuth, mongoTemplate, rules,
                                groupAmount, groupDiscountAmount, groupMailingPrice,
                                groupDisCountMailingPrice, groupCount, effectiveActivityList,
                                joinActivityId, type, ruleList, range);
                        pro_join_act_list.put(joinActivityId, pro_act_count_info);
                        groupDiscountAmount = disCountMap.get("groupDiscountAmount");
                        groupDisCountMailingPrice = disCountMap.get("groupDisCountMailingPrice");
                    }
                    // ruleList accumulates across the line's activities; these first-pass entries
                    // are discarded by the clear before the second pass.
                    if (ruleList.size() > 0) {
                        HashMap ruleMap = new HashMap<>(16);
                        ruleMap.put("activity_info", activityObj);
                        ruleMap.put("ruleInfo", ruleList);
                        activityRuleList.add(ruleMap);
                    }
                }
            }
            // Line results are stored on the line itself, where the second pass reads
            // groupDisCountMailingPrice back.
            nowShopProductInfo.put("groupDiscountAmount", groupDiscountAmount);
            //商品优惠后运费
            nowShopProductInfo.put("groupDisCountMailingPrice", groupDisCountMailingPrice);
            // mailingDiscountPriceAmountV2 tracks the highest post-rule freight of any single
            // line, e.g. lines at 10, 0 and 8 give 10.
            if (groupDisCountMailingPrice >= mailingDiscountPriceAmountV2) {
                mailingDiscountPriceAmountV2 = groupDisCountMailingPrice;
            }
            mailingDiscountPriceAmount = mailingDiscountPriceAmount + groupDisCountMailingPrice;
            JSONArray tempProductInfo = new JSONArray();
            tempProductInfo.add(nowShopProductInfo);
            JSONObject groupObject = new JSONObject();
            groupObject.put("groupDiscountAmount", groupDiscountAmount);
            groupObject.put("groupAmount", groupAmount);
            groupObject.put("productInfo", tempProductInfo);
            // Each line becomes its own one-line group.
            groupList.add(groupObject);
        }
        //促销活动规则
        activityRuleList.clear();
        //按活动重新汇总计算优惠
        int pos_maili = 0;
        // Second pass: per activity, sums the lines that joined it and reruns its rules on the
        // combined amount and quantity, so two lines of 150 together reach a 300 tier that neither
        // reaches alone.
        for (String pkey : pro_join_act_list.keySet()) {
            Map<String, Integer> act_pro_count = (Map<String, Integer>) pro_join_act_list.get(pkey);
            Integer jtmj_count = act_pro_count.get("jtmj_count");
            Integer mz_count = act_pro_count.get("mz_count");
            if (jtmj_count > 1 || mz_count > 1) {
            }
            JSONArray tempBrGoupList = new JSONArray();
            List<Map> ruleList = new ArrayList<>();
            Double temp_groupAmount = Double.valueOf(0);
            Double temp_groupDiscountAmount = Double.valueOf(0);
            Double temp_all_count = Double.valueOf(0);
            Double tempDisCountMailingPrice = Double.valueOf(0);
            for (int i = 0; i < groupList.size(); i++) {
                JSONObject temp_group_pro = (JSONObject) groupList.get(i);
                JSONObject temp_product_info = (JSONObject) temp_group_pro.getJSONArray("productInfo").get(0);
                // A line belongs to the activity when its join_activity_codes, set by
                // handleProductInfoArrayV2, contains the key.
                if (temp_product_info.getJSONArray("join_activity_codes") != null && temp_product_info.getJSONArray("join_activity_codes").contains(pkey)) {
                    //则需要计算以下这组优惠信息
                    Double this_pro_ga = temp_group_pro.getDouble("groupAmount");
                    Double this_pro_gda = temp_group_pro.getDouble("groupDiscountAmount");
                    // num is read as a double and each line adds its full num to the activity's
                    // quantity.
                    Double this_pro_num = temp_product_info.getDouble("num");
                    //优惠后运费
                    Double this_pro_maili = temp_product_info.getDouble("groupDisCountMailingPrice");
                    temp_groupAmount = temp_groupAmount + this_pro_ga;
                    temp_groupDiscountAmount = temp_groupDiscountAmount + this_pro_gda;
                    temp_all_count = temp_all_count + this_pro_num;
                    // The activity's starting freight is the highest first-pass freight among its
                    // lines, not their sum.
                    if (this_pro_maili > tempDisCountMailingPrice) {
                        tempDisCountMailingPrice = this_pro_maili;
                    }
                    tempBrGoupList.add(temp_group_pro);
                }
            }
            DBObject activityObj = mongoTemplate
                    .getCollection("def_promotion_activity")
                    .findOne(new BasicDBObject("_id", pkey).append("status", ActivityStatus.EXECUTING));
            if (pkey.startsWith("PA") && activityObj != null) {
                String type = activityObj.get("type").toString();
                JSONArray rules = JSONObject.parseArray(activityObj.get("rules").toString());
                // The combined amount is passed as both amount and discounted amount, so
                // first-pass line discounts do not feed into this calculation; the null counter
                // map leaves the counters unchanged.
                Map<String, Double> disCountMap = handlePromotionActivityCalculateV2(
                        null, aliCDNUrlAuth, mongoTemplate, rules,
                        temp_groupAmount, temp_groupAmount, 0.0,
                        tempDisCountMailingPrice, temp_all_count, effectiveActivityList,
                        pkey, type, ruleList, range);
                tempDisCountMailingPrice = disCountMap.get("groupDisCountMailingPrice");
                //重新计算后，需要重新判断是否满包邮
                for (int r = 0; r < rules.size(); r++) {
                    JSONObject ruleObj = rules.getJSONObject(r);
                    String ruleName = ruleObj.getString("rule_name");
                    if ("postage".equals(ruleName)) {
                        log.info("购物车计算运费进入包邮优惠:tempDisCountMailingPrice=" + tempDisCountMailingPrice);
                        log.info("购物车计算运费进入包邮优惠:mailingDiscountPriceAmountV2=" + mailingDiscountPriceAmountV2);
                        // After a postage rule, a non-zero remaining freight raises the order
                        // freight if it is higher. A zero freight leaves it unchanged, unless
                        // every cart line joined this activity, in which case the order freight
                        // becomes 0.
                        if (tempDisCountMailingPrice != 0) {
                            if (mailingDiscountPriceAmountV2 < tempDisCountMailingPrice) {
                                //改写邮费优惠
                                mailingDiscountPriceAmountV2 = tempDisCountMailingPrice;
                            }
                        } else {
                            mailingDiscountPriceAmountV2 = mailingDiscountPriceAmountV2 + tempDisCountMailingPrice;
                            if (productArray.size() == tempBrGoupList.size()) {
                                //全部参与满包邮
                                mailingDiscountPriceAmountV2 = tempDisCountMailingPrice;
                            }
                        }
                    }
                }
                //以上是计算完活动组满减优惠的金额，需要计算以下商品各自商品的满减优惠
                temp_groupDiscountAmount = disCountMap.get("groupDiscountAmount");
                Double t_discountAmount = temp_groupAmount - temp_groupDiscountAmount;
                BigDecimal check_discount_amount = new BigDecimal(BigInteger.ZERO);
                //组优惠和原价组优惠金额不一致
                if (t_discountAmount != 0) {
                    //需要按比率进行分开
                    for (int i = 0; i < tempBrGoupList.size(); i++) {
                        JSONObject now_pro = (JSONObject) tempBrGoupList.get(i);
                        Double now_group_amount = now_pro.getDouble("groupAmount");
                        Double now_groupDiscountAmount = now_pro.getDouble("groupDiscountAmount");

                        BigDecimal t_d = new BigDecimal(t_discountAmount);
                        BigDecimal t_g = new BigDecimal(temp_groupAmount);
                        BigDecimal ratio = t_d.divide(t_g, 16, RoundingMode.HALF_DOWN);
                        BigDecimal now_ratio = ratio.setScale(16, RoundingMode.HALF_DOWN);
                        BigDecimal now_n_group_amount = new BigDecimal(now_group_amount);
                        // Shares are rounded to cents with HALF_DOWN, and each line's
                        // groupDiscountAmount is replaced by its amount minus its share,
                        // overwriting the first-pass value.
                        BigDecimal this_pro_group_amount = now_ratio.multiply(now_n_group_amount).setScale(2, RoundingMode.HALF_DOWN);
                        //当前商品分摊优惠后的金额
                        now_pro.put("groupDiscountAmount", now_group_amount - this_pro_group_amount.doubleValue());
                        check_discount_amount = check_discount_amount.add(this_pro_group_amount);
                    }
                    // Any rounding remainder goes to the first line: three lines of 10 with a
                    // discount of 10 get shares of 3.33 each, total 9.99, so the first line also
                    // loses the 0.01 and keeps 6.66.
                    BigDecimal check_discount_amount_result = new BigDecimal(t_discountAmount).subtract(check_discount_amount.setScale(2, RoundingMode.HALF_DOWN));
                    if (0.00 != check_discount_amount_result.doubleValue()) {
                        log.info("-- 优惠金额计算差异 check_discount_amount_result = " + check_discount_amount_result);
                        JSONObject now_pro = (JSONObject) tempBrGoupList.get(0);
                        now_pro.put("groupDiscountAmount", now_pro.getDouble("groupDiscountAmount") - check_discount_amount_result.doubleValue());
                    }
                }
                if (ruleList.size() > 0) {
                    HashMap ruleMap = new HashMap<>(16);
                    ruleMap.put("activity_info", activityObj);
                    ruleMap.put("ruleInfo", ruleList);
                    activityRuleList.add(ruleMap);
                }
            }
        }
        // The discounted total is the sum of the lines' values, each rounded to cents; the
        // reported discount is amount minus that total.
        for (int i = 0; i < groupList.size(); i++) {
            JSONObject tempProActInfo = (JSONObject) groupList.get(i);
            Double temo_pro_dis_amount = tempProActInfo.getDouble("groupDiscountAmount");
            discountAmount = discountAmount + (new BigDecimal(temo_pro_dis_amount).setScale(2, RoundingMode.HALF_DOWN)).doubleValue();
        }
        // handleGroupList attaches productsDiscountAmount to each line, which here equals the
        // line's groupDiscountAmount because every group holds one line.
        JSONArray proArray = this.handleGroupList(groupList);
        JSONObject result = new JSONObject();
        result.put("mailingDiscountPriceAmount", mailingPriceAmount - mailingDiscountPriceAmount);
        result.put("vip_discount_amount", vip_discount_amount);
        result.put("mailingPriceAmount", mailingPriceAmount);
        result.put("order_freight", mailingDiscountPriceAmountV2);
        log.info("购物车计算最高邮费:mailingDiscountPriceAmountV2=" + mailingDiscountPriceAmountV2);
        result.put("productInfo", proArray);
        result.put("amount", amount);
        result.put("discountAmount", amount - discountAmount);
        result.put("activityInfo", effectiveActivityList);
        result.put("activityRuleInfo", activityRuleList);
        return new DataResponse()
                .setStatus(Status.SUCCESS)
                .setCode("0")
                .setMsg("操作成功!")
                .setData(result);
    }




    /**
     * Older cart pricing: the member factor applies to every line, lines are grouped by their
     * single join_activity_code, and each group's promotion or seckill result is summed without
     * overlap reconciliation. order_freight is the plain sum of the groups' post-rule freights.
     */
    public DataResponse calculateProducts(AliCDNUrlAuth aliCDNUrlAuth, MongoTemplate mongoTemplate, DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        JSONArray productArray = data.getJSONArray("productInfo");
        String vip_id = data.getString("vip_id");
        String store_id = data.getString("store_id");
        String range = data.getString("range");
        String share_open_id = data.getString("share_open_id");
        String open_id = data.getString("open_id");
        double vipDisCount = 1;
        Vip vip = mongoTemplate.findOne(new Query().addCriteria(new Criteria("vip_id").is(vip_id)), Vip.class);
        if (vip != null) {
            String vip_grade_id = vip.getVip_grade_id();
            if (StringUtils.isNotBlank(vip_grade_id)) {
                VipGrade vipGrade = mongoTemplate.findOne(new Query().addCriteria(new Criteria("_id").is(new ObjectId(vip_grade_id))), VipGrade.class);
                if (vipGrade != null) {
                    Double discount = vipGrade.getDiscount();
                    if (kr.soltadex.common.util.StringUtils.isNotNull(discount)) {
                        vipDisCount = discount / 10;
                    }
                }
            }
        }
        // handleProductInfoArray sets one activity code per line and prices skus by the associate
        // rule, with no store or corp input.
        handleProductInfoArray(mongoTemplate, productArray, share_open_id, open_id);
        for (int i = 0; i < productArray.size(); i++) {
            JSONObject jsonObject = productArray.getJSONObject(i);
            JSONObject skuInfo = jsonObject.getJSONObject("skuInfo");
            double price = skuInfo.getDoubleValue("price");
            skuInfo.put("price", price * vipDisCount);
            jsonObject.put("skuInfo", JSON.toJSONString(skuInfo));
        }
        Double mailingPriceAmount = 0D;
        Double mailingDiscountPriceAmount = 0D;

        Double amount = 0D;
        Double discountAmount = 0D;
        Double count = 0D;
        HashSet<String> effectiveActivityList = new HashSet<>();
        List<Map<String, Object>> activityRuleList = new ArrayList<>();
        JSONArray groupList = new JSONArray();

        //按key组装分组
        Map<String, List<JSONObject>> productsGroup = ListUtil.listGroup(productArray, "join_activity_code");
        Set<String> activitySet = productsGroup.keySet();
        // A blank group key skips activity pricing, so those lines keep their full price and
        // freight.
        for (String activityId : activitySet) {
            List<Map> ruleList = new ArrayList<>();
            Double groupMailingPrice = 0D;
            Double groupDisCountMailingPrice = 0D;
            Double groupAmount = 0D;
            Double groupDiscountAmount = 0D;
            Double groupCount = 0D;
            List<JSONObject> productGroup = productsGroup.get(activityId);
            for (int i = 0; i < productGroup.size(); i++) {
                JSONObject jsonObject = productGroup.get(i);
                String productNum = jsonObject.getString("num");
                Double productPrice = jsonObject.getJSONObject("skuInfo").getDouble("price");
                Double mailingPrice = jsonObject.getJSONObject("productInfo").getDouble("mailing_price");

                //获取商品的原始价格
                Double groupMoney = productPrice * Double.parseDouble(productNum);
                groupAmount += groupMoney;
                //获取商品的优惠价格
                groupDiscountAmount += groupMoney;
                groupCount += Double.parseDouble(productNum);

                //当前分组原邮费
                groupMailingPrice += mailingPrice;


                //当前分组活动后邮费
                groupDisCountMailingPrice += mailingPrice;
            }

            //根据活动获取优惠规则
            if (StringUtils.isNotBlank(activityId)) {
                DBObject activityObj = null;
                if (activityId.startsWith("PA")) {
                    // The promotion is loaded by id only, whatever its status or is_active flag.
                    activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", activityId));
                    if (activityObj != null) {
                        String type = activityObj.get("type").toString();
                        JSONArray rules = JSONObject.parseArray(activityObj.get("rules").toString());
                        //组装活动优惠后价格
                        Map<String, Double> disCountMap = handlePromotionActivityCalculate(aliCDNUrlAuth, mongoTemplate, rules, groupAmount, groupDiscountAmount, groupMailingPrice, groupDisCountMailingPrice,
                                groupCount, effectiveActivityList, activityId, type, ruleList, range);
                        //更新groupDiscountAmount
                        groupDiscountAmount = disCountMap.get("groupDiscountAmount");
                        //更新groupDisCountMailingPrice
                        groupDisCountMailingPrice = disCountMap.get("groupDisCountMailingPrice");
                    }
                } else if (activityId.startsWith("SA")) {
                    //秒杀活动组装
                    groupDiscountAmount = handleSeckillActivityCalculate(mongoTemplate, productsGroup, activityId);
                    effectiveActivityList.add(activityId);
                }

                //封装活动对应规则
                if (ruleList.size() > 0) {
                    HashMap ruleMap = new HashMap<>(16);
                    ruleMap.put("activity_info", activityObj);
                    ruleMap.put("ruleInfo", ruleList);
                    activityRuleList.add(ruleMap);
                }
            }

            JSONObject groupObject = new JSONObject();
            groupObject.put("groupDiscountAmount", groupDiscountAmount);
            groupObject.put("groupAmount", groupAmount);
            groupObject.put("productInfo", productGroup);
            groupList.add(groupObject);

            //计算最终的金额
            //计算邮资总金额
            mailingPriceAmount += groupMailingPrice;
            //合计邮资活动后优惠的邮费 groupDisCountMailingPrice
            mailingDiscountPriceAmount += groupDisCountMailingPrice;
            discountAmount += groupDiscountAmount;
            amount += groupAmount;
            count += groupCount;
        }

        JSONArray proArray = handleGroupList(groupList);

        JSONObject result = new JSONObject();
        //邮费优惠金额
        result.put("mailingDiscountPriceAmount", mailingPriceAmount - mailingDiscountPriceAmount);
        //原总邮费
        result.put("mailingPriceAmount", mailingPriceAmount);
        //活动后优惠的邮费价格
        result.put("order_freight", mailingDiscountPriceAmount);
        result.put("productInfo", proArray);
        result.put("amount", amount);
        // discountAmount in the result is the money saved, amount minus the discounted total.
        result.put("discountAmount", amount - discountAmount);
        result.put("activityInfo", effectiveActivityList);
        result.put("activityRuleInfo", activityRuleList);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("操作成功!").setData(result);
    }

    public DataResponse calculatePostageV2(AliCDNUrlAuth aliCDNUrlAuth, MongoTemplate mongoTemplate,
                                           DataRequest dataRequest) {
        // Computes the freight of a stored order. The order's lines are enriched again through
        // handleProductInfoArrayV2 with the order's store and the vip's mini_openid, grouped by
        // joined activities, and each PA group's rules decide whether its freight drops to 0. The
        // order must exist and carry order_vip; only mailing figures are returned.
        JSONObject data = dataRequest.getData();
        String order_id = data.getString("order_id");
        String range = data.getString("range");
        String corp_code = data.getString("corp_code");
        Order order = mongoTemplate.findOne(new Query().addCriteria(new Criteria("order_id").is(order_id)),
                Order.class);
        if (order == null) {
            throw new ServiceException("订单不存在!");
        }
        JSONArray productArray = order.getProductList();
        log.info("########### orderProductList #@#@#" + productArray.toJSONString());

        String store_id = order.getOrder_store();
        // order_vip must be present, but the vip record may be missing; then open_id is null and,
        // for corps other than C10022, sku prices fall back to original_price.
        String vip_id = order.getOrder_vip().getString("vip_id");
        Vip vip = mongoTemplate.findOne(new Query().addCriteria(new Criteria("vip_id").is(vip_id)),
                Vip.class);
        handleProductInfoArrayV2(mongoTemplate, productArray, order.getShare_open_id(),
                vip != null ? vip.getMini_openid() : null, order.getOrder_store(), corp_code);
        Double mailingPriceAmount = 0D;
        Double mailingDiscountPriceAmount = 0D;//活动后邮费合计
        Double mailingDiscountPriceAmountV2 = 0D;
        Double max_discount_mailing_price = 0D;

        //按key组装分组
        Map<String, List<JSONObject>> productsGroup = ListUtil.listGroupByCodes(productArray, "join_activity_codes");
        Set<String> activitySet = productsGroup.keySet();
        //活动是否是包邮活动
        String if_baoyou = "N";
        Map<String, Object> count_act_pro_list = new HashMap<String, Object>();
        for (String activityId : activitySet) {
            Double groupMailingPrice = 0D;
            Double groupDisCountMailingPrice = 0D;
            Double groupAmount = 0D;
            Double groupDiscountAmount = 0D;
            Double groupCount = 0D;
            log.info("计算运费活动for activityId" + activityId);
            List<JSONObject> productGroup = productsGroup.get(activityId);
            for (int i = 0; i < productGroup.size(); i++) {
                JSONObject jsonObject = productGroup.get(i);
                String productNum = jsonObject.getString("num");
                Double productPrice = jsonObject.getJSONObject("skuInfo").getDouble("price");
                Double mailingPrice = jsonObject.getJSONObject("productInfo").getDouble("mailing_price");

                //获取商品的原始价格
                Double groupMoney = productPrice * Double.parseDouble(productNum);
                groupAmount += groupMoney;
                //获取商品的优惠价格
                groupDiscountAmount += groupMoney;
                groupCount += Double.parseDouble(productNum);

                //当前分组原邮费
                groupMailingPrice += mailingPrice;
                log.info("计算运费for mailingPrice" + mailingPrice);
                //当前分组活动后邮费
                groupDisCountMailingPrice += mailingPrice;
                // The running maximum starts from each line's own mailing price, so it reflects
                // raw freight before any postage rule.
                if (mailingPrice >= mailingDiscountPriceAmountV2) {
                    mailingDiscountPriceAmountV2 = mailingPrice;
                }
            }

            //根据活动获取优惠规则
            if (StringUtils.isNotBlank(activityId)) {
                DBObject activityObj = null;
                if (activityId.startsWith("PA")) {
                    activityObj = mongoTemplate.getCollection("def_promotion_activity")
                            .findOne(new BasicDBObject("_id", activityId).append("status", ActivityStatus.EXECUTING));
                    if (activityObj != null) {
                        String type = activityObj.get("type").toString();
                        JSONArray rules = JSONObject.parseArray(activityObj.get("rules").toString());
                        JSONArray get_rules = getActivityInfo(productArray, store_id, activityId, "C10022");
                        if (get_rules != null && get_rules.size() > 0) {
                            rules.add(get_rules.get(0));
                        }
                        log.info("#####商品计算优惠使用规则###### rules ："+rules.toJSONString());
                        Double groupDisCountMailingPrice_temp = groupDisCountMailingPrice;
                        // The pre-call values are only logged against the results; the call gets a
                        // throw-away set and list because only the amounts are used here.
                        Double groupDiscountAmount_temp = groupDiscountAmount;
                        //组装活动优惠后价格
                        Map<String, Double> disCountMap = handlePromotionActivityCalculateV2(null, aliCDNUrlAuth,
                                mongoTemplate, rules, groupAmount, groupDiscountAmount, groupMailingPrice,
                                groupDisCountMailingPrice, groupCount, new HashSet<String>(), activityId, type,
                                new ArrayList<Map>(), range);
                        //更新groupDisCountMailingPrice
                        groupDisCountMailingPrice = disCountMap.get("groupDisCountMailingPrice");
                        groupDiscountAmount = disCountMap.get("groupDiscountAmount");
                        log.info("###@@@###包邮活动计算 groupDisCountMailingPrice_temp = "+groupDisCountMailingPrice_temp);
                        log.info("###@@@###包邮活动计算 groupDisCountMailingPrice = "+groupDisCountMailingPrice);
                        log.info("计算是否进入活动运费计算for activity groupDisCountMailingPrice" + disCountMap.toString());
                    }
                }
            }

            JSONObject now_product_ap = new JSONObject();
            now_product_ap.put("groupDiscountAmount", groupDiscountAmount);
            now_product_ap.put("groupAmount", groupAmount);
            now_product_ap.put("productInfo", productGroup);
            now_product_ap.put("groupMailingPrice", groupMailingPrice);//商店商品总邮资
            now_product_ap.put("groupDisCountMailingPrice", groupDisCountMailingPrice);//商店商品活动后邮资
            // As in calculateProductsV2, each group's snapshot is kept under its activity id and
            // the whole map is reconciled on every iteration.
            count_act_pro_list.put(activityId, now_product_ap);

            Map<String, Object> newDisCountMap = handleActivityProductAmountByrules(count_act_pro_list, groupDiscountAmount,
                    groupAmount, mailingPriceAmount, groupCount);
            String is_change_discount_amount = "N";
            String is_change_amount = "N";
            String is_change_maili_amount = "N";
            if(null!=newDisCountMap &&newDisCountMap.size()>0){
                groupDiscountAmount = (Double)newDisCountMap.get("groupDiscountAmount");
                if(groupDiscountAmount>0){
                    is_change_discount_amount = "Y";
                }
                groupAmount = (Double)newDisCountMap.get("groupAmount");
                is_change_amount = "Y";
                is_change_maili_amount = "Y";
                mailingPriceAmount = (Double)newDisCountMap.get("mailingPriceAmount");

                // When the reconciled mailingPriceAmount is zero, the group's own freight is
                // zeroed before it is added to the total.
                if(mailingPriceAmount==0D){
                    groupMailingPrice = mailingPriceAmount;
                }

                groupCount = (Double)newDisCountMap.get("groupCount");

                productGroup = (List<JSONObject>)newDisCountMap.get("productInfo");
            }


            //计算邮资总金额
            mailingPriceAmount += groupMailingPrice;
            //合计邮资活动后优惠的邮费 groupDisCountMailingPrice
            mailingDiscountPriceAmount += groupDisCountMailingPrice;

            if (groupDisCountMailingPrice >= mailingDiscountPriceAmountV2) {
                mailingDiscountPriceAmountV2 = groupDisCountMailingPrice;
            }
            log.info("计算运费for groupMailingPrice" + groupMailingPrice);
            log.info("计算运费for groupDisCountMailingPrice" + groupDisCountMailingPrice);

        }

        JSONObject result = new JSONObject();
        log.info("计算运费-activity 活动后优惠的邮费 mailingDiscountPriceAmount = mailingPriceAmount - mailingDiscountPriceAmount" + "(mailingPriceAmount = "+mailingPriceAmount+",mailingDiscountPriceAmount = "+mailingDiscountPriceAmount+")");
        log.info("计算运费-activity 原总邮费 mailingPriceAmount = "+mailingPriceAmount);
        log.info("计算运费-activity 订单运费  最终的运费 order_freight = "+mailingDiscountPriceAmount);
        log.info("计算运费-activity 最高运费覆盖 order_freightV2 = "+mailingDiscountPriceAmountV2);
        //邮费优惠金额
        result.put("mailingDiscountPriceAmount", mailingPriceAmount - mailingDiscountPriceAmount);
        //原总邮费
        result.put("mailingPriceAmount", mailingPriceAmount);
        //活动后优惠的邮费价格
        result.put("order_freight", mailingDiscountPriceAmount);
        //活动后最高运费
        if (0D != mailingDiscountPriceAmount) {
            log.info("计算sp运费 覆盖 mailingDiscountPriceAmountV2 = " + mailingDiscountPriceAmountV2);
            // If the sum of the groups' freights exceeds the largest single freight, the largest
            // wins, e.g. 12 + 5 = 17 becomes 12.
            if (mailingDiscountPriceAmount > mailingDiscountPriceAmountV2) {
                result.put("order_freight", mailingDiscountPriceAmountV2);
            }
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("操作成功!").setData(result);

    }



	
	@SuppressWarnings("unchecked")
	public DataResponse calculatePostageV3(AliCDNUrlAuth aliCDNUrlAuth, MongoTemplate mongoTemplate,
			DataRequest dataRequest) {
		//获取实体数据
		JSONObject data = dataRequest.getData();
		// Order-based counterpart of calculateProductsV3: the same two passes over the order's
		// lines yield line discounts and the order freight, with corp_code resolved from def_corp
		// through the vip's mini_appid when missing. The order must exist and carry order_vip.
		String order_id = data.getString("order_id");
		String range = data.getString("range");
		//获取公司信息编码
		String corp_code = data.getString("corp_code");
		Order order = mongoTemplate.findOne(new Query().addCriteria(new Criteria("order_id").is(order_id)), Order.class);
		if (order == null){
			throw new ServiceException("订单不存在!");
		}
		//商品列表
		JSONArray productArray = order.getProductList();
		log.info("########### orderProductList #@#@#" +productArray.toJSONString());
		String orderStoreId = order.getOrder_store(); //下单门店
		JSONObject order_vip = order.getOrder_vip();
		String vip_id = order_vip.getString("vip_id");
		//查询订单关联会员信息
		Vip vip = mongoTemplate.findOne(new Query().addCriteria(new Criteria("vip_id").is(vip_id)), Vip.class);
		String miniAppid = vip != null ? vip.getMini_appid() : null;

		//处理商品 corp_code
		if (StringUtils.isEmpty(corp_code)){
			BasicDBObject defCorpQueryDB = new BasicDBObject("mini_appid",miniAppid);
			DBObject defCorpObject = mongoTemplate.getCollection("def_corp").findOne(defCorpQueryDB);
			if(defCorpObject != null){
				corp_code = kr.soltadex.common.util.StringUtils.valueOf(defCorpObject.get("corp_code"));
			}
		}
		//商品参与活动处理  
		handleProductInfoArrayV2(mongoTemplate, productArray, order.getShare_open_id(), vip != null ? vip.getMini_openid() : null, orderStoreId, corp_code);
		//运费
		Double mailingPriceAmount = 0.0;
		Double mailingDiscountPriceAmount = 0.0 ;
		Double mailingDiscountPriceAmountV2 = 0.0 ;
		//总 金额
		Double amount = 0d;
		Double discountAmount = 0d;
		Double totalCount = (double) productArray.size();
		HashSet effectiveActivityList = new HashSet();
		//规则描述列表
		List<Map<String,Object>> activityRuleList = new ArrayList<>();
		JSONArray groupList = new JSONArray();
		Map<String,Object> pro_join_act_list = new HashMap<String,Object>();
		for(int i = 0;i<productArray.size();i++){
			JSONObject nowShopProductInfo = productArray.getJSONObject(i);
			BasicDBObject productInfo = (BasicDBObject) nowShopProductInfo.get("productInfo");
			JSONObject skuInfo = JSONObject.parseObject(nowShopProductInfo.get("skuInfo").toString());
			//当前商品参与的活动列表
			JSONArray proJoinActivityCodes = JSONArray.parseArray(nowShopProductInfo.getString("join_activity_codes"));
			//当前商品总金额
			Double productPrice = skuInfo.getDouble("price");
			String productNum = nowShopProductInfo.getString("num");
			Double groupMoney = productPrice * Double.parseDouble(productNum);
			//运费
			Double mailingPrice = productInfo.getDouble("mailing_price");
			mailingPriceAmount += mailingPrice;

			//商品总金额累加
			amount += groupMoney;
			List<Map> ruleList = new ArrayList<>();
			Double groupCount = Double.valueOf(productNum);
			Double groupAmount = groupMoney;
			Double groupMailingPrice  = mailingPrice;
			Double groupDisCountMailingPrice = groupMailingPrice;// 交运费优惠
			Double groupDiscountAmount = groupAmount;
			// join_activity_codes is parsed from the line, and handleProductInfoArrayV2 only sets
			// it when some activity matched, so a line without it keeps full price and freight.
			if (proJoinActivityCodes != null) {
				for (int p = 0; p < proJoinActivityCodes.size(); p++) {
					String joinActivityId = (String)proJoinActivityCodes.get(p);
					Map<String, Integer> pro_act_count_info = (Map)pro_join_act_list.get(joinActivityId);
					if (pro_act_count_info == null) {
						// Every activity gets its own counter map when it is first seen, and later
						// lines reuse the map already stored.
						Map<String,Integer> act_pro_count = new HashMap<String,Integer>();
						act_pro_count.put("mz_count", 0);
						act_pro_count.put("jtmj_count", 0);
						act_pro_count.put("sj_count", 0);
						act_pro_count.put("slp_count", 0);
						pro_join_act_list.put(joinActivityId, act_pro_count);
						pro_act_count_info = (Map)pro_join_act_list.get(joinActivityId);
					} 
					DBObject activityObj = null;
					BasicDBObject activityQueryDB = new BasicDBObject("_id", joinActivityId).append("status", ActivityStatus.EXECUTING);
					activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(activityQueryDB);
					
					// Only active activities whose id starts with "PA" change prices, here and in
					// the second pass. Other codes still get counters.
					if (joinActivityId.startsWith("PA") && activityObj != null) {
						String type = activityObj.get("type").toString();
						JSONArray rules = com.alibaba.fastjson.JSONObject.parseArray(activityObj.get("rules").toString());
						Map<String, Double> disCountMap = handlePromotionActivityCalculateV2(pro_act_count_info, aliCDNUrlAuth, mongoTemplate, rules, groupAmount,
								groupDiscountAmount, groupMailingPrice, groupDisCountMailingPrice, groupCount, effectiveActivityList, joinActivityId, type, ruleList,
								range);
						// The counter map is put back under its own key; it is the object already
						// stored, so this only keeps the entry present.
						pro_join_act_list.put(joinActivityId, pro_act_count_info);
						groupDiscountAmount = disCountMap.get("groupDiscountAmount");
						groupDisCountMailingPrice = disCountMap.get("groupDisCountMailingPrice");
					} 
					if (ruleList.size() > 0) {
						Map<String, Object> ruleMap = new HashMap(16);
						ruleMap.put("activity_info", activityObj);
						ruleMap.put("ruleInfo", ruleList);
						activityRuleList.add(ruleMap);
					} 
				} 
			} 
			nowShopProductInfo.put("groupDiscountAmount", groupDiscountAmount);
			nowShopProductInfo.put("groupDisCountMailingPrice", groupDisCountMailingPrice);
			/** ****取多个单品中最高的邮费 *****/
			if (groupDisCountMailingPrice >= mailingDiscountPriceAmountV2) {
				mailingDiscountPriceAmountV2 = groupDisCountMailingPrice;
			}
			
			/****累加各单品的邮费*****/
			mailingDiscountPriceAmount += groupDisCountMailingPrice;
			JSONArray tempProductInfo = new JSONArray();
			tempProductInfo.add(nowShopProductInfo);
			JSONObject groupObject = new JSONObject();
			groupObject.put("groupDiscountAmount", groupDiscountAmount);
			groupObject.put("groupAmount", groupAmount);
			groupObject.put("productInfo", tempProductInfo);
			groupList.add(groupObject);
		} 
		activityRuleList.clear();
		int pos_maili = 0;
		for (String pkey : pro_join_act_list.keySet()) {
			Map<String,Integer> act_pro_count = (Map<String,Integer>)pro_join_act_list.get(pkey);
			Integer jtmj_count = act_pro_count.get("jtmj_count");
			Integer mz_count = act_pro_count.get("mz_count");
			if (jtmj_count > 1 || mz_count > 1){
			}
			JSONArray tempBrGoupList = new JSONArray();
			List<Map> ruleList = new ArrayList<>();
			Double temp_groupAmount = 0.0;
			Double temp_groupDiscountAmount = 0.0;
			Double temp_all_count = 0.0;
			Double tempDisCountMailingPrice = 0.0;
			for (int i = 0; i < groupList.size(); i++) {
				JSONObject temp_group_pro = (JSONObject)groupList.get(i);
				JSONObject temp_product_info = (JSONObject)temp_group_pro.getJSONArray("productInfo").get(0);
				if (temp_product_info.getJSONArray("join_activity_codes") != null)
					if (temp_product_info.getJSONArray("join_activity_codes").contains(pkey)) {
						Double this_pro_ga = temp_group_pro.getDouble("groupAmount");
						Double this_pro_gda = temp_group_pro.getDouble("groupDiscountAmount");
						Double this_pro_num = temp_product_info.getDouble("num");
						Double this_pro_maili = temp_product_info.getDouble("groupDisCountMailingPrice");
						temp_groupAmount = temp_groupAmount + this_pro_ga;
						temp_groupDiscountAmount = temp_groupDiscountAmount + this_pro_gda;
						temp_all_count = temp_all_count + this_pro_num;
						if (this_pro_maili > tempDisCountMailingPrice)
							tempDisCountMailingPrice = this_pro_maili;
						tempBrGoupList.add(temp_group_pro);
					}  
			} 
			DBObject activityObj = null;
			BasicDBObject activityQueryDB = new BasicDBObject("_id", pkey).append("status", ActivityStatus.EXECUTING);
			activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(activityQueryDB);
			if (pkey.startsWith("PA") && activityObj != null) {
				String type = activityObj.get("type").toString();
				JSONArray rules = com.alibaba.fastjson.JSONObject.parseArray(activityObj.get("rules").toString());
				Map<String, Double> disCountMap = handlePromotionActivityCalculateV2(null, aliCDNUrlAuth, mongoTemplate, rules, temp_groupAmount,
						temp_groupAmount, 0.0, tempDisCountMailingPrice, temp_all_count, effectiveActivityList, pkey, type, ruleList,
						range);
				tempDisCountMailingPrice = disCountMap.get("groupDisCountMailingPrice");
				for (int r = 0; r < rules.size(); r++) {
					JSONObject ruleObj = rules.getJSONObject(r);
					String ruleName = ruleObj.getString("rule_name");
					if ("postage".equals(ruleName)) {
						log.info("计算运费进入包邮优惠:tempDisCountMailingPrice="+tempDisCountMailingPrice);
						log.info("计算运费进入包邮优惠:mailingDiscountPriceAmountV2="+mailingDiscountPriceAmountV2);
						// Same postage adjustment as calculateProductsV3: a non-zero freight can
						// only raise the order freight, and a zero freight sets it to 0 only when
						// every order line joined the activity.
						if (tempDisCountMailingPrice != 0.0) {
							//取最高
							if (mailingDiscountPriceAmountV2 < tempDisCountMailingPrice) {
								mailingDiscountPriceAmountV2 = tempDisCountMailingPrice;
							}
						} else {
							mailingDiscountPriceAmountV2 += tempDisCountMailingPrice;
							if (productArray.size() == tempBrGoupList.size()){
								mailingDiscountPriceAmountV2 = tempDisCountMailingPrice;
							}
						}

					}
				}
				temp_groupDiscountAmount = disCountMap.get("groupDiscountAmount");
				Double t_discountAmount = temp_groupAmount - temp_groupDiscountAmount;
				// The discount is split by line amount with HALF_DOWN cents as in
				// calculateProductsV3, but no rounding remainder is moved to a line here.
				if (t_discountAmount != 0.0)
					for (int i = 0; i < tempBrGoupList.size(); i++) {
						JSONObject now_pro = (JSONObject)tempBrGoupList.get(i);
						Double now_group_amount = now_pro.getDouble("groupAmount");
						Double now_disAmount = now_pro.getDouble("groupDiscountAmount");
						BigDecimal this_pro_group_amount = new BigDecimal(t_discountAmount).divide(new BigDecimal(temp_groupAmount), 16, RoundingMode.HALF_DOWN).setScale(16, RoundingMode.HALF_DOWN).multiply(new BigDecimal(now_group_amount)).setScale(2, RoundingMode.HALF_DOWN);
						now_pro.put("groupDiscountAmount", now_group_amount - this_pro_group_amount.doubleValue());
					}  
				if (ruleList.size() > 0) {
					Map<String, Object> ruleMap = new HashMap(16);
					ruleMap.put("activity_info", activityObj);
					ruleMap.put("ruleInfo", ruleList);
					activityRuleList.add(ruleMap);
				} 
			} 
		} 
		for (int i = 0; i < groupList.size(); i++) {
			Double temo_pro_dis_amount = groupList.getJSONObject(i).getDouble("groupDiscountAmount");
			discountAmount += new BigDecimal(temo_pro_dis_amount).setScale(2, RoundingMode.HALF_DOWN).doubleValue();
		}
		JSONArray proArray = handleGroupList(groupList);

		//聚合上面的各级运费
		JSONObject result = new JSONObject();
		result.put("mailingDiscountPriceAmount", mailingPriceAmount - mailingDiscountPriceAmount);
		result.put("mailingPriceAmount", mailingPriceAmount);
		// The second put replaces the first, so order_freight is the highest line freight after
		// postage adjustment.
		result.put("order_freight", mailingDiscountPriceAmount);
		result.put("order_freight", mailingDiscountPriceAmountV2);
		log.info("计算运费方法返回最高邮费:mailingDiscountPriceAmountV2="+mailingDiscountPriceAmountV2);
		result.put("productInfo", proArray);
		result.put("amount", amount);
		result.put("discountAmount", amount - discountAmount);
		result.put("activityInfo", effectiveActivityList);
		result.put("activityRuleInfo", activityRuleList);
		return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("操作成功!").setData(result);
	}

	/**
	 * Oldest freight calculation for an order: lines are grouped by their single
	 * join_activity_code, each PA group runs through handlePromotionActivityCalculate, and the
	 * post-rule group freights are summed.
	 */
	public DataResponse calculatePostage(AliCDNUrlAuth aliCDNUrlAuth, MongoTemplate mongoTemplate,DataRequest dataRequest){
		JSONObject data = dataRequest.getData();
		String order_id = data.getString("order_id");
		String range = data.getString("range");
		Order order = mongoTemplate.findOne(new Query().addCriteria(new Criteria("order_id").is(order_id)), Order.class);
		if(order == null) {
			throw new ServiceException("订单不存在!");
		}
		//商品列表
		JSONArray productArray = order.getProductList();

		JSONObject order_vip = order.getOrder_vip();
		String vip_id = order_vip.getString("vip_id");
		Vip vip = mongoTemplate.findOne(new Query().addCriteria(new Criteria("vip_id").is(vip_id)), Vip.class);
		//商品参与活动处理
		handleProductInfoArray(mongoTemplate, productArray, order.getShare_open_id(), vip != null ? vip.getMini_openid() : null);

		Double mailingPriceAmount = 0.0;// 运费总金额
		Double mailingDiscountPriceAmount = 0.0;// 运费优惠总金额
		//处理 分组的 itemlist
		//商品分组(以活动代码为依据 分组)
		Map<String,List<JSONObject>> productsGroup = ListUtil.listGroup(productArray,"join_activity_code");
		//获取返回的分组 键值
		Set<String> activitySet = productsGroup.keySet();
		for (String activityId : activitySet) {
			Double groupMailingPrice  = 0.0;//商品组总邮费
			Double groupDisCountMailingPrice = 0.0;//商品组优惠后运费
			Double groupAmount = 0.0;
			Double groupDiscountAmount = 0.0;
			//获取分组商品List
			List<JSONObject> productGroup = productsGroup.get(activityId);
			//分组处理
			for (int i=0;i<productGroup.size();i++){
				JSONObject jsonObject = productGroup.get(i);
				//商品数量
				String productNum = jsonObject.getString("num");
				//商品价格
				Double productPrice =jsonObject.getJSONObject("skuInfo").getDouble("price");

				//商品运费价格
				Double mailingPrice = jsonObject.getJSONObject("productInfo").getDouble("mailing_price");

				//商品总金额
				Double groupMoney = productPrice* Double.parseDouble(productNum);
				//商品组金额
				groupAmount +=groupMoney;
				groupDiscountAmount += groupMoney;
				groupMailingPrice += mailingPrice;
				groupDisCountMailingPrice += mailingPrice;
			}

			if(StringUtils.isNotBlank(activityId)){
				DBObject activityObj = null;
				if(activityId.startsWith("PA")){//如果是促销(自定义运费处理)
					//检索数据库
					BasicDBObject activityQueryDB = new BasicDBObject("_id", activityId);
					activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(activityQueryDB);
					if(activityObj != null){
						//获取活动类型
						String type = activityObj.get("type").toString();
						//规则
						JSONArray rules = com.alibaba.fastjson.JSONObject.parseArray(activityObj.get("rules").toString());

						// The count is passed as 0.0, so an activity of type "2" judges its tiers
						// against zero items. Only the freight from the result is used, though the
						// amount still matters inside the call because postage compares the
						// discounted amount.
						Map<String,Double> disCountMap = handlePromotionActivityCalculate(aliCDNUrlAuth, mongoTemplate,rules,groupAmount,groupDiscountAmount,groupMailingPrice,groupDisCountMailingPrice,0.0,new HashSet<>(),activityId,type,new ArrayList<>(),range);
                        groupDisCountMailingPrice = disCountMap.get("groupDisCountMailingPrice");
					}
				}
			}
			mailingPriceAmount += groupMailingPrice;
			mailingDiscountPriceAmount += groupDisCountMailingPrice;
		}
		JSONObject result = new JSONObject();
		result.put("mailingDiscountPriceAmount", mailingPriceAmount - mailingDiscountPriceAmount);
		result.put("mailingPriceAmount", mailingPriceAmount);
		result.put("order_freight", mailingDiscountPriceAmount);
		return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("操作成功!").setData(result);
	}
	/**
	 * 通过分组数据 获取 productinfo
	 * */
	public JSONArray handleGroupList(JSONArray groupList){
		JSONArray proArray = new JSONArray();
		for(int i=0;i<groupList.size();i++){
			JSONObject jsonObject = groupList.getJSONObject(i);
			double groupDiscountAmount = jsonObject.getDouble("groupDiscountAmount") ;
			double groupAmount = jsonObject.getDouble("groupAmount") ;
			JSONArray productInfoArray = jsonObject.getJSONArray("productInfo");
			for(int p=0;p<productInfoArray.size();p++) {
				JSONObject productInfobject = productInfoArray.getJSONObject(p);
				String productNum = productInfobject.getString("num");

				//商品价格
				Double productPrice = productInfobject.getJSONObject("skuInfo").getDouble("price");

				//商品总金额
				Double productMoney = productPrice * Double.parseDouble(productNum);
				double currentAmount = 0d;//（商品总折扣金额*(当前商品金额/商品总金额)）
				if (groupAmount == 0){
					currentAmount = groupAmount;
				}else {
					currentAmount = groupDiscountAmount * (1d*productMoney/groupAmount);
				}
				productInfobject.put("productsDiscountAmount", currentAmount);
				proArray.add(productInfobject);
			}
		}
		return proArray;
	}
	/**
	 * 通过分组数据 获取 productinfo
	 * */
	public JSONArray handleGroupListV2(JSONArray groupList){
		//去除重复商品
		groupList = delRepeatIndexid(groupList);
		// Repeated store, product and sku lines are first merged by delRepeatIndexid, which
		// returns one-line groups, before the same proportional split as handleGroupList runs.
		log.info("#### 商品去重后数据 groupList ："+"size####"+groupList.size());
		JSONArray proArray = new JSONArray();
		for(int i=0;i<groupList.size();i++){
			JSONObject jsonObject = groupList.getJSONObject(i);
			log.info("#### 商品去重后数据 groupList ："+"json ####"+jsonObject);
			double groupDiscountAmount = jsonObject.getDouble("groupDiscountAmount") ;
			double groupAmount = jsonObject.getDouble("groupAmount") ;
			JSONArray productInfoArray = jsonObject.getJSONArray("productInfo");
			for(int p=0;p<productInfoArray.size();p++) {
				JSONObject productInfobject = productInfoArray.getJSONObject(p);
				String productNum = productInfobject.getString("num");

				//商品价格
				Double productPrice = productInfobject.getJSONObject("skuInfo").getDouble("price");

				//商品总金额
				Double productMoney = productPrice * Double.parseDouble(productNum);
				double currentAmount = 0d;//（商品总折扣金额*(当前商品金额/商品总金额)）
				if (groupAmount == 0){
					currentAmount = groupAmount;
				}else {
					currentAmount = groupDiscountAmount * (1d*productMoney/groupAmount);
				}
				productInfobject.put("productsDiscountAmount", currentAmount);
				proArray.add(productInfobject);
			}
		}
		return proArray;
	}





    /**
     * 查找商品参与的活动信息及商品sku的信息
     *
     * @param mongoTemplate
     * @param productArray
     * @param share_open_id
     * @param open_id
     * @param store_id
     * @param corp_code
     */
    public void handleProductInfoArrayV2(MongoTemplate mongoTemplate, JSONArray productArray, String share_open_id, String open_id, String store_id, String corp_code) {
        // Enriches each line in place with productInfo (the product document), join_activity_codes
        // (ids from getProductJoinActivity), a single join_activity_code with its activity
        // document, and skuInfo holding the effective unit price. product_id must be a valid
        // ObjectId hex string; a line whose product is not found is left unchanged.
        for (int i = 0; i < productArray.size(); i++) {
            JSONObject jsonObject = productArray.getJSONObject(i);
            String product_id = jsonObject.getString("product_id");
            String sku_id = jsonObject.getString("sku_id");

            //设置商品信息
            DBObject productObj = mongoTemplate.getCollection("def_product").findOne(new BasicDBObject("_id", new ObjectId(product_id)));
            if (productObj != null) {
                if (kr.soltadex.common.util.StringUtils.isNull(productObj.get("mailing_price"))) {
                    // A missing mailing_price is set to 0 so freight sums never meet null.
                    productObj.put("mailing_price", 0);
                }
                // The line's own store_id wins; only when it is absent is the request store
                // written onto the product document, where delRepeatIndexid can fall back to it.
                String product_store_id = jsonObject.getString("store_id");
                if (StringUtils.isEmpty(product_store_id)) {
                    productObj.put("store_id", store_id);
                }
                jsonObject.put("productInfo", productObj);
                //设置商品参与的活动信息
                //封装同一商品参与的活动数组
                BasicDBList joinActivityCodes = new BasicDBList();
                DBCursor find_activityObjs = null;
                // The running promotions of the corp are read again for every line.
                find_activityObjs = mongoTemplate.getCollection("def_promotion_activity").find(new BasicDBObject("status", ActivityStatus.EXECUTING).append("corp_code", corp_code).append("is_active", "Y"));

                List<Map> activitys = handleDbCursor(find_activityObjs);
                log.info("查询当前活动 corp_code=" + corp_code);
                log.info("查询当前活动 size=" + activitys.size());
                List<String> joinActStr = getProductJoinActivity(activitys, store_id, product_id);
                if (joinActStr.size() > 0) {
                    for (int j = 0; j < joinActStr.size(); j++) {
                        joinActivityCodes.add(joinActStr.get(j));
                    }
                }

                String joinActivityCode = "";
                String joinActivityType = "";
                DBObject activityObj;
                if (kr.soltadex.common.util.StringUtils.isNotNull(productObj.get("promotion_activity_id"))) {
                    //拼团商品
                    String pActId = productObj.get("promotion_activity_id").toString();

                    // The single code only counts a promotion that is executing, active, and
                    // either lists the store or covers all stores (store_flag "0").
                    BasicDBObject basicDBObject = new BasicDBObject("_id", pActId).append("status", ActivityStatus.EXECUTING).append("is_active", "Y");
                    BasicDBList basicDBList = new BasicDBList();
                    basicDBList.add(new BasicDBObject("store_ids", store_id));
                    basicDBList.add(new BasicDBObject("store_flag", "0"));
                    basicDBObject.append("$or", basicDBList);
                    activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(basicDBObject);
                    if (activityObj != null) {
                        joinActivityCode = pActId;
                        joinActivityType = "PA";
                    }
                } else {
                    //非拼团商品 判断是否 有秒杀场次关联的sku
                    activityObj = mongoTemplate.getCollection("def_seckill_activity").findOne(new BasicDBObject().append("status", ActivityStatus.EXECUTING).append("is_active", "Y").append("product_id", product_id));
                    // Without a promotion, the line joins an executing seckill on the product only
                    // if rel_seckill_activity has an entry for this exact sku.
                    if (activityObj != null) {
                        //秒杀活动下的具体商品+sku信息
                        DBObject skuObj = mongoTemplate.getCollection("rel_seckill_activity").findOne(new BasicDBObject("activity_id", activityObj.get("_id")).append("product_id", product_id).append("sku_id", sku_id));
                        if (skuObj != null) {
                            joinActivityCode = activityObj.get("_id").toString();
                            joinActivityType = "SA";
                        }
                    }
                }
                if (ObjectUtil.isNotEmpty(joinActivityCodes)) {
                    // Set only when at least one activity matched, so lines without it take no
                    // promotion in the V3 passes.
                    jsonObject.put("join_activity_codes", JSONArray.toJSON(JSON.toJSONString(joinActivityCodes)));//参与的多活动
                }
                if (StringUtils.isNotBlank(joinActivityCode)) {
                    jsonObject.put("join_activity_code", joinActivityCode);
                    jsonObject.put("join_activity_type", joinActivityType);
                    jsonObject.put("activityInfo", activityObj);
                    // seckill_cancle_order_time is copied from the joined activity document and is
                    // null for promotions that have no cancleOrderTime.
                    jsonObject.put("seckill_cancle_order_time", activityObj.get("cancleOrderTime"));
                }

                //设置商品sku信息
                Sku sku = new Sku();
                // For corp C10022 the sku price is used, replaced by the store price when a
                // StoreSku exists for this store, sku and product; a line without sku_id takes
                // product_price.
                if ("C10022".equals(corp_code)) {
                    if (kr.soltadex.common.util.StringUtils.isNotNull(sku_id)) {
                        //有门店价格时使用门店价格
                        StoreSku storeSku = mongoTemplate.findOne(
                                Query.query(Criteria.where("store_id").is(store_id).and("sku_id").is(sku_id).and("product_id").is(product_id)),
                                StoreSku.class);
                        sku = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(sku_id))), Sku.class);
                        // A sku_id that names no sku aborts the whole calculation with
                        // ServiceException.
                        if (sku == null) throw new ServiceException("商品sku不存在!");
                        if (null != storeSku) {
                            sku.setPrice(storeSku.getStore_price());
                        }
                    } else {
                        sku.setPrice(Double.parseDouble(productObj.get("product_price").toString()));
                    }
                } else {
                    if (kr.soltadex.common.util.StringUtils.isNotNull(sku_id)) {
                        sku = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(sku_id))), Sku.class);
                        if (sku == null) throw new ServiceException("商品sku不存在!");
                    } else {
                        sku.setPrice(Double.parseDouble(productObj.get("product_price").toString()));
                    }

                    //对于商品详情页接口，会传入分销商微信，通过这里取到分销商信息
                    Double price = sku.getPrice();

                    // For other corps the price is kept only when an active associate exists for
                    // share_open_id, or for open_id when no share id is given; otherwise the sku's
                    // original_price is used. Example: price 79, original 99, no associate found
                    // gives 99.
                    if (StringUtils.isBlank(share_open_id)) {
                        Associate associate = mongoTemplate.findOne(new Query()
                                .addCriteria(new Criteria("open_id").is(open_id))
                                .addCriteria(new Criteria("is_active").is("Y")), Associate.class);
                        if (associate == null) {
                            price = sku.getOriginal_price();
                        }
                    } else {
                        //否则通过传入的 share_open_id 查询数据
                        Associate associate = mongoTemplate.findOne(
                                new Query()
                                        .addCriteria(new Criteria("open_id").is(share_open_id))
                                        .addCriteria(new Criteria("is_active").is("Y")), Associate.class);
                        if (associate == null) {
                            price = sku.getOriginal_price();
                        }
                    }
                    sku.setPrice(price);
                }
                // skuInfo is a JSON copy of the Sku, so later price changes on it do not touch the
                // Sku object.
                jsonObject.put("skuInfo", JSON.parseObject(JSON.toJSONString(sku)));
            }

        }
    }

    /**
     * 按秒杀价计算秒杀商品的总金额
     *
     * @param mongoTemplate
     * @param productsGroup
     * @param activityId
     * @return
     */
    public Double handleSeckillActivityCalculate(MongoTemplate mongoTemplate, Map<String, List<JSONObject>> productsGroup, String activityId) {
        // Returns the seckill total of one group, e.g. lines of 2 × 9.9 and 1 × 5 give 24.8. Every
        // line must have a num and a rel_seckill_activity entry for its activity, product and sku.
        Double seckillGroupDiscountAmount = 0.0;

        // 数量 * 秒杀价 累加
        List<JSONObject> seckillProductGroup = productsGroup.get(activityId);
        for (int i = 0; i < seckillProductGroup.size(); i++) {
            JSONObject seckillProductObj = seckillProductGroup.get(i);
            String pId = seckillProductObj.getString("product_id");
            String sId = seckillProductObj.getString("sku_id");
            Integer pNum = seckillProductObj.getInteger("num");

            DBObject seckillSkuObj = mongoTemplate.getCollection("rel_seckill_activity").findOne(new BasicDBObject().append("activity_id", activityId).append("product_id", pId).append("sku_id", sId));
            double seckill_price = Double.parseDouble(seckillSkuObj.get("seckill_price").toString());
            seckillGroupDiscountAmount += pNum * seckill_price;
        }

        return seckillGroupDiscountAmount;
    }

    /**
     * 同商家 同shopcar下 同个商品 使用不同优惠类型可相叠加
     * 针对 productArray中，相同商家、相同商品的，将groupAmount、groupDiscountAmount进行合并
     *
     * @param array 订单商品信息
     * @return 按商家、商品、sku去重后的分组数组
     */
    public static JSONArray delRepeatIndexid(JSONArray array) {
        // Flattens the groups to lines, copying each group's non-zero groupAmount and
        // groupDiscountAmount onto its lines, then keeps one group per distinct store, product and
        // sku. The store falls back to productInfo.store_id when the line has none.
        JSONArray arrayTemp = new JSONArray();
        List<JSONObject> arrayTemp_product = new ArrayList<>();
        //1 遍历  获取所有的商品信息
        for (int i = 0; i < array.size(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            Double groupAmount = jsonObject.getDouble("groupAmount");
            Double groupDiscountAmount = jsonObject.getDouble("groupDiscountAmount");
            JSONArray productInfoArray = jsonObject.getJSONArray("productInfo");

            for (int j = 0; j < productInfoArray.size(); j++) {
                JSONObject temp_pro_info = (JSONObject) productInfoArray.get(j);

                if (groupAmount != 0) {
                    temp_pro_info.put("groupAmount", groupAmount);
                }
                if (groupDiscountAmount != 0) {
                    temp_pro_info.put("groupDiscountAmount", groupDiscountAmount);
                }
                arrayTemp_product.add(temp_pro_info);
            }
        }
        //2. 循环
        int num = 0;
        List<String> store_ids_list = new ArrayList<>();
        List<String> product_ids_list = new ArrayList<>();
        List<String> sku_ids_list = new ArrayList<>();
        // A repeat adds its amounts to the matching line already kept, not to that group's wrapper
        // totals. Example: the same line in two groups at 100/90 and 100/80 leaves one group whose
        // wrapper shows 100/90 while the line carries 200/170.
        for (int i = 0; i < arrayTemp_product.size(); i++) {
            //包括 不同数组 相同数组内的
            JSONObject newJsonObjectI = arrayTemp_product.get(i);
            String store_idi = newJsonObjectI.getString("store_id") == null ? newJsonObjectI.getJSONObject("productInfo").getString("store_id") : newJsonObjectI.getString("store_id");
            String product_idi = newJsonObjectI.getString("product_id");
            String sku_idi = newJsonObjectI.getString("sku_id");
            int matchIndex = 0;
            while (matchIndex < sku_ids_list.size() && !(Objects.equals(store_idi, store_ids_list.get(matchIndex))
                    && Objects.equals(product_idi, product_ids_list.get(matchIndex)) && Objects.equals(sku_idi, sku_ids_list.get(matchIndex)))) {
                matchIndex++;
            }
            // A matchIndex below the list size means the key was seen before; the three id lists
            // stay index-aligned because they are always appended together.
            if (matchIndex < sku_ids_list.size()) {
                log.info("### 商品数据相同 去重 #### 相同商品 金额归零重复 = " + newJsonObjectI.toJSONString());
                for (int j = 0; j < arrayTemp.size(); j++) {
                    JSONObject newJsonObjectJToGroupObj = arrayTemp.getJSONObject(j);
                    JSONArray newJsonProductInfoArray = newJsonObjectJToGroupObj.getJSONArray("productInfo");

                    for (int o = 0; o < newJsonProductInfoArray.size(); o++) {
                        JSONObject newJsonObjectJ = newJsonProductInfoArray.getJSONObject(o);
                        String store_idj = newJsonObjectJ.getString("store_id") == null ? newJsonObjectJ.getJSONObject("productInfo").getString("store_id") : newJsonObjectJ.getString("store_id");
                        String product_idj = newJsonObjectJ.getString("product_id");
                        String sku_idj = newJsonObjectJ.getString("sku_id");
                        Double groupAmountI = newJsonObjectI.getDouble("groupAmount") == null ? 0 : newJsonObjectI.getDouble("groupAmount");
                        Double groupAmountJ = newJsonObjectJ.getDouble("groupAmount") == null ? 0 : newJsonObjectJ.getDouble("groupAmount");
                        Double groupDiscountAmountI = newJsonObjectI.getDouble("groupDiscountAmount") == null ? 0 : newJsonObjectI.getDouble("groupDiscountAmount");
                        Double groupDiscountAmountJ = newJsonObjectJ.getDouble("groupDiscountAmount") == null ? 0 : newJsonObjectJ.getDouble("groupDiscountAmount");

                        log.info("### WHO NULL #### store_idi = " + store_idi);
                        log.info("### WHO NULL #### store_idj = " + store_idj);
                        log.info("### WHO NULL #### product_idi = " + product_idi);
                        log.info("### WHO NULL #### product_idj = " + product_idj);
                        log.info("### WHO NULL #### sku_idi = " + sku_idi);
                        log.info("### WHO NULL #### sku_idj = " + sku_idj);

                        if (store_idi.equals(store_idj)
                                && product_idi.equals(product_idj)
                                && sku_idi.equals(sku_idj)) {
                            // 进行优惠金额的合并
                            // 相同的store_id 商品的金额累加
                            newJsonObjectJ.put("groupAmount", (groupAmountI + groupAmountJ));
                            newJsonObjectJ.put("groupDiscountAmount", (groupDiscountAmountI + groupDiscountAmountJ));
                        }
                    }
                }
            } else {
                store_ids_list.add(store_idi);
                product_ids_list.add(product_idi);
                sku_ids_list.add(sku_idi);
                JSONObject new_array_pro = new JSONObject();
                // A first occurrence becomes a new one-line group, with missing amounts read as 0.
                new_array_pro.put("groupAmount", (newJsonObjectI.getDouble("groupAmount") == null ? 0 : newJsonObjectI.getDouble("groupAmount")));
                new_array_pro.put("groupDiscountAmount", (newJsonObjectI.getDouble("groupDiscountAmount") == null ? 0 : newJsonObjectI.getDouble("groupDiscountAmount")));
                JSONArray for_set_new_array = new JSONArray();
                for_set_new_array.add(newJsonObjectI);
                new_array_pro.put("productInfo", for_set_new_array);
                arrayTemp.add(new_array_pro);
            }
        }
        return arrayTemp;
    }

    /**
     * 处理 订单商品数据
     *
     * @param mongoTemplate
     * @param productArray
     * @param share_open_id
     * @param open_id
     */
    public void handleProductInfoArray(MongoTemplate mongoTemplate, JSONArray productArray, String share_open_id, String open_id) {
        // Older enrichment without store or corp: productInfo, one activity code (a promotion by
        // id that is executing and active, with no store test, or a seckill with a matching sku)
        // and skuInfo priced by the associate rule for every corp. Lines whose product is missing
        // are skipped.
        for (int i = 0; i < productArray.size(); i++) {
            JSONObject jsonObject = productArray.getJSONObject(i);
            String product_id = jsonObject.getString("product_id");
            String sku_id = jsonObject.getString("sku_id");
            //设置商品信息
            DBObject productObj = mongoTemplate.getCollection("def_product").findOne(new BasicDBObject("_id", new ObjectId(product_id)));
            if (productObj == null) continue;
            if (kr.soltadex.common.util.StringUtils.isNull(productObj.get("mailing_price"))) {
                productObj.put("mailing_price", 0);
            }
            jsonObject.put("productInfo", productObj);
            //设置商品参与的活动信息
            String joinActivityCode = "";
            String joinActivityType = "";
            DBObject activityObj;
            if (kr.soltadex.common.util.StringUtils.isNotNull(productObj.get("promotion_activity_id"))) {
                //拼团商品
                String pActId = productObj.get("promotion_activity_id").toString();
                activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", pActId).append("status", ActivityStatus.EXECUTING).append("is_active", "Y"));
                if (activityObj != null) {
                    joinActivityCode = pActId;
                    joinActivityType = "PA";
                }
            } else {
                //非拼团商品 判断是否 有秒杀场次关联的sku
                activityObj = mongoTemplate.getCollection("def_seckill_activity").findOne(new BasicDBObject().append("status", ActivityStatus.EXECUTING).append("is_active", "Y").append("product_id", product_id));
                if (activityObj != null) {//秒杀活动下的具体商品+sku信息
                    DBObject skuObj = mongoTemplate.getCollection("rel_seckill_activity").findOne(new BasicDBObject("activity_id",
                            activityObj.get("_id")).append("product_id", product_id).append("sku_id", sku_id));
                    if (skuObj != null) {
                        joinActivityCode = activityObj.get("_id").toString();
                        joinActivityType = "SA";
                    }
                }
            }
            if (StringUtils.isNotBlank(joinActivityCode)) {
                jsonObject.put("join_activity_code", joinActivityCode);
                jsonObject.put("join_activity_type", joinActivityType);
                jsonObject.put("activityInfo", activityObj);
                jsonObject.put("seckill_cancle_order_time", activityObj.get("cancleOrderTime"));
            }

            //设置商品sku信息
            Sku sku = new Sku();
            if (kr.soltadex.common.util.StringUtils.isNotNull(sku_id)) {
                sku = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(sku_id))), Sku.class);
                if (sku == null) throw new ServiceException("商品sku不存在!");
            } else {
                sku.setPrice(Double.parseDouble(productObj.get("product_price").toString()));
            }

            //对于商品详情页接口，会传入分销商微信，通过这里取到分销商信息
            Double price = sku.getPrice();
            if (StringUtils.isBlank(share_open_id)) {
                Associate associate = mongoTemplate.findOne(new Query()
                        .addCriteria(new Criteria("open_id").is(open_id))
                        .addCriteria(new Criteria("is_active").is("Y")), Associate.class);
                if (associate == null) {
                    price = sku.getOriginal_price();
                }
            } else {
                //否则通过传入的 share_open_id 查询数据
                Associate associate = mongoTemplate.findOne(new Query()
                        .addCriteria(new Criteria("open_id").is(share_open_id))
                        .addCriteria(new Criteria("is_active").is("Y")), Associate.class);
                if (associate == null) {
                    price = sku.getOriginal_price();
                }
            }
            sku.setPrice(price);
            jsonObject.put("skuInfo", JSON.parseObject(JSON.toJSONString(sku)));
        }
    }




    /**
     * @功能说明: 满就减，满就打折，满就送券，满就送商品，包邮
     * @名称：handlePromotionActivityCalculateV2
     * @参数类型：@param effectiveActivityList
     * @参数类型：@param activityId
     * @参数类型：@param type
     * @参数类型：@param ruleList
     * @参数类型：@return Map<String,Double>:
     * 返回value：
     * groupDiscountAmount 分组折扣金额
     * groupDisCountMailingPrice 折扣邮费
     */
    public Map<String,Double> handlePromotionActivityCalculateV2(Map<String, Integer> pro_act_count_info,AliCDNUrlAuth aliCDNUrlAuth,
                                                    MongoTemplate mongoTemplate, JSONArray rules, Double groupAmount,
                                                    Double groupDiscountAmount, Double groupMailingPrice,Double groupDisCountMailingPrice,Double groupCount,HashSet effectiveActivityList, String activityId, String type,
                                                    List ruleList,String range) {
        // activityParam is what tiers are compared with: the group amount for type "1", the
        // quantity for type "2", and 0 for any other type, so then only tiers with satisfy 0 or
        // less are reached.
        Double activityParam = 0D;
        if("1".equals(type)){
            activityParam= groupAmount;
        }else if("2".equals(type)){
            activityParam= groupCount;
        }

        // The counters record hits per activity: jtmj_count for ladder reductions, mz_count for
        // discounts, sj_count for coupon tiers and slp_count for gift tiers; looping reductions
        // and postage are not counted.
        Integer mz_count = 0;
        Integer jtmj_count = 0;
        Integer sj_count = 0;
        Integer slp_count = 0;
        // Counters start from the shared map when one is given and are written back at the end;
        // with null they only live inside this call.
        if(pro_act_count_info!=null){
            mz_count = pro_act_count_info.get("mz_count");
            jtmj_count = pro_act_count_info.get("jtmj_count");
            sj_count = pro_act_count_info.get("sj_count");
            slp_count = pro_act_count_info.get("slp_count");
        }

        //循环所有的优惠规则（满就减/满折，满就送券，满就送商品，包邮）
        for (int r = 0; r < rules.size(); r++) {
            // Rules are applied in array order and every rule is applied; groupDiscountAmount
            // carries over, so a postage rule after a reduce rule tests the reduced amount.
            JSONObject ruleObj = rules.getJSONObject(r);
            String ruleName = ruleObj.getString("rule_name");
            String ruleType = ruleObj.getString("type");
            String ruleSubType = ruleObj.getString("sub_type");
            // The items are next ordered by ListUtil.sortArrayByDesc on "satisfy"; ladder,
            // discount, coupon and gift rules keep the first tier in that order that the param
            // reaches.
            JSONArray itemArray = ruleObj.getJSONArray("ruleItem");
            //将获取到的jsonarray的一条条活动，做一次拆分为list，然后，再按照活动中的满足金额的大小，做一次 由大到小的排序
            List<JSONObject> satisfyList = ListUtil.sortArrayByDesc(itemArray, "satisfy");
            /****** 满就减相关的逻辑 and 满折 ************************************************************************************************************/
            if ("reduce".equals(ruleName)){
                /****** 满就减相关的逻辑 ***********************************************************************/
                if ("reduce".equals(ruleType)) {
                    /****** 进入这个if，满就减 → 阶梯减 ***********************************************************************/
                    if ("ladder".equals(ruleSubType)) {
                        //取满足条件的最高一档
                        for (int i = 0; i < satisfyList.size(); i++) {
                            JSONObject satisfyObj = satisfyList.get(i);
                            // Ladder: the first reached tier takes its reward off groupAmount
                            // once. With tiers satisfy 300/reward 50 then 100/10 and an amount of
                            // 350, the 300 tier is reached first, giving 300.
                            if (activityParam.compareTo(satisfyObj.getDouble("satisfy")) >= 0) {
                                groupDiscountAmount = groupAmount - satisfyObj.getDouble("reward");
                                effectiveActivityList.add(activityId);
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.putAll(satisfyObj);
                                jsonObject.put("rule_name", ruleName);
                                jsonObject.put("type", ruleType);
                                jsonObject.put("sub_type", ruleSubType);
                                jsonObject.put("activity_type", type);
                                ruleList.add(jsonObject);
                                jtmj_count++;
                                break;
                            }
                        }
                    } else if ("satisfy".equals(ruleSubType)) {
                        // Looping reduction uses only the first tier of the list.
                        int satisfyListLength= satisfyList.size();
                        if(satisfyListLength> 1){
                            satisfyListLength= 1;
                        }
                        /****** 进入这个else if，满就减 → 循环减 ***********************************************************************/
                        for (int i = 0; i < satisfyListLength; i++) {
                            JSONObject satisfyObj = satisfyList.get(i);
                            // With a non-zero top that the param reaches, the number of steps is
                            // capped at floor(top / satisfy). Example: satisfy 100, reward 10, top
                            // 200, amount 350 gives 2 steps and 330; without top it would be 3
                            // steps and 320.
                            boolean statisfyFlag= satisfyObj.getDouble("top") != null && satisfyObj.getDouble("top") != 0 && activityParam.compareTo(satisfyObj.getDouble("top")) >= 0;
                            if(statisfyFlag){
                                if(satisfyObj.getDouble("satisfy") == 0){
                                    groupDiscountAmount = groupAmount;
                                }else{
                                    groupDiscountAmount =groupAmount - (new Double(satisfyObj.getDouble("top") / satisfyObj.getDouble("satisfy")).intValue()) * satisfyObj.getDouble("reward");
                                }
                                effectiveActivityList.add(activityId);
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.putAll(satisfyObj);
                                jsonObject.put("rule_name", ruleName);
                                jsonObject.put("type", ruleType);
                                jsonObject.put("sub_type", ruleSubType);
                                jsonObject.put("activity_type", type);
                                ruleList.add(jsonObject);
                                break;
                            }else if (activityParam.compareTo(satisfyObj.getDouble("satisfy")) >= 0) {
                                if(satisfyObj.getDouble("satisfy") == 0){
                                    groupDiscountAmount = groupAmount;
                                }else{
                                    // Below the cap the number of steps is floor(param / satisfy);
                                    // for type "2" the steps come from the quantity, e.g. 5 items
                                    // with satisfy 2 and reward 10 take 20 off the amount. A
                                    // satisfy of 0 takes nothing off instead of dividing by zero.
                                    groupDiscountAmount =groupAmount - ((new Double(activityParam / satisfyObj.getDouble("satisfy"))).intValue()) * satisfyObj.getDouble("reward");
                                }
                                effectiveActivityList.add(activityId);
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.putAll(satisfyObj);
                                jsonObject.put("rule_name", ruleName);
                                jsonObject.put("type", ruleType);
                                jsonObject.put("sub_type", ruleSubType);
                                jsonObject.put("activity_type", type);
                                ruleList.add(jsonObject);
                                break;
                            }
                        }
                    }

                    /****** 满就减 相关逻辑（满就减部分结束） ***********************************************************************/
                    /****** 进入这个else if，满折 相关逻辑 开始！ ***********************************************************************/
                } else if ("discount".equals(ruleType)) {
                    for (int i = 0; i < satisfyList.size(); i++) {
                        JSONObject satisfyObj = satisfyList.get(i);
                        if (activityParam.compareTo(satisfyObj.getDouble("satisfy")) >= 0) {
                            // reward is on a ten scale: reward 8 turns 350 into 280; the first
                            // reached tier wins.
                            groupDiscountAmount = groupAmount * satisfyObj.getDouble("reward") / 10;
                            effectiveActivityList.add(activityId);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putAll(satisfyObj);
                            jsonObject.put("rule_name", ruleName);
                            jsonObject.put("type", ruleType);
                            jsonObject.put("sub_type", ruleSubType);
                            jsonObject.put("activity_type", type);
                            ruleList.add(jsonObject);
                            mz_count++;
                            break;
                        }
                    }
                }
            }
            /*********这是满折的逻辑   结束！ ********************************************************************************************/

            /****** 满就送券相关的逻辑 ***********************************************************************/
            if ("coupon".equals(ruleName)) {
                for (int i = 0; i < satisfyList.size(); i++) {
                    JSONObject satisfyObj = satisfyList.get(i);
                    if (activityParam.compareTo(satisfyObj.getDouble("satisfy")) >= 0) {
                        effectiveActivityList.add(activityId);
                        // couponTypeIds is a comma list of ObjectId hex strings and each is
                        // converted, so a blank or malformed id throws. The coupon types are
                        // attached as couponInfo for display; nothing is deducted from the amount.
                        String couponTypeIds = satisfyObj.getString("couponTypeIds");
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.putAll(satisfyObj);
                        jsonObject.put("rule_name", ruleName);
                        jsonObject.put("type", ruleType);
                        jsonObject.put("sub_type", ruleSubType);
                        jsonObject.put("activity_type", type);
                        jsonObject.put("couponTypeIds",couponTypeIds);
                        String[] couponIds = couponTypeIds.split(",");
                        List<ObjectId> objectIds = new ArrayList<>();
                        for(int j=0;j<couponIds.length;j++){
                            objectIds.add(new ObjectId(couponIds[j]));
                        }
                        if(objectIds.size()>0){
                            DBCursor dbObjects = mongoTemplate.getCollection("def_coupon_type").find(new BasicDBObject("_id", new BasicDBObject("$in", objectIds)));
                            jsonObject.put("couponInfo",handleDbCursor(dbObjects));
                        }
                        ruleList.add(jsonObject);
                        sj_count ++;
                        break;
                    }
                }
            }

            /****** 满就送商品相关的逻辑 ***********************************************************************/
            if ("gift".equals(ruleName)) {
                for (int i = 0; i < satisfyList.size(); i++) {
                    JSONObject satisfyObj = satisfyList.get(i);
                    if (activityParam.compareTo(satisfyObj.getDouble("satisfy")) >= 0) {
                        effectiveActivityList.add(activityId);
                        // Gift skus are loaded by id and enriched for display; nothing is deducted
                        // from the amount.
                        String skuIds = satisfyObj.getString("skuIds");
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.putAll(satisfyObj);
                        jsonObject.put("rule_name", ruleName);
                        jsonObject.put("type", ruleType);
                        jsonObject.put("sub_type", ruleSubType);
                        jsonObject.put("activity_type", type);
                        jsonObject.put("skuIds",skuIds);
                        String[] skuArr = skuIds.split(",");
                        List<ObjectId> objectIds = new ArrayList<>();
                        for(int j=0;j<skuArr.length;j++){
                            objectIds.add(new ObjectId(skuArr[j]));
                        }
                        if(objectIds.size()>0){
                            DBCursor dbObjects = mongoTemplate.getCollection("def_sku").find(new BasicDBObject("_id", new BasicDBObject("$in", objectIds)));
                            List<Map> mapList = handleDbCursor(dbObjects);

                            // Each SKU gets its product name when the product is found, a signed
                            // first-image URL when the product has one, and its remaining stock.
                            for(int j=0;j<mapList.size();j++){
                                Map map = mapList.get(j);
                                String product_id = map.get("product_id").toString();
                                Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)),Product.class);
                                if(null!=product){
                                    map.put("product_name",product.getProduct_name());
                                    if(null!=product.getFirst_image_url()){
                                        map.put("first_image_url",aliCDNUrlAuth.getAuthURLA(product.getFirst_image_url()));
                                    }
                                }
                                // last_stock comes from getSkuLastStock, which runs one
                                // aggregation per gift sku.
                                map.put("last_stock",getSkuLastStock(mongoTemplate,map.get("id").toString(),product_id));
                                // spec_array must be present on each gift sku; each entry gains
                                // spec_name and spec_item_name when those are found.
                                JSONArray spec_array = JSONArray.parseArray(map.get("spec_array").toString());
                                JSONArray jsonArray = new JSONArray();
                                for(int l=0;l<spec_array.size();l++){
                                    JSONObject specOne =spec_array.getJSONObject(l);
                                    String spec_id = specOne.getString("spec_id");
                                    Spec spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_id").is(spec_id)), Spec.class);
                                    if(null!=spec){
                                        specOne.put("spec_name",spec.getName());
                                    }
                                    String spec_item_id = specOne.getString("spec_item_id");
                                    SpecItem specItem = mongoTemplate.findOne(Query.query(Criteria.where("spec_item_id").is(spec_item_id)),SpecItem.class);
                                    if(null!=specItem){
                                        specOne.put("spec_item_name",specItem.getName());
                                    }
                                    jsonArray.add(specOne);
                                }
                                map.put("spec_array",jsonArray);
                            }
                            jsonObject.put("skuInfo",mapList);
                        }
                        ruleList.add(jsonObject);
                        slp_count ++;
                        break;
                    }
                }
            }

            /****** 包邮相关的逻辑：优惠后金额达到满足金额且地区匹配时，邮费减免为0 ***********************************************************************/
            if ("postage".equals(ruleName)) {
                log.info("进入包邮活动"+ruleName);
                // Unlike the other rule kinds this loop does not stop at the first tier: any tier
                // reached inside the range sets freight to 0 and records an entry, so several
                // entries can be recorded.
                for (int i = 0; i < satisfyList.size(); i++) {
                    JSONObject satisfyObj = satisfyList.get(i);
                    Double satisfy = satisfyObj.getDouble("satisfy");
                    log.info("包邮活动满足金额"+satisfy);
                    boolean rangeFlag = false;
                    // range entries match by substring: with range "R1" an entry "R1,R2" matches.
                    // An empty range array covers every region, and a null range is compared as
                    // the text "null".
                    JSONArray rangeArray =satisfyObj.getJSONArray("range");
                    if(rangeArray.size()!=0){
                        for(int i1 = 0; i1< rangeArray.size(); i1++){
                            rangeFlag = rangeArray.get(i1).toString().contains(String.valueOf(range));
                            if(rangeFlag) {
                                break;
                            }
                        }
                    }else{
                        rangeFlag = true;
                    }
                    log.info("判断包邮活动地区"+range+"T/F="+rangeFlag);
                    log.info("判断包邮活动金额"+groupDiscountAmount.compareTo(satisfy));
                    log.info("判断包邮活动金额 groupDiscountAmount = " + groupDiscountAmount);
                    // The test uses the discounted amount, so an amount of 120 reduced to 95 does
                    // not reach a 99 tier.
                    if (groupDiscountAmount.compareTo(satisfy) >= 0 && rangeFlag ) {
                        groupDisCountMailingPrice = 0.0;
                        effectiveActivityList.add(activityId);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.putAll(satisfyObj);
                        jsonObject.put("rule_name", ruleName);
                        jsonObject.put("type", ruleType);
                        jsonObject.put("sub_type", ruleSubType);
                        jsonObject.put("activity_type", type);
                        ruleList.add(jsonObject);
                    }
                }
            }
        }
        // A reduction larger than the amount is clamped to 0.
        if(groupDiscountAmount<0){
            groupDiscountAmount=0D;
        }

        if(pro_act_count_info!=null){
            pro_act_count_info.put("jtmj_count",jtmj_count);
            pro_act_count_info.put("mz_count",mz_count);
            pro_act_count_info.put("sj_count",sj_count);
            pro_act_count_info.put("slp_count",slp_count);
        }

        // The amount is rounded to at most two decimals by DecimalFormat "#.##" with its default
        // HALF_EVEN mode, e.g. 33.3333 becomes 33.33; the freight is returned unrounded.
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        Map<String,Double> hashMap=new HashMap<>(2);
        hashMap.put("groupDiscountAmount",Double.valueOf(decimalFormat.format(groupDiscountAmount)));
        hashMap.put("groupDisCountMailingPrice",groupDisCountMailingPrice);
        return hashMap;
    }



    /**
     * Lists a product's active skus for display: spec entries gain spec and item names, _id
     * becomes "id", and lastStock is the total from getSkuLastStock. spec_array must be non-null
     * on every sku.
     */
    public JSONArray getSkuListByProductId(MongoTemplate mongoTemplate, String productId) {
        JSONArray skuArray = new JSONArray();
        List<Sku> skuList = mongoTemplate.find(
            Query.query(Criteria.where("product_id").is(productId)
                .and("is_active").is("Y")), Sku.class);

        for (int s = 0; s < skuList.size(); s++) {
            Sku sku = skuList.get(s);

            // 重新组装规格信息
            JSONArray specArray = sku.getSpec_array();
            JSONArray jsonArray = new JSONArray();
            for (int l = 0; l < specArray.size(); l++) {
                JSONObject specOne = specArray.getJSONObject(l);

                // 获取规格信息
                String spec_id = specOne.getString("spec_id");
                Spec spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_id").is(spec_id)), Spec.class);
                if (null != spec) {
                    specOne.put("spec_name", spec.getName());
                }
                // 获取规格项信息
                String spec_item_id = specOne.getString("spec_item_id");
                SpecItem specItem = mongoTemplate.findOne(Query.query(Criteria.where("spec_item_id").is(spec_item_id)), SpecItem.class);
                if (null != specItem) {
                    specOne.put("spec_item_name", specItem.getName());
                }
                jsonArray.add(specOne);
            }

            sku.setSpec_array(jsonArray);
            // 当前sku最后更新的库存数值
            String skuLastStock = getSkuLastStock(mongoTemplate, sku.get_id().toString(), productId);
            JSONObject skuObj = JSONObject.parseObject(sku.toString());
            skuObj.put("id", skuObj.get("_id").toString());
            skuObj.remove("_id");
            // Integer.parseInt needs the stock total in whole-number form.
            skuObj.put("lastStock", Integer.parseInt(skuLastStock));

            skuArray.add(skuObj);
        }

        return skuArray;

    }

    /**
     * 处理查询mongo数据库返回的数据
     */
    public List<Map> handleDbCursor(DBCursor dbCursor) {
        // Drains the cursor into plain maps, renaming each _id to "id" in string form, e.g. an
        // ObjectId becomes its 24-hex text. A null cursor gives an empty list; the documents are
        // modified in place before being converted.
        List<Map> mapList = new ArrayList<>();
        if (ObjectUtils.isEmpty(dbCursor)) {
            return mapList;
        }
        while (dbCursor.hasNext()) {
            DBObject dbObject = dbCursor.next();
            String id = dbObject.get("_id").toString();
            dbObject.put("id", id);
            dbObject.removeField("_id");
            mapList.add(dbObject.toMap());
        }
        return mapList;
    }

    /**
     * 关于新建定时任务
     */
    public void createActivityScheduJob(Scheduler scheduler, String status, String activityId, SimpleDateFormat simpleDateFormat, String beginTime, String endTime) {
        // Registers Quartz jobs for an activity's automatic start and end, both in the group named
        // by the activity id with the payload {"module_code":"ACTIVITY"}. The start job is created
        // only while status is unexecuted ("0"); the end job is always attempted. Each creation
        // sits in its own try, so a bad beginTime still lets the end job be created; failures are
        // printed, not thrown.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("module_code", "ACTIVITY");
        if (status.equals(ActivityStatus.UNEXECUTED)) {
            try {
                ScheduleJob startJob = ScheduleJob.builder()
                    .job_name(ActivityPrefix.START + activityId)
                    .job_group(activityId)
                    .cron_expression(kr.soltadex.activity.utils.TimeUtils.getCron(simpleDateFormat.parse(beginTime)))
                    .func(jsonObject.toJSONString())
                    .build();
                ScheduleUtils.createScheduleJob(scheduler, startJob);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            ScheduleJob endJob = ScheduleJob.builder()
                .job_name(ActivityPrefix.END + activityId)
                .job_group(activityId)
                .cron_expression(kr.soltadex.activity.utils.TimeUtils.getCron(simpleDateFormat.parse(endTime)))
                .func(jsonObject.toJSONString())
                .build();
            ScheduleUtils.createScheduleJob(scheduler, endJob);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据活动规则计算优惠后金额与运费
     */
    public Map<String, Double> handlePromotionActivityCalculate(AliCDNUrlAuth aliCDNUrlAuth, MongoTemplate mongoTemplate, JSONArray rules, Double groupAmount, Double groupDiscountAmount, Double groupMailingPrice, Double groupDisCountMailingPrice, Double groupCount, HashSet effectiveActivityList, String activityId, String type, List ruleList, String range) {
        // Same rule engine as handlePromotionActivityCalculateV2 without the shared counters:
        // reduce (ladder or looping), discount, coupon, gift and postage, with the same tier
        // choice, the same clamp at 0 and the same two-decimal rounding of the amount.
        Double activityParam = 0.0;
        if ("1".equals(type)) {
            activityParam = groupAmount;
        } else if ("2".equals(type)) {
            activityParam = groupCount;
        }
        for (int r = 0; r < rules.size(); r++) {
            JSONObject ruleObj = rules.getJSONObject(r);

            String ruleName = ruleObj.getString("rule_name");
            String ruleType = ruleObj.getString("type");
            String ruleSubType = ruleObj.getString("sub_type");
            JSONArray itemArray = ruleObj.getJSONArray("ruleItem");
            List<JSONObject> satisfyList = ListUtil.sortArrayByDesc(itemArray, "satisfy");
            //金额 or 数量
            if ("reduce".equals(ruleName)) {
                // 减免
                if ("reduce".equals(ruleType)) {
                    // 阶梯
                    if ("ladder".equals(ruleSubType)) {
                        for (int i = 0; i < satisfyList.size(); i++) {
                            JSONObject satisfyObj = satisfyList.get(i);
                            if (activityParam.compareTo(satisfyObj.getDouble("satisfy")) >= 0) {

                                groupDiscountAmount = groupAmount - satisfyObj.getDouble("reward");
                                effectiveActivityList.add(activityId);

                                JSONObject jsonObject = new JSONObject();
                                jsonObject.putAll(satisfyObj);
                                jsonObject.put("rule_name", ruleName);
                                jsonObject.put("type", ruleType);
                                jsonObject.put("sub_type", ruleSubType);
                                jsonObject.put("activity_type", type);
                                ruleList.add(jsonObject);
                                break;
                            }
                        }

                    }
                    // 满减
                    else if ("satisfy".equals(ruleSubType)) {

                        int satisfyListLength = satisfyList.size();
                        // 只取排序后的第一条规则
                        if (satisfyListLength > 1) {
                            satisfyListLength = 1;
                        }
                        for (int i = 0; i < satisfyListLength; i++) {
                            JSONObject satisfyObj = satisfyList.get(i);

                            // A non-zero top that the param reaches caps the number of steps at
                            // floor(top / satisfy), as in the V2 engine.
                            boolean statisfyFlag = satisfyObj.getDouble("top") != null
                                && satisfyObj.getDouble("top") != 0
                                && activityParam.compareTo(satisfyObj.getDouble("top")) >= 0;
                            if (statisfyFlag) {
                                if (satisfyObj.getDouble("satisfy") == 0) {
                                    groupDiscountAmount = groupAmount;
                                } else {
                                    groupDiscountAmount = groupAmount
                                        - (new Double(satisfyObj.getDouble("top")
                                        / satisfyObj.getDouble("satisfy")).intValue())
                                        * satisfyObj.getDouble("reward");
                                }

                                effectiveActivityList.add(activityId);

                                JSONObject jsonObject = new JSONObject();
                                jsonObject.putAll(satisfyObj);
                                jsonObject.put("rule_name", ruleName);
                                jsonObject.put("type", ruleType);

                                jsonObject.put("sub_type", ruleSubType);
                                jsonObject.put("activity_type", type);
                                ruleList.add(jsonObject);

                                break;
                            }
                            // A plain if here, but the branch before it always breaks, so it
                            // behaves like the else-if in the V2 engine.
                            if (activityParam.compareTo(satisfyObj.getDouble("satisfy")) >= 0) {

                                if (satisfyObj.getDouble("satisfy") == 0) {
                                    groupDiscountAmount = groupAmount;
                                } else {
                                    groupDiscountAmount = groupAmount
                                        - (new Double(activityParam
                                        / satisfyObj.getDouble("satisfy")).intValue())
                                        * satisfyObj.getDouble("reward");
                                }
                                effectiveActivityList.add(activityId);

                                JSONObject jsonObject = new JSONObject();
                                jsonObject.putAll(satisfyObj);
                                jsonObject.put("rule_name", ruleName);
                                jsonObject.put("type", ruleType);
                                jsonObject.put("sub_type", ruleSubType);
                                jsonObject.put("activity_type", type);
                                ruleList.add(jsonObject);

                                break;
                            }
                        }
                    }

                }
                // 折扣
                else if ("discount".equals(ruleType)) {
                    for (int i = 0; i < satisfyList.size(); i++) {
                        JSONObject satisfyObj = satisfyList.get(i);
                        if (activityParam.compareTo(satisfyObj.getDouble("satisfy")) >= 0) {
                            groupDiscountAmount = groupAmount * satisfyObj.getDouble("reward") / 10;
                            effectiveActivityList.add(activityId);

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putAll(satisfyObj);
                            jsonObject.put("rule_name", ruleName);
                            jsonObject.put("type", ruleType);
                            jsonObject.put("sub_type", ruleSubType);
                            jsonObject.put("activity_type", type);
                            ruleList.add(jsonObject);

                            break;
                        }
                    }
                }
            }

            //处理优惠券
            if ("coupon".equals(ruleName)) {
                for (int i = 0; i < satisfyList.size(); i++) {
                    JSONObject satisfyObj = satisfyList.get(i);
                    if (activityParam.compareTo(satisfyObj.getDouble("satisfy")) >= 0) {
                        effectiveActivityList.add(activityId);
                        String couponTypeIds = satisfyObj.getString("couponTypeIds");

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.putAll(satisfyObj);
                        jsonObject.put("rule_name", ruleName);
                        jsonObject.put("type", ruleType);
                        jsonObject.put("sub_type", ruleSubType);
                        jsonObject.put("activity_type", type);
                        jsonObject.put("couponTypeIds", couponTypeIds);
                        String[] couponIds = couponTypeIds.split(",");
                        List<ObjectId> objectIds = new ArrayList<>();
                        for (int j = 0; j < couponIds.length; j++) {
                            objectIds.add(new ObjectId(couponIds[j]));
                        }
                        if (objectIds.size() > 0) {
                            DBCursor dbObjects = mongoTemplate.getCollection("def_coupon_type").find(new BasicDBObject("_id", new BasicDBObject("$in", objectIds)));
                            jsonObject.put("couponInfo", handleDbCursor(dbObjects));
                        }
                        ruleList.add(jsonObject);
                        break;
                    }
                }
            }
            // 处理赠品
            if ("gift".equals(ruleName)) {
                for (int i = 0; i < satisfyList.size(); i++) {
                    JSONObject satisfyObj = satisfyList.get(i);
                    if (activityParam.compareTo(satisfyObj.getDouble("satisfy")) >= 0) {
                        effectiveActivityList.add(activityId);
                        String skuIds = satisfyObj.getString("skuIds");

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.putAll(satisfyObj);
                        jsonObject.put("rule_name", ruleName);
                        jsonObject.put("type", ruleType);
                        jsonObject.put("sub_type", ruleSubType);
                        jsonObject.put("activity_type", type);
                        jsonObject.put("skuIds", skuIds);
                        String[] skuArr = skuIds.split(",");
                        List<ObjectId> objectIds = new ArrayList<>();
                        for (int j = 0; j < skuArr.length; j++) {
                            objectIds.add(new ObjectId(skuArr[j]));
                        }
                        if (objectIds.size() > 0) {
                            DBCursor dbObjects = mongoTemplate.getCollection("def_sku").find(new BasicDBObject("_id", new BasicDBObject("$in", objectIds)));
                            List<Map> mapList = handleDbCursor(dbObjects);
                            // 处理sku信息
                            for (int j = 0; j < mapList.size(); j++) {
                                Map map = mapList.get(j);

                                // 赠品信息添加商品名称\商品主图
                                String product_id = map.get("product_id").toString();
                                // A gift sku whose product is not found gets no name or image.
                                Product product = mongoTemplate
                                    .findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                                if (null != product) {
                                    map.put("product_name", product.getProduct_name());
                                    if (null != product.getFirst_image_url()) {
                                        map.put("first_image_url", aliCDNUrlAuth.getAuthURLA(product.getFirst_image_url()));
                                    }
                                }
                                // get last stock
                                map.put("last_stock", getSkuLastStock(mongoTemplate, map.get("id").toString(), product_id));
                                // 重新组装规格信息
                                JSONArray spec_array = JSONArray.parseArray(map.get("spec_array").toString());
                                JSONArray jsonArray = new JSONArray();
                                for (int l = 0; l < spec_array.size(); l++) {
                                    JSONObject specOne = spec_array.getJSONObject(l);

                                    // 获取规格信息
                                    String spec_id = specOne.getString("spec_id");
                                    Spec spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_id").is(spec_id)), Spec.class);
                                    if (null != spec) {
                                        specOne.put("spec_name", spec.getName());
                                    }
                                    // 获取规格项信息
                                    String spec_item_id = specOne.getString("spec_item_id");
                                    SpecItem specItem = mongoTemplate.findOne(Query.query(Criteria.where("spec_item_id").is(spec_item_id)), SpecItem.class);
                                    if (null != specItem) {
                                        specOne.put("spec_item_name", specItem.getName());
                                    }
                                    jsonArray.add(specOne);
                                }
                                map.put("spec_array", jsonArray);
                            }
                            jsonObject.put("skuInfo", mapList);
                        }
                        ruleList.add(jsonObject);
                        break;
                    }
                }
            }
            //包邮
            if ("postage".equals(ruleName)) {
                log.info("进入包邮活动" + ruleName);
                for (int i = 0; i < satisfyList.size(); i++) {
                    JSONObject satisfyObj = satisfyList.get(i);
                    Double satisfy = satisfyObj.getDouble("satisfy");
                    log.info("包邮活动满足金额" + satisfy);
                    boolean rangeFlag = false;
                    JSONArray rangeArray = satisfyObj.getJSONArray("range");
                    if(rangeArray.size() != 0){
                        for (int i1 = 0; i1 < rangeArray.size(); i1++) {
                            rangeFlag = rangeArray.get(i1).toString().contains(String.valueOf(range));
                            if (rangeFlag){
                               break;
                            }
                        }
                    }else{
                        rangeFlag = true;
                    }
                    log.info("判断包邮活动地区" + range + "T/F="+ rangeFlag);
                    log.info("判断包邮活动金额" + groupDiscountAmount.compareTo(satisfy));
                    log.info("判断包邮活动金额 groupDiscountAmount = " + groupDiscountAmount );
                    if (groupDiscountAmount.compareTo(satisfy) >= 0 && rangeFlag) {
                        groupDisCountMailingPrice = 0.0;
                        effectiveActivityList.add(activityId);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.putAll(satisfyObj);
                        jsonObject.put("rule_name", ruleName);
                        jsonObject.put("type", ruleType);
                        jsonObject.put("sub_type", ruleSubType);
                        jsonObject.put("activity_type", type);
                        ruleList.add(jsonObject);
                    }
                }
            }
        }
        if (groupDiscountAmount < 0) {
            groupDiscountAmount = 0.0;
        }
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        Map<String, Double> hashMap = new HashMap<>(2);
        hashMap.put("groupDiscountAmount", Double.valueOf(decimalFormat.format(groupDiscountAmount)));
        hashMap.put("groupDisCountMailingPrice", groupDisCountMailingPrice);
        return hashMap;
    }

    /**
     * 处理同一商品在多个活动中的重复计算
     *
     * @param param                  每个活动的计算结果，按活动id聚合
     * @param groupDiscountAmount    优惠后金额
     * @param groupAmount            活动金额
     * @param mailingPriceAmount     运费处理后金额
     * @param groupCount             活动下商品数量
     * @return 去重后的商品信息与金额
     */
    public Map<String, Object> handleActivityProductAmountByrules(Map<String, Object> param,
                                                                  Double groupDiscountAmount,
                                                                  Double groupAmount,
                                                                  Double mailingPriceAmount,
                                                                  Double groupCount) {
        // Walks every activity snapshot in param, keeping each product line the first time it
        // appears and recomputing the figures when a line appears again under another activity.
        // When nothing repeats, the amounts, freight and count passed in come back unchanged
        // together with all lines. HashMap iteration order decides which activity keeps a shared
        // line.
        Map<String, Object> result = new HashMap<String, Object>();

        // 用于处理同个产品重叠计算
        List<String> pro_ids_list = new ArrayList<>();
        List<String> sku_ids_list = new ArrayList<>();

        List<JSONObject> new_productInfo = new ArrayList<>();

        for (String activityId : param.keySet()) {
            log.info("#循环活动信息：activityId = " + activityId);
            JSONObject activity_handle_info = (JSONObject) param.get(activityId);


            activity_handle_info.getDouble("groupDiscountAmount");


            List<JSONObject> productInfo = (List<JSONObject>) activity_handle_info.get("productInfo");
            log.info("##当前活动商品数量：productInfo.size = " + productInfo.size());
            for (JSONObject pro_json : productInfo) {

                String product_id = pro_json.getString("product_id");
                String sku_id = pro_json.getString("sku_id");

                log.info("###处理当前活动商品id：" + product_id);
                log.info("###处理当前活动商品sku_id：" + sku_id);
                // A line counts as seen when its product id and its sku id are each already in
                // their lists, checked separately, so product P1 with sku K2 counts as seen after
                // lines P1/K1 and P2/K2.
                boolean activity_handle_result = pro_ids_list.contains(product_id) && sku_ids_list.contains(sku_id);
                log.info("###判断当前商品是否在其他活动中处理："+ activity_handle_result);
                // 处理重叠情况
                if (pro_ids_list.contains(product_id) && sku_ids_list.contains(sku_id)) {

                    log.info("####商品信息经过处理，避免重叠根据规则重新计算金额 扣除当前商品计算的金额");

                    // 扣除当前商品计算的金额
                    groupCount -= 1;
                    // Every repeated line lowers the count by one whatever its num, and clears the
                    // freight and both amounts before they are recomputed below.
                    mailingPriceAmount = 0.0;

                    groupAmount = 0.0;
                    groupDiscountAmount = 0.0;

                    Double temp_groupDiscountAmount = activity_handle_info.getDouble("groupDiscountAmount");
                    Double temp_groupDisCountMailingPrice = activity_handle_info.getDouble("groupDisCountMailingPrice");
                    for (String temp_activity_id : param.keySet()) {
                        JSONObject temp_activity = (JSONObject) param.get(temp_activity_id);

                        Double other_groupDiscountAmount = temp_activity.getDouble("groupDiscountAmount");

                        // If any snapshot's discounted amount differs from this activity's, both
                        // amounts become this activity's discounted amount; the freight always
                        // becomes this activity's post-rule freight. When all snapshots are equal,
                        // both amounts stay 0.
                        if (other_groupDiscountAmount > temp_groupDiscountAmount
                            || other_groupDiscountAmount < temp_groupDiscountAmount) {
                            groupDiscountAmount = temp_groupDiscountAmount;
                            groupAmount = temp_groupDiscountAmount;
                        }

                        mailingPriceAmount = temp_groupDisCountMailingPrice;
                    }
                } else {
                    pro_ids_list.add(product_id);
                    sku_ids_list.add(sku_id);
                    new_productInfo.add(pro_json);
                }
            }
        }

        result.put("productInfo", new_productInfo);
        result.put("groupDiscountAmount", groupDiscountAmount);
        result.put("mailingPriceAmount", mailingPriceAmount);
        result.put("groupAmount", groupAmount);
        result.put("groupCount", groupCount);

        log.info("########当前计算活动下商品是否存在重复计算######## result：" + result.toString());
        return result;
    }

    /**
     * The prefixes activity ids start with; the same literals appear in the startsWith checks and
     * activity_type comparisons of this class.
     */
    public interface ActivityNamePrefix {
        String PROMOTION = "PA";
        String SECKILL = "SA";
        String DISCOUNT = "DIS";
    }

    /**
     * Prefixes of the Quartz job names, joined with the activity id as in createActivityScheduJob
     * and baseEndActivity.
     */
    public interface ActivityPrefix {
        String START = "START";
        String END = "END";
    }

    /**
     * Status codes stored as strings in activity documents; queries compare them as strings, so a
     * status stored as the number 1 does not match "1".
     */
    public interface ActivityStatus {
        /**
         * 未执行
         */
        String UNEXECUTED = "0";
        /**
         * 进行中
         */
        String EXECUTING = "1";
        /**
         * 暂停
         */
        String PAUSE = "2";
        /**
         * 结束
         */
        String END = "3";
    }
}
