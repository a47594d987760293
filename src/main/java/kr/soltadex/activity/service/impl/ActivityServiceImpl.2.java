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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import kr.soltadex.activity.utils.TimeBucket;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.common.exception.ServiceException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class ActivityServiceImpl {
    private static final Logger log = LoggerFactory.getLogger(ActivityServiceImpl.class);

    /**
     * Checks whether the activity being modified clashes with other activities and throws
     * ServiceException with a readable message on the first clash found. Returning normally means
     * no clash. Only the types PA, SA and DIS are checked; any other type passes.
     */
    public void operationalByModifyActivities(MongoTemplate mongoTemplate, JSONObject paramJson) {
        DBCollection collection = mongoTemplate.getCollection("def_store_product");


        String activityType = paramJson.getString("activity_type");
        String product_no = paramJson.getString("product_no");
        if(StringUtils.isEmpty(product_no)){
            product_no="";
        }
        String actiityId = paramJson.getString("activity_id");

        String productIds = paramJson.getString("product_id");
        String isAll = paramJson.getString("is_all");
        String corp_code = paramJson.getString("corp_code");
        JSONArray rules = paramJson.getJSONArray("rules");

        JSONArray store_ids = paramJson.getJSONArray("store_ids");
        String store_ids_str = "";
        if (ObjectUtils.isNotEmpty(store_ids)) {
            for (int i = 0; i < store_ids.size(); i++) {
                // Each element is cast to String, so store_ids must hold strings only.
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
        // "Y" is the no-overlap marker. It is replaced by the overlap message when the time ranges
        // meet, and reset to "Y" after each stored activity, so an overlap with one activity never
        // carries into the next.
        String union_result = "Y";
        if ("PA".equals(activityType)) {
            // Statuses are compared as strings.
            String activity_find_status = "0,1,2";

            DBCursor find_activityObjs = null;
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
                // Skips the stored copy of the activity being edited, so it is not compared with
                // itself.
                if (actiityId.equals(act_id))
                    continue;


                // Postage rules may coexist with any activity. If the first rule of either the
                // stored activity or the new one is "postage", this pair is not checked. Only rule
                // 0 is looked at.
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
                    act_store_flag="0";
                    act_store_ids="";
                }
                //商品参与规则，是否全品，指定商品
                BasicDBObject product_condition = (BasicDBObject) act.get("product_condition");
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
                // A non-null union means the two time ranges overlap. The end is read through
                // Long.valueOf, so getEndTime must hold a millisecond number as text.
                if (null != union) {
                    union_result = "该时间段" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(union.getStart()) + "-" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.valueOf(union.getEndTime())) + "存在" + product_no + "商品参加其他活动！已参加了：" + act_id;
                }
                // Still "Y" here only when the ranges do not overlap.
                log.info("shifou jinru union_result = " + union_result);

                //如果不等于Y就进行判断
                if (!"Y".equals(union_result)) {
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
                            throw new ServiceException(union_result);
                        }
                        //0全部门店参与时判断全门店标识
                        // 修改为全门店参与或者商品匹配得上相应提示
                        if ("0".equals(store_flag)) {
                            // Products shared by both activities: the comma-separated new ids
                            // intersected with the stored condition list. For example, "a,b,c" and
                            // "b,d" leave {b}.
                            HashSet<String> set = new HashSet<String>(Arrays.asList(productIds.split(",")));
                            set.retainAll(Arrays.asList(pro_condition.split(",")));

                            //判断有匹配的商品或全品参与
                            if (set.size() > 0 || "Y".equals(isAll)) {
                                for (String product_id : set) {
                                    pro_no_query = new Query(Criteria.where("product_id").is(product_id).and("corp_code").is(corp_code).and("is_active").is("Y"));
                                    Product temp_pro = mongoTemplate.findOne(pro_no_query, Product.class);
                                    // Builds the product numbers for the message with a trailing
                                    // comma. Two matches give "P1,P2,".
                                    temp_pro_strs += temp_pro.getProduct_no() + ",";
                                }


                                // When the request names a product number, the message already
                                // contains it, so the duplicate list is left out.
                                if (!"".equals(product_no)) {
                                    throw new ServiceException(union_result);
                                } else {
                                    throw new ServiceException(union_result + "---重复商品：" + temp_pro_strs + "请查阅处理，谢谢");
                                }
                            }

                        }


                        // Reached when the new activity is not all-store, or when it is all-store
                        // but has no shared product and is not all-product. The shared-product
                        // check is then repeated.
                        HashSet<String> set = new HashSet<String>(Arrays.asList(productIds.split(",")));
                        set.retainAll(Arrays.asList(pro_condition.split(",")));
                        if (set.size() > 0) {
                            for (String product_id : set) {
                                pro_no_query = new Query(Criteria.where("product_id").is(product_id).and("corp_code").is(corp_code).and("is_active").is("Y"));
                                Product temp_pro = mongoTemplate.findOne(pro_no_query, Product.class);
                                temp_pro_strs += temp_pro.getProduct_no() + ",";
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
                                    temp_pro_strs += temp_pro.getProduct_no() + ",";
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
                            set.retainAll(Arrays.asList(act_store_ids.split(",")));
                            if (set.size() > 0) {
                                //由于所选门店有相交，所以需要判断商品是否全品参与
                                if ("Y".equals(isAll) || "Y".equals(pro_is_all)) {
                                    throw new ServiceException(union_result);
                                }

                                //商品有相交
                                HashSet<String> set1 = new HashSet<String>(Arrays.asList(productIds.split(",")));
                                set1.retainAll(Arrays.asList(pro_condition.split(",")));
                                if (set1.size() > 0) {
                                    for (String product_id : set1) {
                                        pro_no_query = new Query(Criteria.where("product_id").is(product_id).and("corp_code").is(corp_code).and("is_active").is("Y"));
                                        Product temp_pro = mongoTemplate.findOne(pro_no_query, Product.class);
                                        temp_pro_strs += temp_pro.getProduct_no() + ",";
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
                    // Resets the marker before the next stored activity.
                    union_result = "Y";
                }
            }
        } else if ("SA".equals(activityType)) {
            // For SA and DIS, any promotion document that has a promotion_activity_id and lists
            // one of the new product ids blocks the change. This query does not filter by status,
            // corp or is_active.
            count = mongoTemplate.getCollection("def_promotion_activity").find(
                    new BasicDBObject("promotion_activity_id",
                            new BasicDBObject("$ne", null)).append("product_id",
                            new BasicDBObject("$in", Arrays.asList(productIds.split(","))))).count();

            if (count > 0) {
                throw new ServiceException("已有商品参加其他活动！");
            }

            //判断其他秒杀活动中是否有此商品在参加
            BasicDBList basicDBList = new BasicDBList();
            // Looks for other seckill activities holding any of the same products. Status "3",
            // inactive documents and this activity's own _id are excluded.
            basicDBList.add(new BasicDBObject("status", new BasicDBObject("$ne", "3")));
            basicDBList.add(new BasicDBObject("is_active", "Y"));
            basicDBList.add(new BasicDBObject("_id", new BasicDBObject("$ne", actiityId)));
            basicDBList.add(new BasicDBObject("product_id",
                    new BasicDBObject("$in", Arrays.asList(productIds.split(",")))));
            count = mongoTemplate.getCollection("def_seckill_activity").find(new BasicDBObject("$and", basicDBList)).count();
            if (count > 0) {
                throw new ServiceException("已有商品参加其他活动！");
            }
        } else if ("DIS".equals(activityType)) {
            count = mongoTemplate.getCollection("def_promotion_activity").find(
                    new BasicDBObject("promotion_activity_id",
                            new BasicDBObject("$ne", null)).append("product_id",
                            new BasicDBObject("$in", Arrays.asList(productIds.split(","))))).count();

            if (count > 0) {
                throw new ServiceException("已有商品参加其他活动！");
            }
            //判断其他折扣活动中是否有此商品在参加
            String[] pids = productIds.split(",");
            // Each pass builds the same query over the whole productIds list, so the first pass
            // already decides the outcome.
            for (int i = 0; i < pids.length; i++) {

                BasicDBList basicDBList = new BasicDBList();
                basicDBList.add(new BasicDBObject("status", new BasicDBObject("$ne", "3")));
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
     * Returns the ids of the given activities that apply to the given store and product. Both
     * storeId and productId may be comma-separated lists, and a match on any one element counts.
     * The result keeps input order and is empty when nothing matches.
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
            // A missing store flag is treated as all stores.
            if (StringUtils.isEmpty(act_store_flag)) {
                act_store_flag = "0";
            }
            BasicDBList act_store_ids_array = (BasicDBList) act.get("store_ids");
            String act_store_ids = "";
            // A missing store_ids field leaves an empty string, which splits into a single empty
            // element.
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
            // All-store activity: it applies when it covers all products or shares at least one
            // product id.
            if ("0".equals(act_store_flag)) {
                if ("Y".equals(act_product_is_all)) {
                    result.add(act_id);
                } else {
                    HashSet<String> set = new HashSet<>(Arrays.asList(productId.split(",")));
                    set.retainAll(Arrays.asList(act_product_ids.split(",")));
                    if (set.size() > 0) {
                        result.add(act_id);
                    }
                }
            } else {
                // Store-specific activity: a store must be shared first, then the same product
                // test applies.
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
}
