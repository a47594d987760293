package kr.soltadex.activity.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import kr.soltadex.activity.utils.ScheduleUtils;
import kr.soltadex.activity.utils.StringTool;
import kr.soltadex.business.entity.StoreProduct;
import kr.soltadex.common.exception.ServiceException;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.bson.types.ObjectId;
import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

public class ActivityServiceImpl {
    private static final Logger log = LoggerFactory.getLogger(ActivityServiceImpl.class);
    @Autowired
    MongoTemplate mongoTemplate;

    /**
     *查询活动列表
     */
    public DataResponse baseListActivitys(DataRequest dataRequest, MongoTemplate mongoTemplate, String activityTable,
            String userTable) {
        JSONObject json = dataRequest.getData();

        Integer page_num = json.getInteger("page_num");
        Integer page_size = json.getInteger("page_size");
        json.getString("corp_code");
        json.getString("user_id");

        if (page_num == null || page_size == null) {
            throw new ServiceException("起始页或每页数不能为空！");
        }

        JSONArray jsonArray = json.getJSONArray("filter");
        BasicDBList basicDBList = new BasicDBList();
        // is_active "Y" is always added, so the list is never empty and $and is always set.
        basicDBList.add(new BasicDBObject("is_active", "Y"));
        if (org.apache.commons.lang.StringUtils.isNotBlank(json.getString("corp_code"))) {
            basicDBList.add(new BasicDBObject("corp_code", json.getString("corp_code")));
        }

        basicDBList = handleActivityFilter(jsonArray, basicDBList);

        BasicDBObject queryActivity = new BasicDBObject();
        if (basicDBList.size() > 0) {
            queryActivity.put("$and", basicDBList);
        }

        // The count uses the same query without skip or limit, so it is the total across all
        // pages.
        long countActivity = mongoTemplate.getCollection(activityTable).count(queryActivity);
        DBCursor activityDBCursor = mongoTemplate.getCollection(activityTable).find(queryActivity)
                .sort(new BasicDBObject("created_date", -1)).skip(StringTool.calculatePage(page_num, page_size))
                .limit(page_size);

        List<Map> resList = handleDbCursor(activityDBCursor);
        for (int k = 0; k < resList.size(); k++) {
            Map map_act = resList.get(k);
            if (kr.soltadex.common.util.StringUtils.isNotNull(map_act.get("creater_id"))) {
                // creater_id must be a 24-character hex string, or the ObjectId constructor
                // throws. Each row costs one user lookup for the creator and one for the modifier.
                DBObject queryCreateUser = new BasicDBObject("_id", new ObjectId(map_act.get("creater_id").toString()));
                DBObject createUserDbObject = mongoTemplate.getCollection(userTable).findOne(queryCreateUser);
                if (createUserDbObject != null) {
                    map_act.put("creater_name", createUserDbObject.get("user_name"));
                }
            }
            if (kr.soltadex.common.util.StringUtils.isNotNull(map_act.get("modifier_id"))) {
                DBObject queryCreateUser = new BasicDBObject("_id", new ObjectId(map_act.get("modifier_id").toString()));
                DBObject modifyUserDbObject = mongoTemplate.getCollection(userTable).findOne(queryCreateUser);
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
        JSONObject json = dataRequest.getData();
        String activityId = json.getString("id");

        // Activity _id is matched as the raw string, not as an ObjectId.
        DBObject queryActivityObject = new BasicDBObject("_id", activityId);
        DBObject dbObject = mongoTemplate.getCollection(activityTable).findOne(queryActivityObject);

        if (dbObject == null) {
            throw new ServiceException("该活动不存在！");
        }
        // Only an in-progress activity ("1") can be paused. Pausing sets status "2".
        if (!"1".equals(dbObject.get("status"))) {
            throw new ServiceException("该活动未在进行中,不能暂停！");
        }
        // modified_date is stored as fixed-width text in the JVM's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String modifiedDate = simpleDateFormat.format(new Date());
        DBObject updateObject = new BasicDBObject();
        updateObject
                .put("$set", new BasicDBObject("status", "2").append("modified_date", modifiedDate));
        // upsert and multi are both false, so at most one existing document is changed and none is
        // created.
        mongoTemplate.getCollection(activityTable).update(new BasicDBObject("_id", activityId), updateObject,
                false, false);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("执行成功!");
    }

    /**
     * 恢复活动
     */
    public DataResponse baseRecoveryActivity(DataRequest dataRequest, MongoTemplate mongoTemplate,
            String activityTable) {
        JSONObject json = dataRequest.getData();
        String activityId = json.getString("id");

        DBObject queryActivityObject = new BasicDBObject("_id", activityId);
        DBObject dbObject = mongoTemplate.getCollection(activityTable).findOne(queryActivityObject);

        if (dbObject == null) {
            throw new ServiceException("该活动不存在！");
        }
        // Any status except ended ("3") and not started ("0") is set back to "1", including an
        // activity that is already running.
        if ("3".equals(dbObject.get("status"))) {
            throw new ServiceException("该活动已结束！");
        }
        if ("0".equals(dbObject.get("status"))) {
            throw new ServiceException("该活动未开始！");
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String modifiedDate = simpleDateFormat.format(new Date());
        BasicDBObject updateObject = new BasicDBObject();
        updateObject
                .put("$set", new BasicDBObject("status", "1").append("modified_date", modifiedDate));
        mongoTemplate.getCollection(activityTable).update(new BasicDBObject("_id", activityId), updateObject,
                false, false);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("执行成功!");
    }

    /**
     * 提前结束活动
     */
    public DBObject baseEndActivity(DataRequest dataRequest, Scheduler scheduler, MongoTemplate mongoTemplate,
            String activityTable) {
        JSONObject json = dataRequest.getData();
        String activityId = json.getString("id");

        DBObject queryObject = new BasicDBObject("_id", activityId);

        DBObject dbObject = mongoTemplate.getCollection(activityTable).findOne(queryObject);
        if (dbObject == null) {
            throw new ServiceException("该活动不存在！");
        }
        if ("3".equals(dbObject.get("status"))) {
            throw new ServiceException("该活动已结束！");
        }
        //删除自动开始结束任务
        ScheduleUtils.deleteScheduleJob(scheduler, "START" + activityId, activityId);
        ScheduleUtils.deleteScheduleJob(scheduler, "END" + activityId, activityId);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String modifiedDate = simpleDateFormat.format(new Date());
        BasicDBObject updateObject = new BasicDBObject();
        updateObject
                .put("$set", new BasicDBObject("status", "3").append("modified_date", modifiedDate));
        mongoTemplate.getCollection(activityTable).update(new BasicDBObject("_id", activityId), updateObject,
                false, false);
        // This is the document as read before the update, so it still holds the previous status.
        return dbObject;
    }


    /**
     * 判断活动的状态，进行中或已结束时抛出异常
     */
    public void judgeActivityStatus(String status) {
        // status must not be null, because switching on a null String throws NullPointerException.
        // Only "1" and "3" are rejected. "2", "0" and any other value pass.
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
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.size(); i++) {
                BasicDBObject basicDBObject = new BasicDBObject();
                JSONObject object = jsonArray.getJSONObject(i);
                String screenKey = object.getString("screen_key");
                String screenValue = object.getString("screen_value");
                if (org.apache.commons.lang.StringUtils.isNotBlank(screenValue)) {
                    // Bounds are compared as strings, so they must use the same fixed-width format
                    // as the stored created_date, for example "2020-01-01 00:00:00". If both
                    // bounds are blank, the filter is skipped.
                    if ("created_date".equals(screenKey)) {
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
                        // Pattern.quote makes the user text match literally, so "a.b" finds only
                        // "a.b". The match is case-insensitive and can fall anywhere in the field.
                        Pattern pattern = Pattern.compile("^.*" + Pattern.quote(screenValue) + ".*$", Pattern.CASE_INSENSITIVE);
                        basicDBObject.put(screenKey, pattern);
                    } else if ("is_active".equals(screenKey) || "status".equals(screenKey)) {
                        basicDBObject.put(screenKey, screenValue);
                    } else if ("id".equals(screenKey)) {
                        //前端展示用的是id 实际是数据库的_id
                        Pattern pattern = Pattern.compile("^.*" + Pattern.quote(screenValue) + ".*$", Pattern.CASE_INSENSITIVE);
                        basicDBObject.put("_id", pattern);
                    }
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
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.size(); i++) {
                BasicDBObject basicDBObject = new BasicDBObject();
                JSONObject object = jsonArray.getJSONObject(i);
                String screenKey = object.getString("screen_key");
                String screenValue = object.getString("screen_value");
                if (org.apache.commons.lang.StringUtils.isNotBlank(screenValue)) {
                    if ("product_no".equals(screenKey)) {//自由组合查询（空格分隔）
                        log.info("-------空格多个查找------");
                        // Text containing spaces is split into exact product numbers, so "A1 B2"
                        // gives $in ["A1","B2"]. Text without spaces is a literal, case-sensitive
                        // substring match.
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
                        // on_sale must be an integer string, or Integer.valueOf throws
                        // NumberFormatException.
                        basicDBObject.put(screenKey, Integer.valueOf(screenValue));
                    } else if ("original_price".equals(screenKey) || "product_price".equals(screenKey)) {
                        // start and end are each optional. If both are missing, the filter is
                        // skipped.
                        JSONObject priceJson = JSONObject.parseObject(screenValue);
                        Double start = priceJson.getDouble("start");
                        Double end = priceJson.getDouble("end");
                        BasicDBObject timeObject = new BasicDBObject();
                        if (start != null) {
                            timeObject.put("$gte", start);
                        }
                        if (end != null) {
                            timeObject.put("$lte", end);
                        }
                        if (timeObject.isEmpty()) {
                            continue;
                        }
                        basicDBObject.put(screenKey, timeObject);
                    } else if ("product_label".equals(screenKey)) {

                        JSONObject priceJson = JSONObject.parseObject(screenValue);
                        String isNew = priceJson.getString("is_new");
                        String isHot = priceJson.getString("is_hot");
                        // is_new takes precedence, so is_hot is ignored whenever is_new is set.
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
                            // Category ids are kept with their JSON types, so they must match the
                            // stored category_id type. An empty array leaves an empty object,
                            // which matches all products.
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
                        // The screen key is not used to pick the attribute. year, season,
                        // wave_band and series all match any attribute element whose value
                        // contains the text, so "2" on year also matches a series value "S21".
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
        DBCollection collection = mongoTemplate.getCollection("def_product_stock");
        BasicDBObject matchs = new BasicDBObject();
        matchs.put("product_id", product_id);
        matchs.put("is_active", "Y");
        if (kr.soltadex.common.util.StringUtils.isNotNull(sku_id)) {
            matchs.put("sku_id", sku_id);
        }
        // Grouping on the constant _id 1 folds all matched rows into one group, so the loop below
        // sees at most one result. If nothing matches, "0" is returned.
        BasicDBObject basicDBObject_1_1 = new BasicDBObject();
        basicDBObject_1_1.put("_id", 1);
        basicDBObject_1_1.put("count", new BasicDBObject("$sum", "$stock_num"));
        BasicDBObject group = new BasicDBObject("$group", basicDBObject_1_1);
        AggregationOutput aggregate;
        String last_num = "0";
        //根据支付状态和订单类型统计
        DBCollection collection_order_param = mongoTemplate.getCollection("def_order_param");
        // Only the first document of def_order_param is read. A non-integer order_overdue_time
        // makes parseInt throw NumberFormatException.
        DBObject order_param = collection_order_param.findOne();
        int over_time = 12;//未付款订单的过期时间，默认12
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

        // The $match keeps active stock rows of this product, and of this SKU when one is given. A
        // row counts only if it is a paid online order, an unpaid online order newer than the
        // overdue window, or a manualSet entry. Their stock_num values are summed.
        aggregate = collection.aggregate(new BasicDBObject("$match", matchs), group);
        if (null != aggregate) {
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
        String categoryNames = "";
        if (categoryIds == null) {
            return categoryNames;
        }
        // Names are joined with ";" and no trailing separator, for example "Shoes>Running;Bags". A
        // missing category contributes an empty segment. A null array returns "".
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
        if (kr.soltadex.common.util.StringUtils.isNull(category_id)) {
            return "";
        }
        DBCollection def_product_category = mongoTemplate.getCollection("def_product_category");
        // category_id must be a valid ObjectId hex string, or the constructor throws.
        BasicDBObject query_category = new BasicDBObject("_id", new ObjectId(category_id));
        DBObject category_object = def_product_category.findOne(query_category);
        String currentCategoryName = "";
        String parentCategoryName = "";
        if (category_object != null) {
            Map<String, Object> category_map = category_object.toMap();
            String parent_id = category_map.get("parent_id") == null ? "" : category_map.get("parent_id").toString();
            currentCategoryName =
                    category_map.get("name") == null ? "未知分类" : category_map.get("name").toString();

            // Only one parent level is prefixed, so the result reads "Parent>Child". A parent
            // without a name gives "未知分类>Child".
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
        // Only the first product whose promotion_activity_ids is non-empty decides the result: its
        // rules are returned, or null if none qualify. Products with no store record or no ids are
        // passed over, and any exception makes the method return null.
        try {
            for (int m = 0; m < products.size(); m++) {
                JSONObject temp_product = products.getJSONObject(m);
                String productId = temp_product.getString("product_id");
                StoreProduct storeProduct = mongoTemplate.findOne(
                        new Query(Criteria.where("product_id").is(productId).and("store_id").is(storeId)
                                .and("corp_code").is(corpCode)), StoreProduct.class);

                JSONArray promotion_activity_ids = storeProduct.getPromotion_activity_ids();// 活动数组
                if (CollectionUtils.isEmpty(promotion_activity_ids)) {
                    continue;
                }

                JSONArray activities = new JSONArray();

                JSONObject activity_info = null;
                JSONArray array = new JSONArray();
                for (int i = 0; i < promotion_activity_ids.size(); i++) {
                    String id = promotion_activity_ids.getString(i);
                    DataResponse response = this.getActivity(id, storeId, corpCode);
                    if (("SUCCESS".equals(response.getStatus().toString()))) {
                        activity_info = response.getData().getJSONObject("activityInfo");
                        if ("1".equals(activity_info.getString("status"))) {
                            JSONArray temp = activity_info.getJSONArray("rules");
                            // Only the first rule of each activity is read. The activity's
                            // begin_time, end_time, name and id are copied onto it so callers get
                            // them without the activity itself.
                            JSONObject tmp = temp.getJSONObject(0);
                            tmp.put("begin_time", activity_info.getString("begin_time"));
                            tmp.put("end_time", activity_info.getString("end_time"));
                            tmp.put("name", activity_info.getString("name"));
                            tmp.put("id", activity_info.getString("id"));
                            String rule_name = tmp.getString("rule_name");
                            // Only postage rules from in-progress activities other than activityId
                            // are kept, so the activity being edited is never counted against
                            // itself.
                            if (("postage".equals(rule_name)) && (!id.equals(activityId))) {
                                array.add(tmp);
                                activities.add(activity_info);
                            }
                        }
                    }
                }
                if (!CollectionUtils.isEmpty(activities)) {
                    // The first collected activity's rules are replaced by every collected postage
                    // rule, so the returned array holds one rule per qualifying activity.
                    JSONObject obj = activities.getJSONObject(0);
                    obj.put("rules", array);
                    return obj.getJSONArray("rules");
                } else {
                    return null;
                }
            }
            return null;
        } catch (Exception e) {
            log.info("获取活动信息失败, e:{}", e);
            return null;
        }
    }
}
