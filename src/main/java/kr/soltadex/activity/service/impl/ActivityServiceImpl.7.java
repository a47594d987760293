package kr.soltadex.activity.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kr.soltadex.activity.utils.ListUtil;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.vip.VipGrade;
import kr.soltadex.common.exception.ServiceException;
import kr.soltadex.common.util.AliCDNUrlAuth;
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
        Set<String> effectiveActivityList = new HashSet<>();
        List<Map<String, Object>> activityRuleList = new ArrayList<>();
        JSONArray groupList = new JSONArray();

        //按key组装分组
        Map<String, List<JSONObject>> productsGroup = ListUtil.listGroup(productArray, "join_activity_code");
        Set<String> activitySet = productsGroup.keySet();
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
        result.put("discountAmount", amount - discountAmount);
        result.put("activityInfo", effectiveActivityList);
        result.put("activityRuleInfo", activityRuleList);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("操作成功!").setData(result);
    }

    public DataResponse calculatePostageV2(AliCDNUrlAuth aliCDNUrlAuth, MongoTemplate mongoTemplate,
                                           DataRequest dataRequest) {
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
        String vip_id = order.getOrder_vip().getString("vip_id");
        Vip vip = mongoTemplate.findOne(new Query().addCriteria(new Criteria("vip_id").is(vip_id)),
                Vip.class);
        handleProductInfoArrayV2(mongoTemplate, productArray, order.getShare_open_id(),
                vip.getMini_openid(), order.getOrder_store(), corp_code);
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
                if (mailingPrice >= mailingDiscountPriceAmountV2) {
                    mailingDiscountPriceAmountV2 = mailingPrice;
                }
            }

            //根据活动获取优惠规则
            if (StringUtils.isNotBlank(activityId)) {
                DBObject activityObj = null;
                if (activityId.startsWith("PA")) {
                    activityObj = mongoTemplate.getCollection("def_promotion_activity")
                            .findOne(new BasicDBObject("_id", activityId).append("status", "1"));
                    if (activityObj != null) {
                        String type = activityObj.get("type").toString();
                        JSONArray rules = JSONObject.parseArray(activityObj.get("rules").toString());
                        JSONArray get_rules = getActivityInfo(productArray, store_id, activityId, "C10022");
                        if (get_rules != null && get_rules.size() > 0) {
                            rules.add(get_rules.get(0));
                        }
                        log.info("#####商品计算优惠使用规则###### rules ："+rules.toJSONString());
                        Double groupDisCountMailingPrice_temp = groupDisCountMailingPrice;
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
            if (mailingDiscountPriceAmount > mailingDiscountPriceAmountV2) {
                result.put("order_freight", mailingDiscountPriceAmountV2);
            }
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("操作成功!").setData(result);

    }

}
