package kr.soltadex.activity.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.activity.GroupActivity;
import kr.soltadex.business.entity.activity.GroupActivityGoodsSku;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.vip.VipGrade;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class ActivityServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(ActivityServiceImpl.class);

    // 计算购物车商品的会员折扣、拼团价格与促销优惠
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataResponse calculateProductsV3(
            AliCDNUrlAuth aliCDNUrlAuth, MongoTemplate mongoTemplate, DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        JSONArray productArray = data.getJSONArray("productInfo");
        String vip_id = data.getString("vip_id");
        String store_id = data.getString("store_id");
        String corp_code = data.getString("corp_code");
        // A missing store id becomes "" so that every line and the store filters below use the
        // same value.
        if (org.apache.commons.lang3.StringUtils.isEmpty(store_id)) {
            store_id = "";
        }
        for (int i = 0; i < productArray.size(); i++) {
            JSONObject temp_pro = (JSONObject) productArray.get(i);
            String num = temp_pro.getString("num");
            BigDecimal quantity = num == null ? null : new BigDecimal(num.trim());
            // Each num must be a positive whole number after trimming: "2" and "2.0" pass, while
            // "0", "-1" and "1.5" throw. Text that is not a number throws NumberFormatException
            // from the BigDecimal constructor.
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
                        // The grade discount is stored in tenths, so 9.5 gives a 0.95 multiplier.
                        // With no member, grade or discount, the multiplier stays 1 and prices are
                        // unchanged.
                        vipDisCount = discount / 10;
                    }
                }
            }
        }
        // When no corp code is supplied, it is taken from the corp record that matches the
        // member's mini app id.
        if (StringUtils.isEmpty(corp_code)) {
            DBObject dbObject = mongoTemplate.getCollection("def_corp").findOne(new BasicDBObject("mini_appid", miniAppid));
            if (dbObject != null) {
                corp_code = kr.soltadex.common.util.StringUtils.valueOf(dbObject.get("corp_code"));
            }
        }

        // This runs before the pricing loop, which reads skuInfo from each entry and overwrites
        // its price.
        handleProductInfoArrayV2(mongoTemplate, productArray, share_open_id, open_id, store_id, corp_code);
        Double vip_discount_amount = 0D;
        for (int i = 0; i < productArray.size(); i++) {
            JSONObject jsonObject = productArray.getJSONObject(i);
            log.info("###计算会员折扣### 及参加活动 = productArray.promotion_activity_ids = " + jsonObject.get("promotion_activity_ids"));
            JSONObject skuInfo = jsonObject.getJSONObject("skuInfo");
            BigDecimal price_bigdecimal = skuInfo.getBigDecimal("price");
            Double price = price_bigdecimal.doubleValue();
            String productNum = jsonObject.getString("num");
            Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(jsonObject.getString("product_id"))), Product.class);

            String is_support_vip_discount = "";
            if (product != null) {
                is_support_vip_discount = product.getIs_support_vip_discount();
            }
            // Member pricing applies only when the product allows it and the corp code matches.
            // Every other line keeps its sku price and adds nothing to vip_discount_amount.
            if ("Y".equals(is_support_vip_discount) && "C10022".equals(corp_code)) {
                String time = TimeUtils.getTime(System.currentTimeMillis());
                String product_id = jsonObject.getString("product_id");
                String sku_id = skuInfo.getString("sku_id");
                // A group-buy sku counts only for this store while the current time is strictly
                // between begin_time and end_time. Both times are compared as strings.
                Query groupSkuqry = new Query(Criteria.where("product_id").is(product_id)
                        .and("sku_id").is(sku_id)
                        .and("store_ids").elemMatch(new Criteria().in(Lists.newArrayList(store_id)))
                        .and("begin_time").lt(time).and("end_time").gt(time));
                GroupActivityGoodsSku groupSku = mongoTemplate.findOne(groupSkuqry, GroupActivityGoodsSku.class);
                if (Objects.nonNull(groupSku)) {
                    String groupActivityId = groupSku.getRel_activity_id();
                    Query actQry = new Query(Criteria.where("group_activity_id").is(groupActivityId));
                    GroupActivity act = mongoTemplate.findOne(actQry, GroupActivity.class);

                    // Old-new groups are priced at the leader price, and other groups at the group
                    // price. The member multiplier is applied on top only when the activity's
                    // vip_discount is "yes".
                    if ("old_new".equals(groupSku.getGroup_type())) {
                        Double group_leader_price = groupSku.getGroup_leader_price();
                        Double g_price = "yes".equals(act.getVip_discount()) ? group_leader_price.doubleValue() * vipDisCount : group_leader_price;
                        skuInfo.put("price", g_price);
                        // Only the member part is recorded here, not the gap between the sku price
                        // and the group price. For example, a group price of 100 at 0.95 with num
                        // 2 adds (100 - 95) * 2 = 10.
                        vip_discount_amount += (group_leader_price - g_price) * Double.parseDouble(productNum);
                    } else {
                        Double group_price = groupSku.getGroup_price();
                        Double g_price = "yes".equals(act.getVip_discount()) ? group_price.doubleValue() * vipDisCount : group_price;
                        skuInfo.put("price", g_price);
                        vip_discount_amount += (group_price - g_price) * Double.parseDouble(productNum);
                    }
                } else {
                    skuInfo.put("price", price * vipDisCount);
                    // For example, price 50 at 0.9 with num 3 sets the price to 45 and adds 15.
                    vip_discount_amount += (price - (price * vipDisCount)) * Double.parseDouble(productNum);
                }
            } else {
                skuInfo.put("price", price);
            }
            // skuInfo is stored back as a JSON string. This is why the next loop parses it again.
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
        // Only activities of this corp with status "1" and is_active "Y" are candidates for a
        // product.
        find_activityObjs = mongoTemplate
                .getCollection("def_promotion_activity")
                .find(new BasicDBObject("status", "1")
                        .append("corp_code", corp_code)
                        .append("is_active", "Y"));
        List<Map> activitys = handleDbCursor(find_activityObjs);

        Map<String, Object> pro_join_act_list = new HashMap();
        for (int i = 0; i < productArray.size(); i++) {
            Map<String, Integer> act_pro_count = new HashMap();
            JSONObject nowShopProductInfo = productArray.getJSONObject(i);
            BasicDBObject productInfo = (BasicDBObject) nowShopProductInfo.get("productInfo");
            JSONObject skuInfo = JSONObject.parseObject(nowShopProductInfo.get("skuInfo").toString());
            // 获取商品参与促销活动列表
            List<String> proJoinActivityCodes = this.getProductJoinActivity(activitys, store_id, productInfo.getString("product_id"));
            Double productPrice = skuInfo.getDouble("price");
            String productNum = nowShopProductInfo.getString("num");
            Double groupMoney = productPrice * Double.parseDouble(productNum);

            Double mailingPrice = productInfo.getDouble("mailing_price");
            // Postage is added once per cart line, whatever num is.
            mailingPriceAmount = mailingPriceAmount + mailingPrice;
            amount = amount + groupMoney;
            List<Map> ruleList = new ArrayList<>();
            Double groupCount = Double.valueOf(productNum);
            Double groupAmount = groupMoney;
            Double groupMailingPrice = mailingPrice;
            Double groupDisCountMailingPrice = groupMailingPrice;
            //商品促销后金额 (满减计算之后)
            Double groupDiscountAmount = groupAmount;
            if (proJoinActivityCodes != null) {
                for (int p = 0; p < proJoinActivityCodes.size(); p++) {
                    String joinActivityId = proJoinActivityCodes.get(p);
                    Map<String, Integer> pro_act_count_info = (Map<String, Integer>) pro_join_act_list.get(joinActivityId);
                    if (pro_act_count_info == null) {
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
                            .findOne(new BasicDBObject("_id", joinActivityId).append("status", "1"));
                    //PA开头的促销活动才参与计算
                    if (joinActivityId.startsWith("PA") && activityObj != null) {
                        String type = activityObj.get("type").toString();
                        JSONArray rules = JSONObject.parseArray(activityObj.get("rules").toString());
                        // The activities of one line stack. Each call starts from the discounted
                        // amount and postage left by the previous activity, while groupAmount
                        // stays the undiscounted line total.
                        Map<String, Double> disCountMap = handlePromotionActivityCalculateV2(
                                pro_act_count_info, aliCDNUrlAuth, mongoTemplate, rules,
                                groupAmount, groupDiscountAmount, groupMailingPrice,
                                groupDisCountMailingPrice, groupCount.doubleValue(), effectiveActivityList,
                                joinActivityId, type, ruleList, range);
                        pro_join_act_list.put(joinActivityId, pro_act_count_info);
                        groupDiscountAmount = disCountMap.get("groupDiscountAmount");
                        groupDisCountMailingPrice = disCountMap.get("groupDisCountMailingPrice");
                    }
                    if (ruleList.size() > 0) {
                        HashMap ruleMap = new HashMap<>(16);
                        ruleMap.put("activity_info", activityObj);
                        ruleMap.put("ruleInfo", ruleList);
                        activityRuleList.add(ruleMap);
                    }
                }
            }
            nowShopProductInfo.put("groupDiscountAmount", groupDiscountAmount);
            //商品优惠后运费
            nowShopProductInfo.put("groupDisCountMailingPrice", groupDisCountMailingPrice);
            // order_freight starts as the highest discounted postage of any single line, not the
            // sum.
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
            groupList.add(groupObject);
        }
        //促销活动规则
        activityRuleList.clear();
        //按活动重新汇总计算优惠
        int pos_maili = 0;
        // Second pass: for each activity, all lines that joined it are pooled so that thresholds
        // and counts apply to their combined amount and quantity. The result replaces the per-line
        // discounts from the first pass.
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
                if (temp_product_info.getJSONArray("join_activity_codes") != null && temp_product_info.getJSONArray("join_activity_codes").contains(pkey)) {
                    //则需要计算以下这组优惠信息
                    Double this_pro_ga = temp_group_pro.getDouble("groupAmount");
                    Double this_pro_gda = temp_group_pro.getDouble("groupDiscountAmount");
                    Double this_pro_num = temp_product_info.getDouble("num");
                    //优惠后运费
                    Double this_pro_maili = temp_product_info.getDouble("groupDisCountMailingPrice");
                    temp_groupAmount = temp_groupAmount + this_pro_ga;
                    temp_groupDiscountAmount = temp_groupDiscountAmount + this_pro_gda;
                    temp_all_count = temp_all_count + this_pro_num;
                    if (this_pro_maili > tempDisCountMailingPrice) {
                        tempDisCountMailingPrice = this_pro_maili;
                    }
                    tempBrGoupList.add(temp_group_pro);
                }
            }
            DBObject activityObj = mongoTemplate
                    .getCollection("def_promotion_activity")
                    .findOne(new BasicDBObject("_id", pkey).append("status", "1"));
            if (activityObj != null) {
                String type = activityObj.get("type").toString();
                JSONArray rules = JSONObject.parseArray(activityObj.get("rules").toString());
                // The pooled call starts from the undiscounted pooled amount, not from the
                // first-pass results. It passes the highest postage among the pooled lines as the
                // postage to reduce.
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
                        Double d = tempDisCountMailingPrice - tempDisCountMailingPrice;
                        log.info("购物车计算运费进入包邮优惠:tempDisCountMailingPrice=" + tempDisCountMailingPrice);
                        log.info("购物车计算运费进入包邮优惠:mailingDiscountPriceAmountV2=" + mailingDiscountPriceAmountV2);
                        // A postage rule that leaves postage above zero raises order_freight to at
                        // least that amount. When postage drops to zero and every cart line
                        // belongs to this activity, order_freight becomes 0.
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
                // The pooled saving is spread over the pooled lines in proportion to their
                // undiscounted amounts. For example, with lines of 200 and 100 and a saving of 30,
                // the ratio is 0.1, so the lines become 180 and 90.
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
                        // The ratio keeps 16 decimal places, and each share is rounded to cents
                        // with HALF_DOWN. The cents lost to rounding are settled below.
                        BigDecimal ratio = t_d.divide(t_g, 16, RoundingMode.HALF_DOWN);
                        BigDecimal now_ratio = ratio.setScale(16, RoundingMode.HALF_DOWN);
                        BigDecimal now_n_group_amount = new BigDecimal(now_group_amount);
                        BigDecimal this_pro_group_amount = now_ratio.multiply(now_n_group_amount).setScale(2, RoundingMode.HALF_DOWN);
                        //当前商品分摊优惠后的金额
                        now_pro.put("groupDiscountAmount", now_group_amount - this_pro_group_amount.doubleValue());
                        check_discount_amount = check_discount_amount.add(this_pro_group_amount);
                    }
                    // Any rounding remainder is charged to the first pooled line. For example, a
                    // saving of 10 over three lines of 10 gives shares of 3.33 each (9.99 in
                    // total). The first line then becomes 6.67 - 0.01 = 6.66.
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
        // This adds each line's amount after discounts, rounded to cents. The payable total is
        // summed here, and the saving is derived from it below.
        for (int i = 0; i < groupList.size(); i++) {
            JSONObject tempProActInfo = (JSONObject) groupList.get(i);
            Double temo_pro_dis_amount = tempProActInfo.getDouble("groupDiscountAmount");
            discountAmount = discountAmount + (new BigDecimal(temo_pro_dis_amount).setScale(2, RoundingMode.HALF_DOWN)).doubleValue();
        }
        JSONArray proArray = this.handleGroupList(groupList);
        JSONObject result = new JSONObject();
        // This is the postage saved: the raw postage total minus the postage total after
        // discounts.
        result.put("mailingDiscountPriceAmount", mailingPriceAmount - mailingDiscountPriceAmount);
        result.put("vip_discount_amount", vip_discount_amount);
        result.put("mailingPriceAmount", mailingPriceAmount);
        result.put("order_freight", mailingDiscountPriceAmountV2);
        log.info("购物车计算最高邮费:mailingDiscountPriceAmountV2=" + mailingDiscountPriceAmountV2);
        result.put("productInfo", proArray);
        result.put("amount", amount);
        // The result field holds the saving, which is the undiscounted total minus the payable
        // total summed above.
        result.put("discountAmount", amount - discountAmount);
        result.put("activityInfo", effectiveActivityList);
        result.put("activityRuleInfo", activityRuleList);
        return new DataResponse()
                .setStatus(Status.SUCCESS)
                .setCode("0")
                .setMsg("操作成功!")
                .setData(result);
    }

}
