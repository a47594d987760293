package kr.soltadex.activity.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kr.soltadex.business.entity.StoreSku;
import kr.soltadex.business.entity.associate.Associate;
import kr.soltadex.business.entity.product.Sku;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class ActivityServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(ActivityServiceImpl.class);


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
        for (int i = 0; i < productArray.size(); i++) {
            JSONObject jsonObject = productArray.getJSONObject(i);
            String product_id = jsonObject.getString("product_id");
            String sku_id = jsonObject.getString("sku_id");

            //设置商品信息
            DBObject productObj = mongoTemplate.getCollection("def_product").findOne(new BasicDBObject("_id", new ObjectId(product_id)));
            if (productObj != null) {
                if (kr.soltadex.common.util.StringUtils.isNull(productObj.get("mailing_price"))) {
                    productObj.put("mailing_price", 0);
                }
                String product_store_id = jsonObject.getString("store_id");
                if (StringUtils.isEmpty(product_store_id)) {
                    productObj.put("store_id", store_id);
                }
                jsonObject.put("productInfo", productObj);
                //设置商品参与的活动信息
                //封装同一商品参与的活动数组
                BasicDBList joinActivityCodes = new BasicDBList();
                DBCursor find_activityObjs = null;
                find_activityObjs = mongoTemplate.getCollection("def_promotion_activity").find(new BasicDBObject("status", "1").append("corp_code", corp_code).append("is_active", "Y"));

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

                    BasicDBObject basicDBObject = new BasicDBObject("_id", pActId).append("status", "1").append("is_active", "Y");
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
                    activityObj = mongoTemplate.getCollection("def_seckill_activity").findOne(new BasicDBObject().append("status", "1").append("is_active", "Y").append("product_id", product_id));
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
                    jsonObject.put("join_activity_codes", JSONArray.toJSON(joinActivityCodes.toString()));//参与的多活动
                }
                if (StringUtils.isNotBlank(joinActivityCode)) {
                    jsonObject.put("join_activity_code", joinActivityCode);
                    jsonObject.put("join_activity_type", joinActivityType);
                    jsonObject.put("activityInfo", activityObj);
                    jsonObject.put("seckill_cancle_order_time", activityObj.get("cancleOrderTime"));
                }

                //设置商品sku信息
                Sku sku = new Sku();
                if ("C10022".equals(corp_code)) {
                    if (kr.soltadex.common.util.StringUtils.isNotNull(sku_id)) {
                        //有门店价格时使用门店价格
                        StoreSku storeSku = mongoTemplate.findOne(
                                Query.query(Criteria.where("store_id").is(store_id).and("sku_id").is(sku_id).and("product_id").is(product_id)),
                                StoreSku.class);
                        sku = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(sku_id))), Sku.class);
                        if (null != storeSku) {
                            sku.setPrice(storeSku.getStore_price());
                        }
                    } else {
                        sku.setPrice(Double.parseDouble(productObj.get("product_price").toString()));
                    }
                } else {
                    if (kr.soltadex.common.util.StringUtils.isNotNull(sku_id)) {
                        sku = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(sku_id))), Sku.class);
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
        for (int i = 0; i < arrayTemp_product.size(); i++) {
            //包括 不同数组 相同数组内的
            JSONObject newJsonObjectI = arrayTemp_product.get(i);
            String store_idi = newJsonObjectI.getString("store_id") == null ? newJsonObjectI.getJSONObject("productInfo").getString("store_id") : newJsonObjectI.getString("store_id");
            String product_idi = newJsonObjectI.getString("product_id");
            String sku_idi = newJsonObjectI.getString("sku_id");
            if (store_ids_list.contains(store_idi)
                    && product_ids_list.contains(product_idi)
                    && sku_ids_list.contains(sku_idi)) {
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
                        Double groupDiscountAmountI = newJsonObjectI.getDouble("productsDiscountAmount") == null ? 0 : newJsonObjectI.getDouble("productsDiscountAmount");
                        Double groupDiscountAmountJ = newJsonObjectJ.getDouble("productsDiscountAmount") == null ? 0 : newJsonObjectJ.getDouble("productsDiscountAmount");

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
                            newJsonObjectI.put("groupAmount", (groupAmountI + groupAmountJ));
                            newJsonObjectI.put("groupDiscountAmount", (groupDiscountAmountI + groupDiscountAmountJ));
                        }
                    }
                }
            } else {
                store_ids_list.add(store_idi);
                product_ids_list.add(product_idi);
                sku_ids_list.add(sku_idi);
                JSONObject new_array_pro = new JSONObject();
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
        for (int i = 0; i < productArray.size(); i++) {
            JSONObject jsonObject = productArray.getJSONObject(i);
            String product_id = jsonObject.getString("product_id");
            String sku_id = jsonObject.getString("sku_id");
            //设置商品信息
            DBObject productObj = mongoTemplate.getCollection("def_product").findOne(new BasicDBObject("_id", new ObjectId(product_id)));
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
                activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", pActId).append("status", "1").append("is_active", "Y"));
                if (activityObj != null) {
                    joinActivityCode = pActId;
                    joinActivityType = "PA";
                }
            } else {
                //非拼团商品 判断是否 有秒杀场次关联的sku
                activityObj = mongoTemplate.getCollection("def_seckill_activity").findOne(new BasicDBObject().append("status", "1").append("is_active", "Y").append("product_id", product_id));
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

}
