package kr.soltadex.activity.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kr.soltadex.activity.utils.ListUtil;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.common.exception.ServiceException;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class ActivityServiceImpl {

	private static final Logger log = LoggerFactory.getLogger(ActivityServiceImpl.class);
	
	/**
	 * This prices an order's products and freight in two passes. The first applies each activity
	 * to each product alone; the second applies it to all products sharing that activity. Product
	 * entries in the order are updated in place.
	 */
	@SuppressWarnings("unchecked")
	public DataResponse calculatePostageV3(AliCDNUrlAuth aliCDNUrlAuth, MongoTemplate mongoTemplate,
			DataRequest dataRequest) {
		//获取实体数据
		JSONObject data = dataRequest.getData();
		String order_id = data.getString("order_id");
		String range = data.getString("range");
		//获取公司信息编码
		String corp_code = data.getString("corp_code");
		Order order = (Order)mongoTemplate.findOne(new Query().addCriteria(new Criteria("order_id").is(order_id)), Order.class);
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
		Vip vip =(Vip) mongoTemplate.findOne(new Query().addCriteria(new Criteria("vip_id").is(vip_id)), Vip.class);
		String miniAppid = vip.getMini_appid();

		//处理商品 corp_code
		if (StringUtils.isEmpty(corp_code)){
			BasicDBObject defCorpQueryDB = new BasicDBObject("mini_appid",miniAppid);
			DBObject defCorpObject = mongoTemplate.getCollection("def_corp").findOne(defCorpQueryDB);
			if(defCorpObject != null){
				corp_code = kr.soltadex.common.util.StringUtils.valueOf(defCorpObject.get("corp_code"));
			}
		}
		//商品参与活动处理  
		handleProductInfoArrayV2(mongoTemplate, productArray, order.getShare_open_id(), vip.getMini_openid(), orderStoreId, corp_code);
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
			// There is one counter map per product line. Every activity first seen on this line is
			// stored with this same map, and later lines reuse the map already stored.
			Map<String,Integer> act_pro_count = new HashMap<String,Integer>();
			JSONObject nowShopProductInfo =(JSONObject) productArray.getJSONObject(i);
			JSONObject productInfo = (JSONObject) nowShopProductInfo.get("productInfo");
			JSONObject skuInfo = JSONObject.parseObject(nowShopProductInfo.get("skuInfo").toString());
			//当前商品参与的活动列表
			JSONArray proJoinActivityCodes = JSONArray.parseArray(nowShopProductInfo.getString("join_activity_codes"));
			//当前商品总金额
			Double productPrice = skuInfo.getDouble("price");
			String productNum = nowShopProductInfo.getString("num");
			Double groupMoney = productPrice * Double.parseDouble(productNum);
			//运费
			Double mailingPrice = productInfo.getDouble("mailing_price");
			// mailing_price is counted once per product line, whatever num is.
			mailingPriceAmount += mailingPrice;

			//商品总金额累加
			amount += groupMoney;
			List<Map> ruleList = new ArrayList<>();
			Double groupCount = Double.valueOf(productNum);
			Double groupAmount = groupMoney;
			Double groupMailingPrice  = mailingPrice;
			Double groupDisCountMailingPrice = groupMailingPrice;// 交运费优惠
			Double groupDiscountAmount = groupAmount;
			if (proJoinActivityCodes != null) {
				for (int p = 0; p < proJoinActivityCodes.size(); p++) {
					String joinActivityId = (String)proJoinActivityCodes.get(p);
					Map<String, Integer> pro_act_count_info = (Map)pro_join_act_list.get(joinActivityId);
					if (pro_act_count_info == null) {
						act_pro_count.put("mz_count", Integer.valueOf(0));
						act_pro_count.put("jtmj_count", Integer.valueOf(0));
						act_pro_count.put("sj_count", Integer.valueOf(0));
						act_pro_count.put("slp_count", Integer.valueOf(0));
						pro_join_act_list.put(joinActivityId, act_pro_count);
						pro_act_count_info = (Map)pro_join_act_list.get(joinActivityId);
					} 
					DBObject activityObj = null;
					BasicDBObject activityQueryDB = new BasicDBObject("_id", joinActivityId).append("status", "1");
					activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(activityQueryDB);
					
					// Only active activities whose id starts with "PA" change prices. Other codes
					// still get counters and still group products in the second pass.
					if (joinActivityId.startsWith("PA") && activityObj != null) {
						String type = activityObj.get("type").toString();
						JSONArray rules = com.alibaba.fastjson.JSONObject.parseArray(activityObj.get("rules").toString());
						// The discounted amount and freight returned here feed the next activity
						// for the same product, so a product's activities stack in
						// join_activity_codes order.
						Map<String, Double> disCountMap = handlePromotionActivityCalculateV2(pro_act_count_info, aliCDNUrlAuth, mongoTemplate, rules, groupAmount,
								groupDiscountAmount, groupMailingPrice, groupDisCountMailingPrice, groupCount.doubleValue(), effectiveActivityList, joinActivityId, type, ruleList,
								range);
						pro_join_act_list.put(joinActivityId, pro_act_count_info);
						groupDiscountAmount = (Double)disCountMap.get("groupDiscountAmount");
						groupDisCountMailingPrice = (Double)disCountMap.get("groupDisCountMailingPrice");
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
			if (groupDisCountMailingPrice.doubleValue() >= mailingDiscountPriceAmountV2.doubleValue()) {
				mailingDiscountPriceAmountV2 = groupDisCountMailingPrice;
			}
			
			/****累加各单品的邮费*****/
			mailingDiscountPriceAmount += groupDisCountMailingPrice;
			// Each group wraps exactly one product. It is the same object as the product, so the
			// second pass can read its num and freight at index 0.
			JSONArray tempProductInfo = new JSONArray();
			tempProductInfo.add(nowShopProductInfo);
			JSONObject groupObject = new JSONObject();
			groupObject.put("groupDiscountAmount", groupDiscountAmount);
			groupObject.put("groupAmount", groupAmount);
			groupObject.put("productInfo", tempProductInfo);
			groupList.add(groupObject);
		} 
		// Rule descriptions gathered per product are dropped, and only the per-activity entries
		// from the second pass are returned.
		activityRuleList.clear();
		int pos_maili = 0;
		for (String pkey : pro_join_act_list.keySet()) {
			Map<String,Integer> act_pro_count = (Map<String,Integer>)pro_join_act_list.get(pkey);
			Integer jtmj_count = act_pro_count.get("jtmj_count");
			Integer mz_count = act_pro_count.get("mz_count");
			if (jtmj_count.intValue() > 1 || mz_count.intValue() > 1){
			}
			JSONArray tempBrGoupList = new JSONArray();
			List<Map> ruleList = new ArrayList<>();
			Double temp_groupAmount = Double.valueOf(0.0D);
			Double temp_groupDiscountAmount = Double.valueOf(0.0D);
			Double temp_all_count = Double.valueOf(0.0D);
			Double tempDisCountMailingPrice = Double.valueOf(0.0D);
			for (int i = 0; i < groupList.size(); i++) {
				JSONObject temp_group_pro = (JSONObject)groupList.get(i);
				JSONObject temp_product_info = (JSONObject)((JSONArray)temp_group_pro.getJSONArray("productInfo")).get(0);
				if (temp_product_info.getJSONArray("join_activity_codes") != null)
					if (temp_product_info.getJSONArray("join_activity_codes").contains(pkey)) {
						Double this_pro_ga = Double.valueOf(temp_group_pro.getDouble("groupAmount").doubleValue());
						Double this_pro_gda = Double.valueOf(temp_group_pro.getDouble("groupDiscountAmount").doubleValue());
						Double this_pro_num = Double.valueOf(temp_product_info.getDouble("num").doubleValue());
						Double this_pro_maili = Double.valueOf(temp_product_info.getDouble("groupDisCountMailingPrice").doubleValue());
						temp_groupAmount = Double.valueOf(temp_groupAmount.doubleValue() + this_pro_ga.doubleValue());
						temp_groupDiscountAmount = Double.valueOf(temp_groupDiscountAmount.doubleValue() + this_pro_gda.doubleValue());
						temp_all_count = Double.valueOf(temp_all_count.doubleValue() + this_pro_num.doubleValue());
						if (this_pro_maili.doubleValue() > tempDisCountMailingPrice.doubleValue())
							tempDisCountMailingPrice = this_pro_maili;
						tempBrGoupList.add(temp_group_pro);
					}  
			} 
			DBObject activityObj = null;
			BasicDBObject activityQueryDB = new BasicDBObject("_id", pkey).append("status", "1");
			activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(activityQueryDB);
			if (activityObj != null) {
				String type = activityObj.get("type").toString();
				JSONArray rules = com.alibaba.fastjson.JSONObject.parseArray(activityObj.get("rules").toString());
				// The second pass prices each activity on all its products together. Counters are
				// null, and the undiscounted combined amount is passed as both amount and
				// discounted amount, so first-pass discounts are not compounded here.
				Map<String, Double> disCountMap = handlePromotionActivityCalculateV2(null, aliCDNUrlAuth, mongoTemplate, rules, temp_groupAmount,
						temp_groupAmount, Double.valueOf(0.0D), tempDisCountMailingPrice, temp_all_count.doubleValue(), effectiveActivityList, pkey, type, ruleList,
						range);
				tempDisCountMailingPrice = (Double)disCountMap.get("groupDisCountMailingPrice");
				for (int r = 0; r < rules.size(); r++) {
					JSONObject ruleObj = rules.getJSONObject(r);
					String ruleName = ruleObj.getString("rule_name");
					if ("postage".equals(ruleName)) {
						Double t_temp_mail = Double.valueOf(tempDisCountMailingPrice.doubleValue() - tempDisCountMailingPrice.doubleValue());
						log.info("计算运费进入包邮优惠:tempDisCountMailingPrice="+tempDisCountMailingPrice);
						log.info("计算运费进入包邮优惠:mailingDiscountPriceAmountV2="+mailingDiscountPriceAmountV2);
						// This only applies when the activity has a postage rule. A nonzero
						// freight can only raise the order's highest freight. A zero freight
						// clears order_freight only when every product line joined this activity;
						// otherwise the other lines' freight stands.
						if (tempDisCountMailingPrice.doubleValue() != 0.0D) {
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
				temp_groupDiscountAmount = (Double)disCountMap.get("groupDiscountAmount");
				// The activity's discount (undiscounted total minus discounted total) is split
				// across its products by their share of that total, rounding half-down to 2
				// places. For example, a total of 100 discounted to 80 gives 20; a line of 30 gets
				// 6.00, so its groupDiscountAmount becomes 24.
				Double t_discountAmount = Double.valueOf(temp_groupAmount.doubleValue() - temp_groupDiscountAmount.doubleValue());
				if (t_discountAmount.doubleValue() != 0.0D)
					for (int i = 0; i < tempBrGoupList.size(); i++) {
						JSONObject now_pro = (JSONObject)tempBrGoupList.get(i);
						Double now_group_amount = now_pro.getDouble("groupAmount");
						Double now_disAmount = now_pro.getDouble("groupDiscountAmount");
						BigDecimal this_pro_group_amount = (new BigDecimal(t_discountAmount.doubleValue())).divide(new BigDecimal(temp_groupAmount.doubleValue()), 16, 5).setScale(16, 5).multiply(new BigDecimal(now_group_amount.doubleValue())).setScale(2, 5);
						// This replaces the first-pass value rather than subtracting from it. A
						// product in several activities keeps the share from whichever activity is
						// processed last.
						now_pro.put("groupDiscountAmount", Double.valueOf(now_group_amount.doubleValue() - this_pro_group_amount.doubleValue()));
					}  
				if (ruleList.size() > 0) {
					Map<String, Object> ruleMap = new HashMap(16);
					ruleMap.put("activity_info", activityObj);
					ruleMap.put("ruleInfo", ruleList);
					activityRuleList.add(ruleMap);
				} 
			} 
		} 
		JSONArray proArray = handleGroupList(groupList);

		//聚合上面的各级运费
		JSONObject result = new JSONObject();
		// This is the freight saved: undiscounted sum minus discounted sum. For example, 20 minus
		// 12 gives 8.
		result.put("mailingDiscountPriceAmount", Double.valueOf(mailingPriceAmount.doubleValue() - mailingDiscountPriceAmount.doubleValue()));
		result.put("mailingPriceAmount", mailingPriceAmount);
		result.put("order_freight", mailingDiscountPriceAmount);
		// Only this second put survives, so order_freight is the highest per-product freight, not
		// the sum. For example, lines with freight 8, 12 and 0 give 12, while the sum of 20 only
		// feeds mailingDiscountPriceAmount.
		result.put("order_freight", mailingDiscountPriceAmountV2);
		log.info("计算运费方法返回最高邮费:mailingDiscountPriceAmountV2="+mailingDiscountPriceAmountV2);
		result.put("productInfo", proArray);
		result.put("amount", amount);
		result.put("discountAmount", Double.valueOf(amount.doubleValue() - discountAmount.doubleValue()));
		result.put("activityInfo", effectiveActivityList);
		result.put("activityRuleInfo", activityRuleList);
		return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("操作成功!").setData(result);
	}

	/**
	 * Products are grouped by their single join_activity_code. Each group's freight is the sum of
	 * its lines' mailing_price, and only a "PA" activity may lower it. The order freight is the
	 * sum over groups.
	 */
	public DataResponse calculatePostage(AliCDNUrlAuth aliCDNUrlAuth, MongoTemplate mongoTemplate,DataRequest dataRequest){
		JSONObject data = dataRequest.getData();
		String order_id = data.getString("order_id");
		String range = data.getString("range");
		Order order = (Order)mongoTemplate.findOne(new Query().addCriteria(new Criteria("order_id").is(order_id)), Order.class);
		if(order == null) {
			throw new ServiceException("订单不存在!");
		}
		//商品列表
		JSONArray productArray = order.getProductList();

		JSONObject order_vip = order.getOrder_vip();
		String vip_id = order_vip.getString("vip_id");
		Vip vip = (Vip)mongoTemplate.findOne(new Query().addCriteria(new Criteria("vip_id").is(vip_id)), Vip.class);
		//商品参与活动处理
		handleProductInfoArray(mongoTemplate, productArray, order.getShare_open_id(), vip.getMini_openid());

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

			// Products with a blank activity code keep their full freight.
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

						Map<String,Double> disCountMap = handlePromotionActivityCalculate(aliCDNUrlAuth, mongoTemplate,rules,groupAmount,groupDiscountAmount,groupMailingPrice,groupDisCountMailingPrice,0.0,new HashSet<>(),activityId,type,new ArrayList<>(),range);
                        groupDisCountMailingPrice = disCountMap.get("groupDisCountMailingPrice");
					}
				}
			}
			mailingPriceAmount += groupMailingPrice;
			mailingDiscountPriceAmount += groupDisCountMailingPrice;
		}
		JSONObject result = new JSONObject();
		result.put("mailingDiscountPriceAmount", Double.valueOf(mailingPriceAmount.doubleValue() - mailingDiscountPriceAmount.doubleValue()));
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
				// A zero group amount yields 0 instead of dividing by zero.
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

}
