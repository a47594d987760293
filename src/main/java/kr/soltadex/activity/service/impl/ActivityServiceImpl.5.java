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
import kr.soltadex.activity.service.PromotionActivityService;
import kr.soltadex.activity.utils.ListUtil;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.vip.VipGrade;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * 营销活动服务层
 */
public class ActivityServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(ActivityServiceImpl.class);

    @Autowired
    PromotionActivityService promotionActivityService;


    private DataResponse getActivity(String activityId, String storeId, String corpCode) {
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
		Vip vip2 = mongoTemplate.findOne(new Query().addCriteria(new Criteria("vip_id").is(vip_id)), Vip.class);
		if(vip2!=null){
			String vip_grade_Id = vip2.getVip_grade_id();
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
			double price = skuInfo.getDoubleValue("price");
			String productNum = jsonObject.getString("num");
			Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(jsonObject.getString("product_id"))), Product.class);
			String is_support_vip_discount = "";
			if(product != null){
				is_support_vip_discount = product.getIs_support_vip_discount();
			}
			if("Y".equals(is_support_vip_discount)){
				skuInfo.put("price", price * vipDisCount);
				vip_discount_amount = vip_discount_amount + (price - (price * vipDisCount)) * Double.parseDouble(productNum);
			}else{
				skuInfo.put("price", price);
			}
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
				for(int i = 0 ; i < productGroup.size(); i++){
					JSONObject jsonObject = productGroup.get(i);
					String productNum = jsonObject.getString("num");
					Double productPrice = jsonObject.getJSONObject("skuInfo").getDouble("price");
					Double mailingPrice = jsonObject.getJSONObject("productInfo").getDouble("mailing_price");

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
						activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", activityId).append("status","1"));
						if(activityObj != null){
							String type = activityObj.get("type").toString();
							JSONArray rules = JSONObject.parseArray(activityObj.get("rules").toString());
							now_rules = JSONObject.parseArray(activityObj.get("rules").toString());
							JSONArray get_rules = getActivityInfo(productArray,store_id,activityId,"C10022");
							if(get_rules!=null && get_rules.size()>0 ){
								rules.add(get_rules.get(0));
							}

							//统计所有活动规则
							for(int i = 0 ; i < rules.size() ; i++){
								count_act_rules_list.add(rules.get(i));
							}

							log.info("#####商品计算优惠使用规则######" + " rules ："+ rules.toJSONString() );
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
				count_act_pro_list.put(activityId,now_product_ap);
				Map<String, Object> newDisCountMap = handleActivityProductAmountByrules(count_act_pro_list, groupDiscountAmount, groupAmount,mailingPriceAmount,groupCount);
				String is_change_discount_amount = "N";
				String is_change_amount = "N";
				String is_change_maili_amount = "N";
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

				Double temp_dic_amount = amount - discountAmount;
				disCountAmountV2 = disCountAmountV2 +  temp_dic_amount;
				//商品的优惠金额
				if("Y".equals(is_change_discount_amount) ){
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
		result.put("mailingDiscountPriceAmount",mailingPriceAmount - mailingDiscountPriceAmount);
		result.put("vip_discount_amount", vip_discount_amount);
		result.put("mailingPriceAmount", mailingPriceAmount);
		result.put("order_freight", mailingDiscountPriceAmount);

		if(0 != mailingDiscountPriceAmount){
			log.info("计算sp运费 覆盖 mailingDiscountPriceAmountV2 = " + mailingDiscountPriceAmountV2);
			if(mailingDiscountPriceAmount > mailingDiscountPriceAmountV2){
				result.put("order_freight", mailingDiscountPriceAmountV2);
			}
		}

		result.put("productInfo", proArray);
		result.put("amount", amount);
		result.put("discountAmount", disCountAmountV2);
		result.put("activityInfo", effectiveActivityList);
		result.put("activityRuleInfo", activityRuleList);
		return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("操作成功!").setData(result);
	}

}
