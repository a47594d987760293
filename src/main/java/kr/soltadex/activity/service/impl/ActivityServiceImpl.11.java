package kr.soltadex.activity.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kr.soltadex.activity.entity.ScheduleJob;
import kr.soltadex.activity.utils.ListUtil;
import kr.soltadex.activity.utils.ScheduleUtils;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.common.util.AliCDNUrlAuth;
import org.apache.commons.lang3.ObjectUtils;
import org.bson.types.ObjectId;
import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Activity helpers for sku lookup, promotion pricing, dedupe across activities and start/end
 * scheduling.
 */
public class ActivityServiceImpl {
    private static final Logger log = LoggerFactory.getLogger(ActivityServiceImpl.class);

    /**
     * Only active skus of the product are returned. Each spec entry gains "spec_name" and
     * "spec_item_name" when those records exist.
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
            // The sku is round-tripped through its JSON text so "_id" can be renamed to a string
            // "id".
            JSONObject skuObj = JSONObject.parseObject(sku.toString());
            skuObj.put("id", skuObj.get("_id").toString());
            skuObj.remove("_id");
            skuObj.put("lastStock", Integer.parseInt(skuLastStock));

            skuArray.add(skuObj);
        }

        return skuArray;

    }

    /**
     * 处理查询mongo数据库返回的数据
     */
    public List<Map> handleDbCursor(DBCursor dbCursor) {
        List<Map> mapList = new ArrayList<>();
        // A null cursor gives an empty list, never null.
        if (ObjectUtils.isEmpty(dbCursor)) {
            return mapList;
        }
        while (dbCursor.hasNext()) {
            DBObject dbObject = dbCursor.next();
            // "_id" is replaced by its string form under "id" before conversion to a map.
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
        // Type "1" compares the amount and type "2" the item count. Any other type compares 0.0,
        // so only tiers with a satisfy of 0 or below can match.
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
            // Tiers are sorted by "satisfy" from highest to lowest, so the first tier the param
            // reaches is the best one, and each break keeps it to one tier per rule.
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

                                // The reward is taken from the original groupAmount, not from an
                                // earlier rule's result. A later reduce or discount rule in the
                                // array replaces an earlier one instead of stacking with it. With
                                // tiers 200→30 and 100→10, an amount of 250 gives 220.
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

                        // Only the highest "satisfy" tier is tried, so a param below it gets no
                        // reduction even when a lower tier would fit.
                        int satisfyListLength = satisfyList.size();
                        // 只取排序后的第一条规则
                        if (satisfyListLength > 1) {
                            satisfyListLength = 1;
                        }
                        for (int i = 0; i < satisfyListLength; i++) {
                            JSONObject satisfyObj = satisfyList.get(i);

                            // A positive "top" caps how many times the reward repeats, counted as
                            // whole multiples of "satisfy" within "top". With satisfy 100, reward
                            // 10 and top 300, a param of 450 gives int(300 / 100) = 3, so 450 - 30
                            // = 420.
                            boolean statisfyFlag = satisfyObj.getDouble("top") != null
                                && satisfyObj.getDouble("top") != 0
                                && activityParam.compareTo(satisfyObj.getDouble("top")) >= 0;
                            if (statisfyFlag) {
                                // A zero threshold leaves the amount unchanged and keeps the
                                // division below from dividing by zero.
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
                            // This is reached when "top" is absent, zero or not yet reached, and
                            // the reward repeats once per whole "satisfy" in the param. With
                            // satisfy 100 and reward 10, an amount of 250 gives int(250 / 100) =
                            // 2, so 250 - 20 = 230.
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
                            // The reward is on a ten-point scale, so a reward of 8 turns 200 into
                            // 160.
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
                        // "couponTypeIds" must be present and hold comma-separated hex ObjectIds,
                        // or building the ObjectIds throws.
                        String[] couponIds = couponTypeIds.split(",");
                        List<ObjectId> objectIds = new ArrayList<>();
                        for (int j = 0; j < couponIds.length; j++) {
                            objectIds.add(new ObjectId(couponIds[j]));
                        }
                        if (objectIds.size() > 0) {
                            // Coupon definitions are attached with "_id" turned into a string
                            // "id", in the form produced by handleDbCursor.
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
                                // Each gift sku's product must exist, since its name is read
                                // without a null check.
                                Product product = mongoTemplate
                                    .findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                                map.put("product_name", product.getProduct_name());
                                if (null != product.getFirst_image_url()) {
                                    // The main image is stored as a URL signed through
                                    // aliCDNUrlAuth, not the stored path.
                                    map.put("first_image_url", aliCDNUrlAuth.getAuthURLA(product.getFirst_image_url()));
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
                // This loop has no break, so every qualifying tier adds its own entry to ruleList.
                // The check uses groupDiscountAmount, which holds the result of any reduce rule
                // earlier in the array, so rule order changes whether postage is waived.
                for (int i = 0; i < satisfyList.size(); i++) {
                    JSONObject satisfyObj = satisfyList.get(i);
                    Double satisfy = satisfyObj.getDouble("satisfy");
                    log.info("包邮活动满足金额" + satisfy);
                    boolean rangeFlag = false;
                    JSONArray rangeArray = satisfyObj.getJSONArray("range");
                    // An empty "range" list means every region qualifies. Otherwise a region
                    // matches when any entry contains the given range text. The list itself must
                    // be present.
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
        // Reductions can exceed the amount, so the result is held at zero.
        if (groupDiscountAmount < 0) {
            groupDiscountAmount = (double) 0;
        }
        // The amount is rounded to at most two decimals, e.g. 99.999 becomes 100. The mailing
        // price is returned as computed, without rounding.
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
        Map<String, Object> result = new HashMap<String, Object>();

        // 用于处理同个产品重叠计算
        List<String> pro_ids_list = new ArrayList<>();
        List<String> sku_ids_list = new ArrayList<>();

        List<JSONObject> new_productInfo = new ArrayList<>();

        // The first activity in the map's iteration order that lists a product and sku keeps it,
        // so the result depends on the order of the map passed in.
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
                boolean activity_handle_result = pro_ids_list.contains(product_id) && sku_ids_list.contains(sku_id);
                log.info("###判断当前商品是否在其他活动中处理："+ activity_handle_result);
                // 处理重叠情况
                if (pro_ids_list.contains(product_id) && sku_ids_list.contains(sku_id)) {

                    log.info("####商品信息经过处理，避免重叠根据规则重新计算金额 扣除当前商品计算的金额");

                    // 扣除当前商品计算的金额
                    groupCount -= 1;
                    mailingPriceAmount = (double) 0;

                    groupAmount = (double) 0;
                    groupDiscountAmount = (double) 0;

                    Double temp_groupDiscountAmount = activity_handle_info.getDouble("groupDiscountAmount");
                    Double temp_groupDisCountMailingPrice = activity_handle_info.getDouble("groupDisCountMailingPrice");
                    for (String temp_activity_id : param.keySet()) {
                        JSONObject temp_activity = (JSONObject) param.get(temp_activity_id);

                        Double is_change_groupDiscountAmount = temp_activity.getDouble("groupDiscountAmount");
                        temp_activity.getDouble("groupDisCountMailingPrice");

                        // The amounts take this activity's discounted total only when some
                        // activity in the map has a different discounted total. If all are equal
                        // they stay zero.
                        if (is_change_groupDiscountAmount > temp_groupDiscountAmount
                            || is_change_groupDiscountAmount < temp_groupDiscountAmount) {
                            groupDiscountAmount = temp_groupDiscountAmount;
                            groupAmount = temp_groupDiscountAmount;
                        }

                        mailingPriceAmount = temp_groupDisCountMailingPrice;
                    }
                } else {
                    pro_ids_list.add(product_id);
                    sku_ids_list.add(sku_id);
                    // Only the first occurrence is kept in the returned product list.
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

    public interface ActivityNamePrefix {
        String PROMOTION = "PA";
        String SECKILL = "SA";
        String DISCOUNT = "DIS";
    }

    /**
     * These are the job name prefixes joined to the activity id, e.g. "START" plus the id.
     */
    public interface ActivityPrefix {
        String START = "START";
        String END = "END";
    }

    /**
     * Statuses are strings and compared with equals, so "0" and 0 differ.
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
