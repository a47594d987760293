package kr.soltadex.activity.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import kr.soltadex.activity.utils.ListUtil;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.common.util.AliCDNUrlAuth;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Applies an activity's promotion rules to one group of items and reports the resulting prices.
 */
public class ActivityServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(ActivityServiceImpl.class);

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
        // Type "1" compares tiers against the amount and "2" against the item count. Any other
        // type leaves the parameter at 0, so only tiers with satisfy at or below 0 can match.
        Double activityParam = 0D;
        if("1".equals(type)){
            activityParam= groupAmount;
        }else if("2".equals(type)){
            activityParam= groupCount;
        }

        Integer mz_count = 0;
        Integer jtmj_count = 0;
        Integer sj_count = 0;
        Integer slp_count = 0;
        // The counters are read here and written back at the end. When the map is null they still
        // run locally but are discarded.
        if(pro_act_count_info!=null){
            mz_count = pro_act_count_info.get("mz_count");
            jtmj_count = pro_act_count_info.get("jtmj_count");
            sj_count = pro_act_count_info.get("sj_count");
            slp_count = pro_act_count_info.get("slp_count");
        }

        //循环所有的优惠规则（满就减/满折，满就送券，满就送商品，包邮）
        for (int r = 0; r < rules.size(); r++) {
            JSONObject ruleObj = rules.getJSONObject(r);
            String ruleName = ruleObj.getString("rule_name");
            String ruleType = ruleObj.getString("type");
            String ruleSubType = ruleObj.getString("sub_type");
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
                            if (activityParam.compareTo(satisfyObj.getDouble("satisfy")) >= 0) {
                                // Each reduce or discount result is computed from groupAmount, not
                                // from the running groupDiscountAmount. A later matching rule in
                                // the same array replaces the earlier result rather than stacking
                                // on it.
                                groupDiscountAmount = groupAmount - satisfyObj.getDouble("reward");
                                // effectiveActivityList is a set, so the activity id appears once
                                // however many rules match.
                                effectiveActivityList.add(activityId);
                                // Each hit is copied into a new object, so adding the rule tags
                                // does not alter the tier held in satisfyList.
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.putAll(satisfyObj);
                                jsonObject.put("rule_name", ruleName);
                                jsonObject.put("type", ruleType);
                                jsonObject.put("sub_type", ruleSubType);
                                jsonObject.put("activity_type", type);
                                ruleList.add(jsonObject);
                                // Only ladder reductions are counted; looped reductions never
                                // increment jtmj_count.
                                jtmj_count++;
                                break;
                            }
                        }
                    } else if ("satisfy".equals(ruleSubType)) {
                        // Looped reduction only ever looks at the highest tier; lower tiers are
                        // never used.
                        int satisfyListLength= satisfyList.size();
                        if(satisfyListLength> 1){
                            satisfyListLength= 1;
                        }
                        /****** 进入这个else if，满就减 → 循环减 ***********************************************************************/
                        for (int i = 0; i < satisfyListLength; i++) {
                            JSONObject satisfyObj = satisfyList.get(i);
                            // The top value caps how many times the reduction repeats: with
                            // satisfy 100, reward 10 and top 300, a parameter of 450 gives
                            // int(300/100) = 3, so 30 comes off, not the 40 that int(450/100)
                            // would give. A missing or zero top means no cap.
                            boolean statisfyFlag= satisfyObj.getDouble("top") != null && satisfyObj.getDouble("top") != 0 && activityParam.compareTo(satisfyObj.getDouble("top")) >= 0;
                            if(statisfyFlag){
                                // A satisfy of 0 would divide by zero, so in that case no
                                // reduction is applied.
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
                                    // The reward is subtracted from the amount even when type "2"
                                    // makes activityParam a count, so the repeat count then comes
                                    // from the quantity. For example, 5 items with satisfy 2 and
                                    // reward 10 takes 20 off the amount.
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
                            // The reward is a discount in tenths: a reward of 8 on 300 gives 300 *
                            // 8 / 10 = 240.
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
                        String couponTypeIds = satisfyObj.getString("couponTypeIds");
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.putAll(satisfyObj);
                        jsonObject.put("rule_name", ruleName);
                        jsonObject.put("type", ruleType);
                        jsonObject.put("sub_type", ruleSubType);
                        jsonObject.put("activity_type", type);
                        jsonObject.put("couponTypeIds",couponTypeIds);
                        // Each comma-separated part must be a valid ObjectId hex string, or the
                        // ObjectId constructor throws.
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

                            // Each SKU gets its product name, a signed first-image URL when the
                            // product has one, and its remaining stock.
                            for(int j=0;j<mapList.size();j++){
                                Map map = mapList.get(j);
                                String product_id = map.get("product_id").toString();
                                Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)),Product.class);
                                map.put("product_name",product.getProduct_name());
                                if(null!=product.getFirst_image_url()){
                                    map.put("first_image_url",aliCDNUrlAuth.getAuthURLA(product.getFirst_image_url()));
                                }
                                map.put("last_stock",getSkuLastStock(mongoTemplate,map.get("id").toString(),product_id));
                                // spec_array is stored as JSON text. It is replaced by a parsed
                                // array whose entries get spec_name and spec_item_name when the
                                // spec or spec item is found; entries with no match keep their ids
                                // only.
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
                // Postage compares against groupDiscountAmount as it stands at this point in the
                // rules loop. Reduce or discount rules placed earlier in the array lower the
                // amount first; otherwise the value passed in is used. The clamp to zero below has
                // not yet been applied here.
                log.info("进入包邮活动"+ruleName);
                // There is no break here, so every matching postage tier is added to ruleList. Any
                // match sets the mailing price to 0.
                for (int i = 0; i < satisfyList.size(); i++) {
                    JSONObject satisfyObj = satisfyList.get(i);
                    Double satisfy = satisfyObj.getDouble("satisfy");
                    log.info("包邮活动满足金额"+satisfy);
                    boolean rangeFlag = false;
                    JSONArray rangeArray =satisfyObj.getJSONArray("range");
                    // An empty range list applies to every region. Otherwise a region matches an
                    // entry when the entry's text contains the region string.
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
        // A reward larger than the amount would go below zero, so the result is clamped to 0.
        if(groupDiscountAmount<0){
            groupDiscountAmount=0D;
        }

        if(pro_act_count_info!=null){
            pro_act_count_info.put("jtmj_count",jtmj_count);
            pro_act_count_info.put("mz_count",mz_count);
            pro_act_count_info.put("sj_count",sj_count);
            pro_act_count_info.put("slp_count",slp_count);
        }

        // "#.##" keeps at most two decimals using DecimalFormat's default half-even rounding, e.g.
        // 0.125 becomes 0.12. The mailing price is returned unformatted.
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        // Only the two prices are returned. Matched rules, activity ids and counters reach the
        // caller through the collections passed in.
        Map<String,Double> hashMap=new HashMap<>(2);
        hashMap.put("groupDiscountAmount",Double.valueOf(decimalFormat.format(groupDiscountAmount)));
        hashMap.put("groupDisCountMailingPrice",groupDisCountMailingPrice);
        return hashMap;
    }

}
