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
import kr.soltadex.activity.utils.TimeBucket;
import kr.soltadex.common.exception.ServiceException;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Checks that edited promotion (PA), seckill (SA) and discount (DIS) activities do not share
 * products with other activities. Each check signals a conflict by throwing ServiceException. Any
 * other activity_type passes without a check.
 */
public class ActivityServiceImpl {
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
        // The same count is reused by every query. Each check throws on its first non-zero result,
        // so later checks run only when earlier ones found nothing.
        int count = 0;
        // 运营活动编辑
        if ("PA".equals(activityType)) {
            // 1.查询是否是全选
            DBObject activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", actiityId));
            // The activity being edited must exist: findOne returns null for an unknown id, and
            // calling get on that null throws before any check runs.
            JSONObject productCondition = JSONObject.parseObject(JSONObject.toJSONString(activityObj.get("product_condition")));
            // Products are checked only when the stored activity was not all-products ("N"). An
            // activity already saved as all-products skips every promotion-activity check here.
            if ("N".equals(productCondition.getString("is_all"))) {
                // 新编辑的是选择商品来参加活动的
                if ("Y".equals(isAll)) {
                    // 2.查询参加运营活动的商品是否参与其他活动
                    BasicDBList basicDBList = new BasicDBList();
                    // Two conditions on the same field need a $and list, because appending the key
                    // twice to one BasicDBObject would keep only the last value. Together they
                    // match products tied to some promotion activity other than this one.
                    basicDBList.add(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne", null)));
                    basicDBList.add(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne", actiityId)));
                    // 判断全部商品是否参与了其他运营活动
                    count = mongoTemplate.getCollection("def_product").find(new BasicDBObject("$and", basicDBList)).count();
                    if (count > 0) {
                        throw new ServiceException("已有商品参加其他活动！");
                    }

                    // 2.查询是否参与秒杀活动
                    BasicDBList basicDBList1 = new BasicDBList();
                    basicDBList1.add(new BasicDBObject("status", new BasicDBObject("$ne", "3")));
                    basicDBList1.add(new BasicDBObject("is_active", "Y"));
                    basicDBList1.add(new BasicDBObject("product_id", new BasicDBObject("$ne", null)));
                    // This query has no product filter and does not exclude this activity. Any
                    // active seckill whose status is not "3" and that has a product blocks
                    // switching to all products.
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
                    basicDBList1.add(new BasicDBObject("status", new BasicDBObject("$ne", "3")));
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
            count = mongoTemplate.getCollection("def_promotion_activity").find(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne", null)).append("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(",")))))
                    .count();
            if (count > 0) {
                throw new ServiceException("已有商品参加其他活动！");
            }

            // 3.查询参加秒杀活动商品是否有其他的秒杀活动
            BasicDBList basicDBList = new BasicDBList();
            basicDBList.add(new BasicDBObject("status", new BasicDBObject("$ne", "3")));
            basicDBList.add(new BasicDBObject("is_active", "Y"));
            // Excluding this seckill's own id lets it be saved again with its current products
            // without conflicting with itself.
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
            count = mongoTemplate.getCollection("def_promotion_activity").find(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne", null)).append("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(","))))).count();
            if (count > 0) {
                throw new ServiceException("已有商品参加其他活动！");
            }
            String[] pids = productIds.split(",");
            for (int i = 0; i < pids.length; i++) {
                // 2.是否参与其他折扣活动
                BasicDBList basicDBList = new BasicDBList();
                basicDBList.add(new BasicDBObject("status", new BasicDBObject("$ne", "3")));
                basicDBList.add(new BasicDBObject("is_active", "Y"));
                // Excludes this discount activity itself. Only other active discounts whose status
                // is not "3" and that share a product cause a conflict.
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

        // Store-level product records. Only the promotion-activity branch below uses them.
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
        // Joins the store ids with commas so the queries below can split them back. For example,
        // ["s1","s2"] becomes "s1,s2". Every element must be a String or the cast throws. An empty
        // array leaves "", which splits to [""].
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
        // Declared but never assigned in this method.
        DBCollection storeProductList = null;
        DBCursor db_cursor = null;
        DBObject db_object = null;
        // 运营活动编辑
        if ("PA".equals(activityType)) {
            DBObject activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", actiityId));
            JSONObject.parseObject(JSONObject.toJSONString(activityObj.get("product_condition")));

            if ("Y".equals(isAll)) {
                // 判断是否面向全部的门店商品
                if ("0".equals(store_flag)) {
                    // 全部门店内的商品 将符合条件的所有商品查出来
                    count = sp_collection.find(new BasicDBObject("promotion_activity_ids",
                            new BasicDBObject("$ne", null)).append("corp_code", corp_code)
                    ).count();
                    // The count above only decides whether this cursor is walked. It runs the same
                    // query again to read promotion_activity_ids.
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
                    // Only store_flag "0" (all stores) or "1" (listed stores) is accepted. Any
                    // other value, including null, rejects the edit.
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
                        // Skips the activity being edited, comparing against the string form of
                        // its stored _id.
                        if (s.equals(activityObj.get("_id").toString())) continue;
                        // Only activities whose status is "0", "1" or "2" are compared. The values
                        // are matched as strings, and activities in any other status are ignored.
                        activity_find_status = "0,1,2";
                        find_activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", s).append("status",
                                new BasicDBObject("$in", Arrays.asList(activity_find_status.split(",")))));
                        if (find_activityObj == null) continue;

                        act_begin_time = (String) find_activityObj.get("begin_time");
                        act_end_time = (String) find_activityObj.get("end_time");
                        timeBucketAll = new TimeBucket[]{new TimeBucket(beginTime, endTime), new TimeBucket(act_begin_time, act_end_time)};
                        // A non-null result from TimeBucket.union counts as a time conflict. Its
                        // start and end are shown in the error message.
                        union = TimeBucket.union(timeBucketAll);
                        if (null != union) {
                            rules = (BasicDBList) find_activityObj.get("rules");
                            BasicDBList now_act_rules = (BasicDBList) activityObj.get("rules");
                            if (ObjectUtil.isNotEmpty(rules)) {
                                // Only the first rule of each activity is read. The edit is
                                // rejected only when neither first rule is named "postage". For
                                // example, an overlapping activity whose first rule is postage is
                                // allowed.
                                if_postage = (BasicDBObject) rules.get(0);
                                // The edited activity must have at least one rule whenever an
                                // overlap is found, because get(0) on an empty or missing list
                                // throws.
                                now_act_if_postage = (BasicDBObject) now_act_rules.get(0);
                                if (!"postage".equals(if_postage.getString("rule_name")) && !"postage".equals(now_act_if_postage.getString("rule_name"))) {
                                    throw new ServiceException("该时间段" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(union.getStart()) + "-" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.valueOf(union.getEndTime())) + "商品参加其他活动！");
                                }
                            } else {
                                // An overlapping activity without rules rejects the edit rather
                                // than being skipped.
                                throw new ServiceException("未获取到活动规则信息");
                            }
                        }
                    }
                }

                // The seckill check runs only for this corp_code. It is scoped to the corp, not to
                // the selected products, so any matching active seckill in that corp blocks the
                // edit.
                if ("C10021".equals(corp_code)) {
                    // 2.查询是否参与秒杀活动
                    count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject()
                            .append("status", new BasicDBObject("$ne", "3"))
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
                // reads store-level products filtered by the selected products and by store_ids,
                // whatever store_flag says.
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
                    db_cursor = sp_collection.find(new BasicDBObject("promotion_activity_ids",
                            new BasicDBObject("$ne", null)).append("corp_code", corp_code)
                            .append("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(","))))
                            .append("store_id", new BasicDBObject("$in", Arrays.asList(store_ids_str.split(","))))
                    );
                    while (db_cursor.hasNext()) {
                        db_object = db_cursor.next();
                        store_pro_act_ids = (List) db_object.get("promotion_activity_ids");
                        // Unlike the all-products branch, ids are not deduplicated here. An
                        // activity shared by several store products is fetched once per store
                        // product.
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
                                        throw new ServiceException("该时间段" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(union.getStart()) + "-" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.valueOf(union.getEndTime())) + "商品参加其他活动！");
                                    }
                                } else {
                                    throw new ServiceException("未获取到活动规则信息");
                                }
                            }
                        }
                    }
                }

                // 2.查询是否参与秒杀活动
                if ("C10021".equals(corp_code)) {
                    count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject()
                            .append("status", new BasicDBObject("$ne", "3"))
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
            count = mongoTemplate.getCollection("def_promotion_activity").find(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne", null)).append("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(",")))))
                    .count();
            if (count > 0) {
                throw new ServiceException("已有商品参加其他活动！");
            }

            // 3.查询参加秒杀活动商品是否有其他的秒杀活动
            BasicDBList basicDBList = new BasicDBList();
            basicDBList.add(new BasicDBObject("status", new BasicDBObject("$ne", "3")));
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
            count = mongoTemplate.getCollection("def_promotion_activity").find(new BasicDBObject("promotion_activity_id", new BasicDBObject("$ne", null)).append("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(","))))).count();
            if (count > 0) {
                throw new ServiceException("已有商品参加其他活动！");
            }
            String[] pids = productIds.split(",");
            for (int i = 0; i < pids.length; i++) {
                // 2.是否参与其他折扣活动
                BasicDBList basicDBList = new BasicDBList();
                basicDBList.add(new BasicDBObject("status", new BasicDBObject("$ne", "3")));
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
}
