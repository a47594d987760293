/*
 * Creates, edits, deletes, ends and reads full-reduction/full-gift promotion activities kept in
 * the MongoDB collection def_promotion_activity, and lists the products that can join them. The
 * write paths compare the begin and end strings against the current time and run the inherited
 * conflict checks before anything is stored. They then save the activity, in some variants tag
 * products with promotion_activity_id, and register Quartz jobs through createActivityScheduJob.
 * updateActivityStatus is the job-side counterpart: it reads the job group as the activity id and
 * the START or END name prefix as the transition to apply. The read paths expand stored rules with
 * coupon types, SKUs, spec names, product data and user names. The injected MongoTemplate,
 * Scheduler and CDN signer are the only fields, so no request state is kept between calls.
 */
package kr.soltadex.activity.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kr.soltadex.activity.service.PromotionActivityService;
import kr.soltadex.activity.utils.ListUtil;
import kr.soltadex.activity.utils.ScheduleUtils;
import kr.soltadex.activity.utils.StringTool;
import kr.soltadex.activity.utils.TimeBucket;
import kr.soltadex.business.entity.StoreArea;
import kr.soltadex.business.entity.activity.PromotionActivity;
import kr.soltadex.business.entity.coupon.CouponType;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.common.exception.ServiceException;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.mongodb.BathUpdateOptions;
import kr.soltadex.starter.util.mongodb.UpdateMongoDBUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.bson.types.ObjectId;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * The bean is refresh-scoped, so Spring Cloud can rebuild it when configuration is refreshed. Most
 * queries, the conflict checks, the listing helpers and the calculate helpers come from
 * ActivityServiceImpl. This class supplies the promotion collection names, the "PA" id prefix and
 * the product tagging.
 */
@RefreshScope
@Service
public class PromotionActivityServiceImpl extends ActivityServiceImpl implements PromotionActivityService {

    private static final Logger log = LoggerFactory.getLogger(PromotionActivityServiceImpl.class);

    /**
     * Used in two ways: typed Spring Data queries (find/findOne with Query and entity classes),
     * and the legacy DBCollection API through getCollection. The legacy API returns DBObject and
     * DBCursor and takes raw BasicDBObject filters and update documents.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * The bean qualified as "Scheduler". This class removes jobs directly, named "START"+id and
     * "END"+id in group id. Creating and ending jobs goes through inherited helpers that receive
     * this scheduler.
     */
    @Autowired
    @Qualifier("Scheduler")
    private Scheduler scheduler;

    /**
     * Signs first_image_url values with getAuthURLA before products are returned, and is handed to
     * the inherited calculate helpers.
     */
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    /**
     * 新增满减满赠活动
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse addActivity(DataRequest dataRequest) {
        // Every check below runs before any write, so a rejected request leaves the database and
        // the scheduler untouched.
        JSONObject requestData = dataRequest.getData();
        String status = ActivityStatus.UNEXECUTED;
        // A new SimpleDateFormat per call, because the class is not thread-safe. The fixed-width,
        // zero-padded pattern lets plain String.compareTo order times correctly, since year,
        // month, day, hour, minute and second appear in that order. For two stamps on the same
        // day, "... 09:30:00" sorts before "... 10:00:00" because '0' < '1' at the first differing
        // character.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String currentDate = simpleDateFormat.format(date);
        // Both times must arrive as strings in that same pattern. Another layout, such as
        // single-digit months or no seconds, would make the string comparisons below meaningless.
        String beginTime = requestData.getString("begin_time");
        String endTime = requestData.getString("end_time");

        //开始时间是否大于等于结束时间
        if (beginTime.compareTo(endTime) >= 0) throw new ServiceException("开始时间不能大于等于结束时间！");

        //结束时间是否小于等于当前时间
        if (endTime.compareTo(currentDate) <= 0) throw new ServiceException("结束时间不能小于等于当前时间！");

        //开始时间是否小于等于当前时间
        if (beginTime.compareTo(currentDate) <= 0) {
            // A begin time that has already been reached is clamped to the current time, and the
            // activity is stored directly as EXECUTING. Otherwise it stays UNEXECUTED until a
            // START job changes it. For example, a begin five minutes in the past becomes now,
            // while the requested end time is kept.
            beginTime = currentDate;
            status = ActivityStatus.EXECUTING;
        }

        //判断活动商品是否已参与活动
        JSONObject operationObj = new JSONObject();
        // product_condition carries is_all and condition. condition is a comma-separated list of
        // product ids, as split in updateActivityIdFromProduct.
        JSONObject productCondition = requestData.getJSONObject("product_condition");
        operationObj.put("activity_type", "PA");
        operationObj.put("product_id", productCondition.getString("condition"));
        operationObj.put("is_all", productCondition.getString("is_all"));
        // Runs before the save, so if operationalActivitiesByAdd throws, no activity is saved, no
        // product is tagged and no job is created. Only the product scope and the type are passed
        // here, fewer inputs than addActivityV2 gives its check.
        this.operationalActivitiesByAdd(mongoTemplate, operationObj);
        // The id is "PA" followed by the current epoch milliseconds. deleteActivity, getActivity
        // and updateActivityStatus find the document by this _id, and the same string is the
        // Quartz job group.
        String activityId = "PA" + System.currentTimeMillis();
        // No begin-before-end check is repeated after clamping, because the end time was already
        // shown to be later than now. store_name is a fixed value. is_active defaults to "Y" when
        // the request omits it, and creator and modifier are both the requesting user with the
        // same timestamp.
        PromotionActivity promotionActivity = PromotionActivity.builder()
                ._id(activityId)
                .name(requestData.getString("name"))
                .store_name("小程序")
                .status(status)
                .type(requestData.getString("type"))
                .begin_time(beginTime)
                .end_time(endTime)
                .product_condition(requestData.getJSONObject("product_condition"))
                .remark(requestData.getString("remark"))
                .rules(requestData.getJSONArray("rules"))
                .user_id(requestData.getString("user_id"))
                .corp_code(requestData.getString("corp_code"))
                .is_active(StringUtils.isNotNull(requestData.getString("is_active")) ? requestData.getString("is_active") : "Y")
                .creater_id(requestData.getString("user_id"))
                .created_date(currentDate)
                .modifier_id(requestData.getString("user_id"))
                .modified_date(currentDate)
                .build();
        // MongoTemplate.save inserts the document, or replaces one that already has the same _id.
        mongoTemplate.save(promotionActivity);
        // Tags the chosen products in def_product with this id, or every non-group product of the
        // corp when is_all is "Y". getActivity, listProducts and removeActivityIdFromProduct rely
        // on that tag.
        updateActivityIdFromProduct(requestData.getString("corp_code"), promotionActivity.getProduct_condition(), activityId);
        // Receives the possibly clamped beginTime and status, so an activity that has already
        // started is scheduled from now.
        createActivityScheduJob(scheduler, status, activityId, simpleDateFormat, beginTime, endTime);
        return new DataResponse()
                .setStatus(Status.SUCCESS)
                .setCode("0")
                .setMsg("新增满减满赠活动成功!");
    }

    /**
     * 新增满减满赠活动
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse addActivityV2(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        // corp_code goes to the conflict check only when present, and is stored on the activity as
        // given.
        String corp_code = requestData.getString("corp_code");
        String status = ActivityStatus.UNEXECUTED;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String currentDate = simpleDateFormat.format(date);
        String beginTime = requestData.getString("begin_time");
        String endTime = requestData.getString("end_time");

        //开始时间是否大于等于结束时间
        if (beginTime.compareTo(endTime) >= 0) throw new ServiceException("开始时间不能大于等于结束时间！");

        //结束时间是否小于等于当前时间
        if (endTime.compareTo(currentDate) <= 0) throw new ServiceException("结束时间不能小于等于当前时间！");

        //开始时间是否小于等于当前时间
        if (beginTime.compareTo(currentDate) <= 0) {
            beginTime = currentDate;
            status = ActivityStatus.EXECUTING;
        }

        //判断活动商品是否已参与活动
        JSONObject operationObj = new JSONObject();
        JSONObject productCondition = requestData.getJSONObject("product_condition");
        operationObj.put("activity_type", "PA");
        // The new activity has no id yet, so a fixed placeholder fills activity_id. listProductsV3
        // uses the same value when its request has no activity_id.
        operationObj.put("activity_id", "23333");
        operationObj.put("product_id", productCondition.getString("condition"));
        operationObj.put("is_all", productCondition.getString("is_all"));
        // Besides what addActivity passes, the conflict check here also gets the rules, the store
        // scope and the begin/end window. The begin time has already been clamped to now if it had
        // passed.
        operationObj.put("rules", requestData.getJSONArray("rules"));
        operationObj.put("store_ids", requestData.getJSONArray("store_ids"));
        operationObj.put("store_flag", requestData.getString("store_flag"));
        operationObj.put("beginTime", beginTime);
        operationObj.put("endTime", endTime);
        if (StringUtils.isNotNull(corp_code)) {
            operationObj.put("corp_code", corp_code);
            log.info("满减满赠新增时判断corp_code：" + corp_code);
        }
        // Called before the save, so a ServiceException from operationalByModifyActivities stops
        // creation with nothing written. listProductsV3 instead catches the same exception and
        // marks a product unselectable.
        this.operationalByModifyActivities(mongoTemplate, operationObj);
        String activityId = "PA" + System.currentTimeMillis();
        // Adds store_ids and store_flag to the fields addActivity stores. getActivityV2 reads
        // store_flag "1" together with store_ids to return store details.
        PromotionActivity promotionActivity = PromotionActivity.builder()
                ._id(activityId)
                .name(requestData.getString("name"))
                .store_name("小程序")
                .status(status)
                .type(requestData.getString("type"))
                .begin_time(beginTime)
                .end_time(endTime)
                .product_condition(requestData.getJSONObject("product_condition"))
                .remark(requestData.getString("remark"))
                .rules(requestData.getJSONArray("rules"))
                .user_id(requestData.getString("user_id"))
                .corp_code(requestData.getString("corp_code"))
                .is_active(StringUtils.isNotNull(requestData.getString("is_active")) ? requestData.getString("is_active") : "Y")
                .creater_id(requestData.getString("user_id"))
                .created_date(currentDate)
                .modifier_id(requestData.getString("user_id"))
                .modified_date(currentDate)
                .store_ids(requestData.getJSONArray("store_ids"))
                .store_flag(requestData.getString("store_flag"))
                .build();
        // Unlike addActivity, no promotion_activity_id is written to def_product. getActivityV2
        // finds the products by the condition ids instead of by that tag.
        mongoTemplate.save(promotionActivity);
        createActivityScheduJob(scheduler, status, activityId, simpleDateFormat, beginTime, endTime);
        return new DataResponse()
                .setStatus(Status.SUCCESS)
                .setCode("0")
                .setMsg("新增满减满赠活动成功!");
    }


    /**
     * 修改满减满赠活动
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse modifyActivityV2(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String corp_code = requestData.getString("corp_code");
        String activityId = requestData.getString("id");
        // The stored document supplies the current status and, for a paused activity, the time
        // window. An unknown id is rejected before any other check.
        DBObject dbObject = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", activityId));
        if (dbObject == null) throw new ServiceException("该活动不存在！");

        String status = dbObject.get("status").toString();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDate = simpleDateFormat.format(new Date());
        String beginTime = requestData.getString("begin_time");
        String endTime = requestData.getString("end_time");

        //结束时间是否小于等于当前时间
        if (endTime.compareTo(currentDate) <= 0) throw new ServiceException("结束时间不能小于等于当前时间！");

        // judgeActivityStatus sees the stored status only after the end-time check. Whatever it
        // rejects stops the edit before the conflict check or any write.
        this.judgeActivityStatus(status);
        // Only an UNEXECUTED activity takes a new begin time, is checked for begin < end, and may
        // be promoted to EXECUTING. A PAUSE activity keeps its stored begin and end, so the
        // requested ones are dropped even though the requested end still had to be in the future.
        // Any other status that passes judgeActivityStatus uses the requested begin and end as
        // sent.
        if (status.equals(ActivityStatus.UNEXECUTED)) {
            //开始时间是否大于等于结束时间
            if (beginTime.compareTo(endTime) >= 0) throw new ServiceException("开始时间不能大于等于结束时间！");

            //开始时间是否小于等于当前时间
            if (beginTime.compareTo(currentDate) <= 0) {
                beginTime = currentDate;
                status = ActivityStatus.EXECUTING;
            }
        } else if (status.equals(ActivityStatus.PAUSE)) {
            // The stored values are read with toString, so both fields must exist on a paused
            // document.
            beginTime = dbObject.get("begin_time").toString();
            endTime = dbObject.get("end_time").toString();
        }
        //判断活动商品是否已参与活动
        JSONObject operationObj = new JSONObject();
        JSONObject productCondition = requestData.getJSONObject("product_condition");
        operationObj.put("activity_type", "PA");
        // Passes the activity's real id, where addActivityV2 sends a placeholder.
        operationObj.put("activity_id", activityId);
        operationObj.put("product_id", productCondition.getString("condition"));
        operationObj.put("is_all", productCondition.getString("is_all"));
        operationObj.put("rules", requestData.getJSONArray("rules"));
        operationObj.put("store_ids", requestData.getJSONArray("store_ids"));
        operationObj.put("store_flag", requestData.getString("store_flag"));
        operationObj.put("beginTime", beginTime);
        operationObj.put("endTime", endTime);
        if (StringUtils.isNotNull(corp_code)) {
            operationObj.put("corp_code", corp_code);
            log.info("满减满赠新增时判断corp_code：" + corp_code);
        }
        this.operationalByModifyActivities(mongoTemplate, operationObj);
        log.info("修改判断END");
        // The builder leaves _id, store_name, creater_id and created_date unset. fastjson omits
        // null properties by default, so the $set built below touches only non-null fields. Those
        // stored values, and any field the request leaves out, stay as they were.
        PromotionActivity promotionActivity = PromotionActivity.builder()
                .name(requestData.getString("name"))
                .status(status)
                .type(requestData.getString("type"))
                .begin_time(beginTime)
                .end_time(endTime)
                .product_condition(requestData.getJSONObject("product_condition"))
                .remark(requestData.getString("remark"))
                .rules(requestData.getJSONArray("rules"))
                .user_id(requestData.getString("user_id"))
                .corp_code(requestData.getString("corp_code"))
                .is_active(StringUtils.isNotNull(requestData.getString("is_active")) ? requestData.getString("is_active") : "Y")
                .modifier_id(requestData.getString("user_id"))
                .store_ids(requestData.getJSONArray("store_ids"))
                .store_flag(requestData.getString("store_flag"))
                .build();
        DBCollection activityDbCollection = mongoTemplate.getCollection("def_promotion_activity");
        // The entity is serialized to a JSON string by fastjson and parsed back into a DBObject by
        // the Mongo driver, which becomes the body of the $set.
        DBObject activityUpdateObj = (DBObject) JSON.parse(JSONObject.toJSONString(promotionActivity));
        BasicDBObject activityDbObject = new BasicDBObject();
        activityDbObject.put("$set", activityUpdateObj);
        // upsert=false and multi=false: only the one existing document with this _id changes, and
        // none is created.
        activityDbCollection.update(new BasicDBObject("_id", activityId), activityDbObject, false, false);
        log.info("修改over");
        // Both old jobs are removed before new ones are created. This keeps triggers for the
        // previous times from firing and lets createActivityScheduJob reuse the same names.
        ScheduleUtils.deleteScheduleJob(scheduler, "START" + activityId, activityId);
        ScheduleUtils.deleteScheduleJob(scheduler, "END" + activityId, activityId);
        createActivityScheduJob(scheduler, status, activityId, simpleDateFormat, beginTime, endTime);
        return new DataResponse()
                .setStatus(Status.SUCCESS)
                .setCode("0")
                .setMsg("修改满减满赠活动成功!");
    }

    /**
     * 修改满减满赠活动
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse modifyActivity(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String activityId = requestData.getString("id");
        // Time and status handling match modifyActivityV2. The differences are the narrower
        // conflict check and the def_product re-tagging around the update.
        DBObject dbObject = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", activityId));
        if (dbObject == null) throw new ServiceException("该活动不存在！");

        String status = dbObject.get("status").toString();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDate = simpleDateFormat.format(new Date());
        String beginTime = requestData.getString("begin_time");
        String endTime = requestData.getString("end_time");

        //结束时间是否小于等于当前时间
        if (endTime.compareTo(currentDate) <= 0) throw new ServiceException("结束时间不能小于等于当前时间！");

        this.judgeActivityStatus(status);

        if (status.equals(ActivityStatus.UNEXECUTED)) {
            //开始时间是否大于等于结束时间
            if (beginTime.compareTo(endTime) >= 0) throw new ServiceException("开始时间不能大于等于结束时间！");

            //开始时间是否小于等于当前时间
            if (beginTime.compareTo(currentDate) <= 0) {
                beginTime = currentDate;
                status = ActivityStatus.EXECUTING;
            }
        } else if (status.equals(ActivityStatus.PAUSE)) {
            beginTime = dbObject.get("begin_time").toString();
            endTime = dbObject.get("end_time").toString();
        }

        //判断活动商品是否已参与活动
        JSONObject operationObj = new JSONObject();
        JSONObject productCondition = requestData.getJSONObject("product_condition");
        operationObj.put("activity_type", "PA");
        operationObj.put("activity_id", activityId);
        operationObj.put("product_id", productCondition.getString("condition"));
        operationObj.put("is_all", productCondition.getString("is_all"));
        // Only the product scope and the activity id reach operationalActivitiesByModify. A throw
        // here stops the edit before any product or activity changes.
        this.operationalActivitiesByModify(mongoTemplate, operationObj);
        // Clears this id from every tagged product before the new condition is re-applied by
        // updateActivityIdFromProduct. For example, if condition "a,b" becomes "b,c", a loses the
        // tag, b is cleared and tagged again, and c gains it.
        removeActivityIdFromProduct(activityId);

        PromotionActivity promotionActivity = PromotionActivity.builder()
                .name(requestData.getString("name"))
                .status(status)
                .type(requestData.getString("type"))
                .begin_time(beginTime)
                .end_time(endTime)
                .product_condition(requestData.getJSONObject("product_condition"))
                .remark(requestData.getString("remark"))
                .rules(requestData.getJSONArray("rules"))
                .user_id(requestData.getString("user_id"))
                .corp_code(requestData.getString("corp_code"))
                .is_active(StringUtils.isNotNull(requestData.getString("is_active")) ? requestData.getString("is_active") : "Y")
                .modifier_id(requestData.getString("user_id"))
                .build();
        // The $set is built exactly as in modifyActivityV2, so null fields of the entity are left
        // untouched in the stored document.
        DBCollection activityDbCollection = mongoTemplate.getCollection("def_promotion_activity");
        DBObject activityUpdateObj = (DBObject) JSON.parse(JSONObject.toJSONString(promotionActivity));
        BasicDBObject activityDbObject = new BasicDBObject();
        activityDbObject.put("$set", activityUpdateObj);
        activityDbCollection.update(new BasicDBObject("_id", activityId), activityDbObject, false, false);
        // Runs after the $set, using the new product_condition from the request. corp_code only
        // matters when is_all is "Y".
        updateActivityIdFromProduct(requestData.getString("corp_code"), promotionActivity.getProduct_condition(), activityId);
        // The jobs are rebuilt with the possibly clamped beginTime and status, so a START job is
        // not created again for an activity already set to EXECUTING.
        ScheduleUtils.deleteScheduleJob(scheduler, "START" + activityId, activityId);
        ScheduleUtils.deleteScheduleJob(scheduler, "END" + activityId, activityId);
        createActivityScheduJob(scheduler, status, activityId, simpleDateFormat, beginTime, endTime);
        return new DataResponse()
                .setStatus(Status.SUCCESS)
                .setCode("0")
                .setMsg("修改满减满赠活动成功!");
    }

    /**
     * 删除（判断是否为新建或者已结束状态）
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse deleteActivity(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String activityId = requestData.getString("id");
        // A missing or empty id is rejected before any lookup.
        if (StringUtils.isNull(activityId)) throw new ServiceException("活动id不能为空!");
        DBCollection dbCollection = mongoTemplate.getCollection("def_promotion_activity");
        DBObject dbObject = dbCollection.findOne(new BasicDBObject("_id", activityId));
        // The Optional maps a found document to the delete result and turns a missing one into a
        // ServiceException.
        return Optional.ofNullable(dbObject)
                .map(obj -> {
                    String status = obj.get("status").toString();
                    // Only END and UNEXECUTED activities can be removed. EXECUTING, PAUSE or any
                    // other status throws.
                    if (ActivityStatus.END.equals(status) || ActivityStatus.UNEXECUTED.equals(status)) {
                        //更新数据库
                        BasicDBObject updateActivity = new BasicDBObject();
                        // The delete is soft: is_active becomes "N" and the document stays, so
                        // getActivity can still read it.
                        updateActivity.put("$set", new BasicDBObject("is_active", "N"));
                        dbCollection.update(new BasicDBObject("_id", activityId), updateActivity, false, false);
                        //删除调度任务
                        ScheduleUtils.deleteScheduleJob(scheduler, "START" + activityId, activityId);
                        ScheduleUtils.deleteScheduleJob(scheduler, "END" + activityId, activityId);
                        // Untags def_product. The promotion_activity_ids arrays in
                        // def_store_product are not changed here.
                        removeActivityIdFromProduct(activityId);
                        return new DataResponse()
                                .setStatus(Status.SUCCESS)
                                .setCode("0")
                                .setMsg("删除满减满赠活动成功!");
                    } else {
                        throw new ServiceException("执行中或暂停的活动不允许删除!");
                    }
                }).orElseThrow(() -> new ServiceException("该活动不存在!"));
    }

    /**
     * 获取满减满赠活动列表
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse listActivity(DataRequest dataRequest) {
        // Delegates to the inherited list helper with this activity's collection and the def_user
        // collection name.
        return baseListActivitys(dataRequest, mongoTemplate, "def_promotion_activity", "def_user");
    }

    /**
     * 获取单个满减满赠活动
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse getActivity(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String activityId = requestData.getString("id");
        if (StringUtils.isNull(activityId)) throw new ServiceException("活动id不能为空!");
        DBObject dbObject = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", activityId));
        return Optional.ofNullable(dbObject)
                .map(obj -> {
                    // The stored _id is exposed as "id" and removed from the result. obj is the
                    // copy just read, so the database is not affected.
                    String id = obj.get("_id").toString();
                    obj.put("id", id);
                    obj.removeField("_id");
                    Map map = obj.toMap();
                    // rules is re-read by parsing its toString() output into a fastjson array, so
                    // each rule can be edited as a JSONObject.
                    JSONArray rules = JSONArray.parseArray(map.get("rules").toString());
                    JSONArray rulesNew = new JSONArray();
                    JSONObject ruleItem;
                    for (int i = 0; i < rules.size(); i++) {
                        ruleItem = rules.getJSONObject(i);
                        // containsValue checks every value of the rule, not one named key. Any
                        // rule with some field equal to "coupon" gets coupon details, and the same
                        // rule can also match "gift" below.
                        if (ruleItem.containsValue("coupon")) {
                            JSONArray acRuleItem = ruleItem.getJSONArray("ruleItem");
                            JSONArray acRuleItemNew = new JSONArray();
                            for (int j = 0; j < acRuleItem.size(); j++) {
                                JSONObject object = acRuleItem.getJSONObject(j);
                                String couponTypeIds = object.getString("couponTypeIds");
                                JSONArray array = new JSONArray();
                                // couponTypeIds is a comma-separated list, and each entry is
                                // looked up on coupon_type_id. Ids with no match are skipped, so
                                // "c1,c2" where only c1 exists gives a "coupons" array with one
                                // entry.
                                String[] couponIds = couponTypeIds.split(",");
                                for (int k = 0; k < couponIds.length; k++) {
                                    CouponType couponType = mongoTemplate.findOne(Query.query(Criteria.where("coupon_type_id").is(couponIds[k])), CouponType.class);
                                    if (null != couponType) {
                                        // couponType.toString() is parsed as JSON, and "id" is set
                                        // to the coupon type id.
                                        JSONObject coupon = JSONObject.parseObject(couponType.toString());
                                        coupon.put("id", couponType.getCoupon_type_id());
                                        array.add(coupon);
                                    }
                                }
                                object.put("coupons", array);
                                acRuleItemNew.add(object);
                            }
                            ruleItem.put("ruleItem", acRuleItemNew);
                        }
                        if (ruleItem.containsValue("gift")) {
                            JSONArray acRuleItem = ruleItem.getJSONArray("ruleItem");
                            JSONArray acRuleItemNew = new JSONArray();
                            for (int j = 0; j < acRuleItem.size(); j++) {
                                JSONObject object = acRuleItem.getJSONObject(j);
                                String skuIds = object.getString("skuIds");
                                JSONArray array = new JSONArray();
                                // A rule item without skuIds gets an empty "product" array.
                                if (StringUtils.isNotNull(skuIds)) {
                                    String[] productSkuIds = skuIds.split(",");
                                    for (int k = 0; k < productSkuIds.length; k++) {
                                        // Each SKU id must be a 24-character hex ObjectId string,
                                        // otherwise new ObjectId throws IllegalArgumentException.
                                        // SKUs that are not found are skipped.
                                        Sku sku = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(productSkuIds[k]))), Sku.class);
                                        if (null != sku) {
                                            JSONArray specArray = sku.getSpec_array();
                                            JSONArray jsonArray = new JSONArray();
                                            // Each spec entry gets spec_name and spec_item_name
                                            // from one lookup each, which means two queries per
                                            // spec per SKU. For example, 3 SKUs with 2 specs each
                                            // cost 12 lookups, plus the SKU, stock and product
                                            // reads.
                                            for (int l = 0; l < specArray.size(); l++) {
                                                JSONObject specOne = specArray.getJSONObject(l);
                                                String spec_id = specOne.getString("spec_id");
                                                Spec spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_id").is(spec_id)), Spec.class);
                                                if (null != spec) {
                                                    specOne.put("spec_name", spec.getName());
                                                }
                                                String spec_item_id = specOne.getString("spec_item_id");
                                                SpecItem specItem = mongoTemplate.findOne(Query.query(Criteria.where("spec_item_id").is(spec_item_id)), SpecItem.class);
                                                if (null != specItem) {
                                                    specOne.put("spec_item_name", specItem.getName());
                                                }
                                                jsonArray.add(specOne);
                                            }
                                            sku.setSpec_array(jsonArray);
                                            // productInfo first gets sku_id, last_stock, the
                                            // enriched spec_array and the SKU itself. The product
                                            // is merged last with putAll, so a product field
                                            // sharing one of those keys replaces it.
                                            JSONObject productInfo = new JSONObject();
                                            String product_id = sku.getProduct_id();
                                            Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                                            productInfo.put("sku_id", sku.get_id().toString());
                                            productInfo.put("last_stock", getSkuLastStock(mongoTemplate, sku.get_id().toString(), sku.getProduct_id()));
                                            productInfo.put("spec_array", jsonArray);
                                            productInfo.put("sku", sku);
                                            if (null != product) {
                                                JSONObject productOne = JSONObject.parseObject(product.toString());
                                                if (productOne.containsKey("first_image_url")) {
                                                    // The stored first_image_url is replaced by its
                                                    // signed form before the merge.
                                                    productOne.put("first_image_url", aliCDNUrlAuth.getAuthURLA(productOne.getString("first_image_url")));
                                                }
                                                productInfo.putAll(productOne);
                                            }
                                            array.add(productInfo);
                                        }
                                    }
                                }
                                object.put("product", array);
                                acRuleItemNew.add(object);
                            }
                            ruleItem.put("ruleItem", acRuleItemNew);
                        }
                        rulesNew.add(ruleItem);
                    }
                    map.put("rules", rulesNew);
                    DBObject createUserInfo;
                    DBObject modifyUserInfo;
                    // creater_id and modifier_id are parsed as ObjectIds to find def_user
                    // documents. user_name is copied to creater_name or modifier_name only when a
                    // user is found.
                    if (StringUtils.isNotNull(map.get("creater_id"))) {
                        createUserInfo = mongoTemplate.getCollection("def_user").findOne(new BasicDBObject("_id", new ObjectId(map.get("creater_id").toString())));
                        if (createUserInfo != null) {
                            map.put("creater_name", createUserInfo.get("user_name"));
                        }
                    }
                    if (StringUtils.isNotNull(map.get("modifier_id"))) {
                        modifyUserInfo = mongoTemplate.getCollection("def_user").findOne(new BasicDBObject("_id", new ObjectId(map.get("modifier_id").toString())));
                        if (modifyUserInfo != null) {
                            map.put("modifier_name", modifyUserInfo.get("user_name"));
                        }
                    }
                    JSONObject pObj = JSONObject.parseObject(obj.get("product_condition").toString());
                    // Product details are added only when is_all is "N". They are found by the
                    // promotion_activity_id tag that addActivity and modifyActivity write, so an
                    // activity saved by addActivityV2, which writes no tag, matches no products
                    // here.
                    if ("N".equals(pObj.getString("is_all"))) {
                        DBCursor dbObjects = mongoTemplate.getCollection("def_product").find(new BasicDBObject("promotion_activity_id", activityId));
                        map.put("productInfo", handleDbCursor(dbObjects));
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("activityInfo", map);
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setMsg("查询成功!")
                            .setData(jsonObject);
                }).orElseThrow(() -> new ServiceException("该活动不存在！"));
    }


    /**
     * 获取单个满减满赠活动
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse getActivityV2(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String activityId = requestData.getString("id");
        // The request's corp_code scopes the product and store queries below; the activity's own
        // stored corp_code is not used for them.
        String corp_code = requestData.getString("corp_code");
        if (StringUtils.isNull(activityId)) throw new ServiceException("活动id不能为空!");
        DBObject dbObject = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", activityId));
        return Optional.ofNullable(dbObject)
                .map(obj -> {
                    // The rule, coupon, gift, SKU and user enrichment below repeats getActivity
                    // step for step.
                    String id = obj.get("_id").toString();
                    obj.put("id", id);
                    obj.removeField("_id");
                    Map map = obj.toMap();
                    JSONArray rules = JSONArray.parseArray(map.get("rules").toString());
                    JSONArray rulesNew = new JSONArray();
                    JSONObject ruleItem;
                    for (int i = 0; i < rules.size(); i++) {
                        ruleItem = rules.getJSONObject(i);
                        if (ruleItem.containsValue("coupon")) {
                            JSONArray acRuleItem = ruleItem.getJSONArray("ruleItem");
                            JSONArray acRuleItemNew = new JSONArray();
                            for (int j = 0; j < acRuleItem.size(); j++) {
                                JSONObject object = acRuleItem.getJSONObject(j);
                                String couponTypeIds = object.getString("couponTypeIds");
                                JSONArray array = new JSONArray();
                                String[] couponIds = couponTypeIds.split(",");
                                for (int k = 0; k < couponIds.length; k++) {
                                    CouponType couponType = mongoTemplate.findOne(Query.query(Criteria.where("coupon_type_id").is(couponIds[k])), CouponType.class);
                                    if (null != couponType) {
                                        JSONObject coupon = JSONObject.parseObject(couponType.toString());
                                        coupon.put("id", couponType.getCoupon_type_id());
                                        array.add(coupon);
                                    }
                                }
                                object.put("coupons", array);
                                acRuleItemNew.add(object);
                            }
                            ruleItem.put("ruleItem", acRuleItemNew);
                        }
                        if (ruleItem.containsValue("gift")) {
                            JSONArray acRuleItem = ruleItem.getJSONArray("ruleItem");
                            JSONArray acRuleItemNew = new JSONArray();
                            for (int j = 0; j < acRuleItem.size(); j++) {
                                JSONObject object = acRuleItem.getJSONObject(j);
                                String skuIds = object.getString("skuIds");
                                JSONArray array = new JSONArray();
                                if (StringUtils.isNotNull(skuIds)) {
                                    String[] productSkuIds = skuIds.split(",");
                                    for (int k = 0; k < productSkuIds.length; k++) {
                                        Sku sku = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(productSkuIds[k]))), Sku.class);
                                        if (null != sku) {
                                            JSONArray specArray = sku.getSpec_array();
                                            JSONArray jsonArray = new JSONArray();
                                            for (int l = 0; l < specArray.size(); l++) {
                                                JSONObject specOne = specArray.getJSONObject(l);
                                                String spec_id = specOne.getString("spec_id");
                                                Spec spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_id").is(spec_id)), Spec.class);
                                                if (null != spec) {
                                                    specOne.put("spec_name", spec.getName());
                                                }
                                                String spec_item_id = specOne.getString("spec_item_id");
                                                SpecItem specItem = mongoTemplate.findOne(Query.query(Criteria.where("spec_item_id").is(spec_item_id)), SpecItem.class);
                                                if (null != specItem) {
                                                    specOne.put("spec_item_name", specItem.getName());
                                                }
                                                jsonArray.add(specOne);
                                            }
                                            sku.setSpec_array(jsonArray);
                                            JSONObject productInfo = new JSONObject();
                                            String product_id = sku.getProduct_id();
                                            Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                                            productInfo.put("sku_id", sku.get_id().toString());
                                            productInfo.put("last_stock", getSkuLastStock(mongoTemplate, sku.get_id().toString(), sku.getProduct_id()));
                                            productInfo.put("spec_array", jsonArray);
                                            productInfo.put("sku", sku);
                                            if (null != product) {
                                                JSONObject productOne = JSONObject.parseObject(product.toString());
                                                if (productOne.containsKey("first_image_url")) {
                                                    productOne.put("first_image_url", aliCDNUrlAuth.getAuthURLA(productOne.getString("first_image_url")));
                                                }
                                                productInfo.putAll(productOne);
                                            }
                                            array.add(productInfo);
                                        }
                                    }
                                }
                                object.put("product", array);
                                acRuleItemNew.add(object);
                            }
                            ruleItem.put("ruleItem", acRuleItemNew);
                        }
                        rulesNew.add(ruleItem);
                    }
                    map.put("rules", rulesNew);
                    DBObject createUserInfo;
                    DBObject modifyUserInfo;
                    if (StringUtils.isNotNull(map.get("creater_id"))) {
                        createUserInfo = mongoTemplate.getCollection("def_user").findOne(new BasicDBObject("_id", new ObjectId(map.get("creater_id").toString())));
                        if (createUserInfo != null) {
                            map.put("creater_name", createUserInfo.get("user_name"));
                        }
                    }
                    if (StringUtils.isNotNull(map.get("modifier_id"))) {
                        modifyUserInfo = mongoTemplate.getCollection("def_user").findOne(new BasicDBObject("_id", new ObjectId(map.get("modifier_id").toString())));
                        if (modifyUserInfo != null) {
                            map.put("modifier_name", modifyUserInfo.get("user_name"));
                        }
                    }
                    JSONObject pObj = JSONObject.parseObject(obj.get("product_condition").toString());
                    // Products are found from the stored condition ids, matched on product_id
                    // within the request's corp_code, so no def_product tag is needed.
                    String pro_ids = pObj.getString("condition");
                    if ("N".equals(pObj.getString("is_all"))) {
                        DBCursor dbObjects = mongoTemplate.getCollection("def_product").find(new BasicDBObject("corp_code",corp_code)
                                .append("product_id",new BasicDBObject("$in",Arrays.asList(pro_ids.split(",")))));
                        map.put("productInfo", handleDbCursor(dbObjects));
                    }
                    // dbObject is the same document as obj. store_flag and store_ids are the
                    // values stored by addActivityV2 and modifyActivityV2.
                    String store_flag = (String) dbObject.get("store_flag");
                    // Store details are added only when store_flag is "1" and the request's
                    // corp_code is "C10022".
                    if (StringUtils.isNotNull(store_flag) && "C10022".equals(corp_code) && "1".equals(store_flag)) {
                        BasicDBList store_ids = (BasicDBList) dbObject.get("store_ids");
                        if (store_ids != null) {
                            // The ids are joined with commas and split again, which gives back the
                            // same list. An empty list yields "" and skips the store query.
                            String store_ids_str = "";
                            for (int i = 0; i < store_ids.size(); i++) {
                                String store_id_str = (String) store_ids.get(i);
                                if (i == 0) {
                                    store_ids_str = store_id_str;
                                } else {
                                    store_ids_str = store_ids_str + "," + store_id_str;
                                }
                            }
                            if (!"".equals(store_ids_str)) {
                                DBCursor dbObjects = mongoTemplate.getCollection("def_store").find(new BasicDBObject("corp_code", corp_code)
                                        .append("store_id", new BasicDBObject("$in", Arrays.asList(store_ids_str.split(",")))));
                                // Each store gets name copied from store_name and check set to
                                // false. It also gets area_name from the StoreArea whose _id is
                                // area_id parsed as an ObjectId.
                                List<Map> storeInfos = handleDbCursor(dbObjects);
                                for (int i = 0; i < storeInfos.size(); i++) {
                                    Map store = storeInfos.get(i);
                                    store.put("name", store.get("store_name"));
                                    store.put("check", false);
                                    String area_id = (String) store.get("area_id");
                                    StoreArea storeArea = mongoTemplate.findOne(new Query().addCriteria(new Criteria("_id").is(new ObjectId(area_id))), StoreArea.class);
                                    if (storeArea != null) {
                                        store.put("area_name", storeArea.getArea_name());
                                    }
                                }
                                map.put("storeInfo", storeInfos);
                            }
                        }
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("activityInfo", map);
                    return new DataResponse()
                            .setStatus(Status.SUCCESS)
                            .setCode("0")
                            .setMsg("查询成功!")
                            .setData(jsonObject);
                }).orElseThrow(() -> new ServiceException("该活动不存在！"));
    }

    /**
     * 暂停满减满赠活动
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse pauseActivity(DataRequest dataRequest) {
        // Delegates to the inherited helper with this collection. No jobs or product tags are
        // changed in this class for a pause.
        return basePauseActivity(dataRequest, mongoTemplate, "def_promotion_activity");
    }

    /**
     * 恢复满减满赠活动
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse recoveryActivity(DataRequest dataRequest) {
        // Delegates like pauseActivity; the job-driven status changes are left to
        // updateActivityStatus.
        return baseRecoveryActivity(dataRequest, mongoTemplate, "def_promotion_activity");
    }

    /**
     * 结束满减满赠活动
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse endActivity(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String activityId = requestData.getString("id");
        // The inherited helper gets the scheduler and the collection. It runs first, so if it
        // throws, the products keep their tags.
        baseEndActivity(dataRequest, scheduler, mongoTemplate, "def_promotion_activity");
        // def_product tags are cleared synchronously, before the response is built.
        removeActivityIdFromProduct(activityId);
        // Store-product arrays are cleaned on a separate thread, and only for corp_code "C10022".
        // The response does not wait for it, and an exception there does not reach the caller.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                removeActivityIdForStoreProduct(activityId, "C10022");
            }
        };
        new Thread(runnable).start();
        return new DataResponse()
                .setStatus(Status.SUCCESS)
                .setCode("0")
                .setMsg("执行成功!");
    }

    /**
     * Removes one activity id from promotion_activity_ids on every store-product of a corp that
     * holds it. $eq on an array field matches when any element equals the value. Each match gets
     * its array rebuilt without the id and written back, so ["PA1","PA2"] without "PA1" becomes
     * ["PA2"].
     */
    public void removeActivityIdForStoreProduct(String activityId, String corp_code) {
        DBCollection sp_dbCollection = mongoTemplate.getCollection("def_store_product");
        DBCursor temp_other_act_pro = sp_dbCollection.find(new BasicDBObject("corp_code", corp_code)
                .append("promotion_activity_ids", new BasicDBObject("$eq", activityId)));
        // DBCursor.size() counts the matching documents. With no match, nothing is written.
        if (temp_other_act_pro.size() > 0) {
            List<Map> temp_other_act_pro_list = handleDbCursor(temp_other_act_pro);
            // One update document is reused, and put replaces its $set value on each iteration
            // before the call.
            BasicDBObject temp_basicDBObject = new BasicDBObject();
            for (Map t : temp_other_act_pro_list) {
                List<String> temp_pro_act_ids = new ArrayList<>();
                // A missing or empty array gives an empty list, so such a row is written back with
                // [].
                List<String> promotion_activity_ids = (List<String>) t.get("promotion_activity_ids");
                if (ObjectUtils.isNotEmpty(promotion_activity_ids)) {
                    for (String s : promotion_activity_ids) {
                        if (!activityId.equals(s)) {
                            temp_pro_act_ids.add(s);
                        }
                    }

                }
                temp_basicDBObject.put("$set", new BasicDBObject("promotion_activity_ids", temp_pro_act_ids));
                // The filter selects by corp, store and product among non-group rows, with
                // multi=true. Every store-product row for that store/product pair therefore gets
                // the rebuilt array, not only the row just read.
                sp_dbCollection.update(new BasicDBObject("is_group", new BasicDBObject("$ne", "Y"))
                        .append("corp_code", corp_code)
                        .append("store_id", t.get("store_id"))
                        .append("product_id", t.get("product_id")), temp_basicDBObject, false, true);
            }
        }
    }


    @Override
    public void operationalByActivities(DataRequest dataRequest) {
        // Exposes the inherited conflict check to callers that have already built the check
        // object. A ServiceException from it reaches the caller.
        this.operationalByModifyActivities(mongoTemplate, dataRequest.getData());
    }

    /**
     * 更新活动状态
     *
     * @param jobKey
     */
    @Override
    public void updateActivityStatus(JobKey jobKey) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDate = simpleDateFormat.format(new Date());
        // Job keys carry the activity id as group and a name starting with START or END, matching
        // the names removed in modifyActivity and deleteActivity.
        String groupName = jobKey.getGroup();
        String jobName = jobKey.getName();
        // A job for an activity that no longer exists does nothing.
        DBObject dbObject = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", groupName));
        if (dbObject != null) {
            BasicDBObject basicDBObject = new BasicDBObject();
            if (jobName.startsWith("START")) {
                log.info("------------STARTJOB------------");
                // START only moves an UNEXECUTED activity to EXECUTING. A paused, running or ended
                // activity keeps its status.
                if (ActivityStatus.UNEXECUTED.equals(dbObject.get("status"))) {
                    basicDBObject.put("$set", new BasicDBObject("status", ActivityStatus.EXECUTING).append("modified_date", currentDate));
                    mongoTemplate.getCollection("def_promotion_activity").update(new BasicDBObject("_id", groupName), basicDBObject, false, false);
                }
            } else if (jobName.startsWith("END")) {
                log.info("------------ENDJOB------------");
                // END sets END whatever the current status is, including PAUSE, and stamps
                // modified_date.
                basicDBObject.put("$set", new BasicDBObject("status", ActivityStatus.END).append("modified_date", currentDate));
                mongoTemplate.getCollection("def_promotion_activity").update(new BasicDBObject("_id", groupName), basicDBObject, false, false);
                // def_product tags are cleared, but store-product arrays are not touched here,
                // unlike in endActivity.
                removeActivityIdFromProduct(groupName);
            }
        }
    }

    /**
     * 获取满减满赠关联的商品列表
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse listProductsByActivityId(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String activityId = requestData.getString("id");
        JSONArray filterArray = requestData.getJSONArray("filter");
        if (StringUtils.isNull(activityId)) throw new ServiceException("活动id不能为空!");
        Integer pageNum = requestData.getInteger("page_num");
        Integer pageSize = requestData.getInteger("page_size");
        // page_num and page_size are both required before any query runs.
        boolean flag = pageNum == null || pageSize == null;
        if (flag) throw new ServiceException("起始页或每页数不能为空！");
        DBObject dbObject = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", activityId));
        if (dbObject == null) throw new ServiceException("该活动不存在！");
        // product_condition is round-tripped through fastjson so that is_all and condition can be
        // read as strings.
        JSONObject productCondition = JSONObject.parseObject(JSONObject.toJSONString(dbObject.get("product_condition")));
        String isAll = productCondition.getString("is_all");
        String products = productCondition.getString("condition");
        // Group products are always excluded. When is_all is "N", only products whose product_id
        // is in the condition list are kept; with "Y", every non-group product of the request's
        // corp_code matches.
        BasicDBObject basicDBObject = new BasicDBObject("is_group", new BasicDBObject("$ne", "Y"));
        if ("N".equals(isAll)) {
            basicDBObject.put("product_id", new BasicDBObject("$in", Arrays.asList(products.split(","))));
        }
        BasicDBList basicDBList = new BasicDBList();
        basicDBList.add(basicDBObject);

        basicDBList.add(new BasicDBObject("corp_code", requestData.getString("corp_code")));
        // Request filters are added to the same $and list by handleProductFilter.
        basicDBList = handleProductFilter(filterArray, basicDBList);
        BasicDBObject query = new BasicDBObject();
        query.put("$and", basicDBList);
        // The total is counted on the full query before paging.
        long count = mongoTemplate.getCollection("def_product").count(query);
        // Sorted newest first by created_date. The skip comes from StringTool.calculatePage and
        // the limit is page_size.
        DBCursor dbCursor = mongoTemplate.getCollection("def_product")
                .find(query)
                .sort(new BasicDBObject("created_date", -1))
                .skip(StringTool.calculatePage(pageNum, pageSize))
                .limit(pageSize);
        List<Map> productList = handleDbCursor(dbCursor);
        for (int i = 0; i < productList.size(); i++) {
            Map map = productList.get(i);
            // category_id is converted to a fastjson array so the category names can be resolved.
            JSONArray jsonArray = com.alibaba.fastjson.JSON.parseArray(com.alibaba.fastjson.JSON.toJSONString(map.get("category_id")));
            map.put("categoryName", queryCategoryNameS(mongoTemplate, jsonArray));
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("productInfo", productList);
        jsonObject.put("count", count);
        return new DataResponse()
                .setStatus(Status.SUCCESS)
                .setCode("0")
                .setMsg("查询成功!")
                .setData(jsonObject);
    }

    /**
     * 获取商品（判断活动互斥商品）
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse listProductsV3(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        log.info("排除拼团listProductsV3入参:{}", requestData);
        String activityId = requestData.getString("activity_id");
        String corp_code = requestData.getString("corp_code");
        String isActivity = requestData.getString("is_activity");
        Integer pageNum = requestData.getInteger("page_num");
        Integer pageSize = requestData.getInteger("page_size");
        JSONArray store_ids = requestData.getJSONArray("store_ids");
        // store_flag "Y" means no store restriction. It is set when store_ids is empty or absent,
        // or when corp_code is "C10021". For example, ["s1","s2"] gives "s1,s2" and leaves the
        // flag at "N".
        String store_flag = "N";
        String beginTime = requestData.getString("beginTime");
        String endTime = requestData.getString("endTime");
        String store_ids_str = "";
        if (ObjectUtils.isNotEmpty(store_ids)) {
            for (int i = 0; i < store_ids.size(); i++) {
                String store_id_str = (String) store_ids.get(i);
                if (i == 0) {
                    store_ids_str = store_id_str;
                } else {
                    store_ids_str = store_ids_str + "," + store_id_str;
                }
            }
        }
        if ("".equals(store_ids_str) || "C10021".equals(corp_code)) store_flag = "Y";
        boolean flag = pageNum == null || pageSize == null;
        if (flag) throw new ServiceException("起始页或每页数不能为空！");
        JSONArray filterArray = requestData.getJSONArray("filter");
        BasicDBList dbObjects = new BasicDBList();
        // dbObjects starts with the corp_code clause, and the request filters are then added to
        // it.
        dbObjects.add(new BasicDBObject("corp_code", requestData.getString("corp_code")));
        dbObjects = handleProductFilter(filterArray, dbObjects);
        BasicDBList basicDBList = new BasicDBList();
        // The $or holds a single clause, so it acts as is_group != "Y".
        BasicDBObject basicDBObject = new BasicDBObject("is_group", new BasicDBObject("$ne", "Y"));
        basicDBList.add(basicDBObject);
        BasicDBObject query = new BasicDBObject();
        query.put("$or", basicDBList);
        // The resulting shape is {$and:[{$and:[corp, filters]}, {$or:[non-group]}], corp_code},
        // with corp_code also appended at the top level below.
        if (dbObjects.size() > 0) {
            BasicDBObject dbObject = new BasicDBObject();
            dbObject.put("$and", dbObjects);
            BasicDBList dbList = new BasicDBList();
            dbList.add(dbObject);
            dbList.add(query);
            query = new BasicDBObject("$and", dbList);
        }
        query.append("corp_code", corp_code);
        log.info("--查询商品---" + query);
        // The page is read here. The total comes later from dbCursor.count(), which in the legacy
        // driver ignores skip and limit.
        DBCursor dbCursor = mongoTemplate.getCollection("def_product").find(query)
                .sort(new BasicDBObject("created_date", -1))
                .skip(StringTool.calculatePage(pageNum, pageSize))
                .limit(pageSize);
        List<Map> mapList = handleDbCursor(dbCursor);
        List<Map> productList = new ArrayList<>();
        List<Map> tempProductList = new ArrayList<>();
        log.info("查询循环所有商品数据mapList" + new Date());
        for (int i = 0; i < mapList.size(); i++) {
            String is_check = "Y";
            String why_no_check = "";
            Map product = mapList.get(i);
            JSONArray categoryIds = com.alibaba.fastjson.JSON.parseArray(com.alibaba.fastjson.JSON.toJSONString(product.get("category_id")));
            product.put("categoryName", queryCategoryNameS(mongoTemplate, categoryIds));

            String product_id = product.get("id").toString();
            // Only active SKUs are listed. Each spec gets its names, and each SKU's _id is renamed
            // to id after its toString() is parsed as JSON.
            List<Sku> skuList = mongoTemplate.find(Query.query(Criteria.where("product_id").is(product_id).and("is_active").is("Y")), Sku.class);
            JSONArray array = new JSONArray();
            skuList.forEach(sku -> {
                JSONArray spec_array = sku.getSpec_array();
                JSONArray jsonArray = new JSONArray();
                for (int l = 0; l < spec_array.size(); l++) {
                    JSONObject specOne = spec_array.getJSONObject(l);
                    String spec_id = specOne.getString("spec_id");
                    Spec spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_id").is(spec_id)), Spec.class);
                    if (null != spec) {
                        specOne.put("spec_name", spec.getName());
                    }
                    String spec_item_id = specOne.getString("spec_item_id");
                    SpecItem specItem = mongoTemplate.findOne(Query.query(Criteria.where("spec_item_id").is(spec_item_id)), SpecItem.class);
                    if (null != specItem) {
                        specOne.put("spec_item_name", specItem.getName());
                    }
                    jsonArray.add(specOne);
                }
                sku.setSpec_array(jsonArray);
                JSONObject object1 = JSONObject.parseObject(sku.toString());
                object1.put("id", object1.getString("_id"));
                object1.remove("_id");
                array.add(object1);
            });

            product.put("sku_list", array);
            DBCursor db_cursor = null;
            // Store-product rows with status 1 are read only for "C10022", from all stores when
            // store_flag is "Y" or from the listed stores otherwise. For any other corp, the
            // cursor handed to handleDbCursor stays null.
            if ("C10022".equals(corp_code)) {
                if ("Y".equals(store_flag)) {
                    db_cursor = mongoTemplate.getCollection("def_store_product").find(new BasicDBObject("product_id", product_id)
                            .append("corp_code", corp_code)
                            .append("status", 1));
                } else {
                    db_cursor = mongoTemplate.getCollection("def_store_product").find(new BasicDBObject("product_id", product_id)
                            .append("status", 1)
                            .append("corp_code", corp_code)
                            .append("store_id", new BasicDBObject("$in", Arrays.asList(store_ids_str.split(",")))));
                }
            }
            List<Map> mapStoreProList = handleDbCursor(db_cursor);
            // "C10021" products go through the checks whether or not store-product rows were
            // found.
            if (mapStoreProList.size() > 0 || "C10021".equals(corp_code)) {
                // For "C10021" the conflict check runs twice with the same input. A failure in the
                // first writes a fixed message, and if the second call also fails, its own
                // exception message replaces it.
                if ("C10021".equals(corp_code)) {
                    log.info("判断Acme满减活动商品");
                    JSONObject temp_activity_info = new JSONObject();
                    JSONObject operationObj = new JSONObject();
                    operationObj.put("activity_type", "PA");
                    // Without an activity_id, the placeholder used by addActivityV2 stands in.
                    operationObj.put("activity_id", (activityId == null ? "23333" : activityId));
                    operationObj.put("product_id", product_id);
                    operationObj.put("is_all", "N");
                    // Each product is checked on its own: is_all "N", one product id, no rules,
                    // plus product_no, the request's store scope and its time window.
                    operationObj.put("rules", null);
                    operationObj.put("store_ids", store_ids);
                    operationObj.put("store_flag", store_flag);
                    operationObj.put("beginTime", beginTime);
                    operationObj.put("endTime", endTime);
                    operationObj.put("product_no", product.get("product_no"));
                    if (StringUtils.isNotNull(corp_code)) {
                        operationObj.put("corp_code", corp_code);
                        log.info("满减满赠新增时判断corp_code：" + corp_code);
                    }
                    // Only ServiceException is caught; any other exception fails the whole
                    // listing.
                    try {
                        this.operationalByModifyActivities(mongoTemplate, operationObj);
                    } catch (ServiceException e) {
                        temp_activity_info.put("msg", "该时间段商品参加其他活动！");
                        is_check = "N";
                        why_no_check = temp_activity_info.getString("msg");
                    }
                }
                JSONObject temp_activity_info = new JSONObject();
                JSONObject operationObj = new JSONObject();
                operationObj.put("activity_type", "PA");
                operationObj.put("activity_id", (activityId == null ? "23333" : activityId));
                operationObj.put("product_id", product_id);
                operationObj.put("is_all", "N");
                operationObj.put("rules", null);
                operationObj.put("store_ids", store_ids);
                operationObj.put("store_flag", store_flag);
                operationObj.put("beginTime", beginTime);
                operationObj.put("endTime", endTime);
                operationObj.put("product_no", product.get("product_no"));
                if (StringUtils.isNotNull(corp_code)) {
                    operationObj.put("corp_code", corp_code);
                    log.info("满减满赠新增时判断corp_code：" + corp_code);
                }
                // A ServiceException here does not fail the listing. It marks the product is_check
                // "N" and uses the exception's message as why_no_check.
                try {
                    this.operationalByModifyActivities(mongoTemplate, operationObj);
                } catch (ServiceException e) {
                    temp_activity_info.put("msg", e.getMsg());
                    is_check = "N";
                    why_no_check = temp_activity_info.getString("msg");
                }
            } else {
                // When no store-product row matched and the corp is not "C10021", the product is
                // marked as absent from the chosen stores.
                is_check = "N";
                why_no_check = "该商品未存在指定门店";
            }
            // Every product on the page is returned, selectable or not; is_check and why_no_check
            // tell the caller which ones can join.
            product.put("is_check", is_check);
            product.put("why_no_check", why_no_check);
            tempProductList.add(product);
            productList.add(product);
        }
        log.info("listV2End = " + new Date());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("productInfo", productList);
        jsonObject.put("count", dbCursor.count());
        return new DataResponse()
                .setStatus(Status.SUCCESS)
                .setCode("0")
                .setMsg("查询成功!")
                .setData(jsonObject);
    }

    @Override
    public DataResponse listProductsV2(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String activityId = requestData.getString("activity_id");
        String corp_code = requestData.getString("corp_code");
        String isActivity = requestData.getString("is_activity");
        Integer pageNum = requestData.getInteger("page_num");
        Integer pageSize = requestData.getInteger("page_size");
        JSONArray store_ids = requestData.getJSONArray("store_ids");
        String store_flag = "N";
        String beginTime = requestData.getString("beginTime");
        String endTime = requestData.getString("endTime");
        String store_ids_str = "";
        String if_add_pro = "N";
        if (ObjectUtils.isNotEmpty(store_ids)) {
            for (int i = 0; i < store_ids.size(); i++) {
                String store_id_str = (String) store_ids.get(i);
                if (i == 0) {
                    store_ids_str = store_id_str;
                } else {
                    store_ids_str = store_ids_str + "," + store_id_str;
                }
            }
        }
        // Unlike listProductsV3, store_flag becomes "Y" only when no store ids are given.
        if ("".equals(store_ids_str)) store_flag = "Y";
        boolean flag = pageNum == null || pageSize == null;
        if (flag) throw new ServiceException("起始页或每页数不能为空！");
        JSONArray filterArray = requestData.getJSONArray("filter");
        BasicDBList dbObjects = new BasicDBList();
        dbObjects.add(new BasicDBObject("corp_code", requestData.getString("corp_code")));
        dbObjects = handleProductFilter(filterArray, dbObjects);
        BasicDBList basicDBList = new BasicDBList();
        BasicDBObject basicDBObject = new BasicDBObject("is_group", new BasicDBObject("$ne", "Y"));
        basicDBList.add(basicDBObject);
        BasicDBObject query = new BasicDBObject();
        query.put("$or", basicDBList);
        if (dbObjects.size() > 0) {
            BasicDBObject dbObject = new BasicDBObject();
            dbObject.put("$and", dbObjects);
            BasicDBList dbList = new BasicDBList();
            dbList.add(dbObject);
            dbList.add(query);
            query = new BasicDBObject("$and", dbList);
        }
        query.append("corp_code", corp_code);
        log.info("--查询商品---" + query);
        DBCursor dbCursor = mongoTemplate.getCollection("def_product").find(query)
                .sort(new BasicDBObject("created_date", -1))
                .skip(StringTool.calculatePage(pageNum, pageSize))
                .limit(pageSize);
        List<Map> mapList = handleDbCursor(dbCursor);
        List<Map> productList = new ArrayList<>();
        List<Map> tempProductList = new ArrayList<>();
        log.info("查询循环所有商品数据mapList" + new Date());
        for (int i = 0; i < mapList.size(); i++) {
            if_add_pro = "N";
            String is_check = "Y";
            String why_no_check = "";
            Map product = mapList.get(i);
            JSONArray categoryIds = com.alibaba.fastjson.JSON.parseArray(com.alibaba.fastjson.JSON.toJSONString(product.get("category_id")));
            product.put("categoryName", queryCategoryNameS(mongoTemplate, categoryIds));

            String product_id = product.get("id").toString();
            List<Sku> skuList = mongoTemplate.find(Query.query(Criteria.where("product_id").is(product_id).and("is_active").is("Y")), Sku.class);
            JSONArray array = new JSONArray();
            skuList.forEach(sku -> {
                JSONArray spec_array = sku.getSpec_array();
                JSONArray jsonArray = new JSONArray();
                for (int l = 0; l < spec_array.size(); l++) {
                    JSONObject specOne = spec_array.getJSONObject(l);
                    String spec_id = specOne.getString("spec_id");
                    Spec spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_id").is(spec_id)), Spec.class);
                    if (null != spec) {
                        specOne.put("spec_name", spec.getName());
                    }
                    String spec_item_id = specOne.getString("spec_item_id");
                    SpecItem specItem = mongoTemplate.findOne(Query.query(Criteria.where("spec_item_id").is(spec_item_id)), SpecItem.class);
                    if (null != specItem) {
                        specOne.put("spec_item_name", specItem.getName());
                    }
                    jsonArray.add(specOne);
                }
                sku.setSpec_array(jsonArray);
                JSONObject object1 = JSONObject.parseObject(sku.toString());
                object1.put("id", object1.getString("_id"));
                object1.remove("_id");
                array.add(object1);
            });

            product.put("sku_list", array);
            DBCursor db_cursor = null;
            // Store-product rows are read from every store when the flag is "Y", or from the
            // listed stores otherwise. There is no status filter here, unlike listProductsV3.
            if ("Y".equals(store_flag)) {
                db_cursor = mongoTemplate.getCollection("def_store_product").find(new BasicDBObject("product_id", product_id)
                        .append("corp_code", corp_code));
            } else {
                db_cursor = mongoTemplate.getCollection("def_store_product").find(new BasicDBObject("product_id", product_id)
                        .append("corp_code", corp_code)
                        .append("store_id", new BasicDBObject("$in", Arrays.asList(store_ids_str.split(",")))));
            }
            JSONArray product_store_info = new JSONArray();
            List<Map> mapStoreProList = handleDbCursor(db_cursor);
            if (mapStoreProList.size() > 0) {
                for (int j = 0; j < mapStoreProList.size(); j++) {
                    JSONArray product_activity_info = new JSONArray();
                    JSONObject product_info = new JSONObject();
                    Map db_object = mapStoreProList.get(j);
                    // Each activity id on a store-product row is reloaded, and used only if its
                    // status is one of the strings "0", "1" or "2"; other activities are ignored.
                    List<String> store_pro_act_ids = (List<String>) db_object.get("promotion_activity_ids");
                    if (ObjectUtils.isNotEmpty(store_pro_act_ids)) {
                        DBObject find_activityObj = null;
                        JSONObject temp_activity_info = null;
                        for (int k = 0; k < store_pro_act_ids.size(); k++) {
                            String s = store_pro_act_ids.get(k);
                            temp_activity_info = new JSONObject();
                            String activity_find_status = "0,1,2";
                            find_activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", s)
                                    .append("status", new BasicDBObject("$in", Arrays.asList(activity_find_status.split(",")))));
                            if (find_activityObj != null) {
                                //与商品已参加的其他活动时间有交集且该活动不是包邮活动时，商品不能参加
                                String act_begin_time = (String) find_activityObj.get("begin_time");
                                String act_end_time = (String) find_activityObj.get("end_time");
                                // The requested window and the other activity's window go to
                                // TimeBucket.union. A non-null result is treated as an overlap,
                                // and its start and end fill the message.
                                TimeBucket t1 = new TimeBucket(beginTime, endTime);
                                TimeBucket t2 = new TimeBucket(act_begin_time, act_end_time);
                                TimeBucket union = TimeBucket.union(t1, t2);
                                if (null != union && ObjectUtils.isNotEmpty(find_activityObj)) {
                                    BasicDBList rules = (BasicDBList) find_activityObj.get("rules");
                                    if (ObjectUtil.isNotEmpty(rules)) {
                                        // Only the first rule's rule_name is checked. "postage" is
                                        // allowed to overlap; any other name makes the product
                                        // is_check "N".
                                        BasicDBObject if_postage = (BasicDBObject) rules.get(0);
                                        if (!"postage".equals(if_postage.getString("rule_name"))) {
                                            // The overlap is shown in the same yyyy-MM-dd HH:mm:ss
                                            // pattern as the stored times. Once is_check is "N"
                                            // nothing resets it, and why_no_check keeps the last
                                            // blocking message.
                                            temp_activity_info.put("msg", "该时间段" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(union.getStart()) + "-" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(union.getEndTime()) + "商品参加其他活动！");
                                            is_check = "N";
                                            why_no_check = temp_activity_info.getString("msg");
                                        }
                                    } else {
                                        // An overlapping activity with no rules throws and aborts
                                        // the whole listing, rather than marking one product.
                                        throw new ServiceException("未获取到活动规则信息");
                                    }
                                }
                                // The other activity's details are collected whether or not it
                                // overlaps, so callers see every live activity on each
                                // store-product.
                                temp_activity_info.put("name", find_activityObj.get("name"));
                                temp_activity_info.put("status", find_activityObj.get("status"));
                                temp_activity_info.put("type", find_activityObj.get("type"));
                                temp_activity_info.put("remark", find_activityObj.get("remark"));
                                temp_activity_info.put("product_condition", find_activityObj.get("product_condition"));
                                temp_activity_info.put("store_ids", find_activityObj.get("store_ids"));
                                temp_activity_info.put("rules", find_activityObj.get("rules"));
                                temp_activity_info.put("begin_time", find_activityObj.get("begin_time"));
                                temp_activity_info.put("end_time", find_activityObj.get("end_time"));
                                product_activity_info.add(temp_activity_info);
                            }
                        }
                    }
                    // One entry per store row, carrying that row's own activity list.
                    product_info.put("store_product_id", db_object.get("store_product_id"));
                    product_info.put("store_id", db_object.get("store_id"));
                    product_info.put("status", db_object.get("status"));
                    product_info.put("is_active", db_object.get("is_active"));
                    product_info.put("category_ids", db_object.get("category_ids"));
                    product_info.put("promotion_activity_ids", db_object.get("promotion_activity_ids"));
                    product_info.put("product_activity_info", product_activity_info);
                    product_store_info.add(product_info);
                }
            } else if ("N".equals(store_flag)) {
                is_check = "N";
                why_no_check = "该商品未存在指定门店";
            }
            product.put("product_store_info", product_store_info);
            product.put("is_check", is_check);
            product.put("why_no_check", why_no_check);
            tempProductList.add(product);
            productList.add(product);
        }
        log.info("listV2End = " + new Date());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("productInfo", productList);
        jsonObject.put("count", dbCursor.count());
        return new DataResponse()
                .setStatus(Status.SUCCESS)
                .setCode("0")
                .setMsg("查询成功!")
                .setData(jsonObject);
    }

    /**
     * 获取商品（判断参加活动的商品/未参与活动的商品）
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse listProducts(DataRequest dataRequest) {
        final String joinActivity = "Y";
        final String inactivity = "N";
        JSONObject requestData = dataRequest.getData();
        String activityId = requestData.getString("activity_id");
        String corp_code = requestData.getString("corp_code");
        String isActivity = requestData.getString("is_activity");
        Integer pageNum = requestData.getInteger("page_num");
        Integer pageSize = requestData.getInteger("page_size");

        boolean flag = pageNum == null || pageSize == null;
        if (flag) throw new ServiceException("起始页或每页数不能为空！");
        JSONArray filterArray = requestData.getJSONArray("filter");

        BasicDBList dbObjects = new BasicDBList();
        dbObjects.add(new BasicDBObject("corp_code", requestData.getString("corp_code")));
        dbObjects = handleProductFilter(filterArray, dbObjects);

        BasicDBList basicDBList = new BasicDBList();
        BasicDBObject basicDBObject = new BasicDBObject("is_group", new BasicDBObject("$ne", "Y"));
        // is_activity "N" keeps products whose promotion_activity_id is null or missing, since
        // {field: null} matches both. "Y" keeps tagged products, and any other value adds no tag
        // condition.
        if (inactivity.equals(isActivity)) {
            basicDBObject.put("promotion_activity_id", null);
        } else if (joinActivity.equals(isActivity)) {
            basicDBObject.put("promotion_activity_id", new BasicDBObject("$ne", null));
        }
        basicDBList.add(basicDBObject);
        // The activity_id list becomes a second $or branch. For example, is_activity "N" with
        // activity_id "PA1" returns untagged products plus those tagged PA1.
        if (StringUtils.isNotNull(activityId)) {
            basicDBList.add(new BasicDBObject("promotion_activity_id", new BasicDBObject("$in", Arrays.asList(activityId.split(",")))));
        }
        BasicDBObject query = new BasicDBObject();
        query.put("$or", basicDBList);
        if (dbObjects.size() > 0) {
            BasicDBObject dbObject = new BasicDBObject();
            dbObject.put("$and", dbObjects);
            BasicDBList dbList = new BasicDBList();
            dbList.add(dbObject);
            dbList.add(query);
            query = new BasicDBObject("$and", dbList);
        }
        query.append("corp_code", corp_code);
        log.info("--查询商品---" + query);
        // The total is counted before paging, on the same query.
        long count = mongoTemplate.getCollection("def_product").count(query);
        DBCursor dbCursor = mongoTemplate.getCollection("def_product").find(query)
                .sort(new BasicDBObject("created_date", -1))
                .skip(StringTool.calculatePage(pageNum, pageSize))
                .limit(pageSize);

        List<Map> mapList = handleDbCursor(dbCursor);
        List<Map> productList = new ArrayList<>();
        for (int i = 0; i < mapList.size(); i++) {
            Map product = mapList.get(i);
            JSONArray categoryIds = com.alibaba.fastjson.JSON.parseArray(com.alibaba.fastjson.JSON.toJSONString(product.get("category_id")));
            product.put("categoryName", queryCategoryNameS(mongoTemplate, categoryIds));
            // is_check "Y" is added only when is_activity is "N"; other requests return products
            // without that key.
            if ("N".equals(isActivity)) {
                product.put("is_check", "Y");
            }

            String product_id = product.get("id").toString();
            List<Sku> skuList = mongoTemplate.find(Query.query(Criteria.where("product_id").is(product_id).and("is_active").is("Y")), Sku.class);
            JSONArray array = new JSONArray();
            skuList.forEach(sku -> {
                JSONArray spec_array = sku.getSpec_array();
                JSONArray jsonArray = new JSONArray();
                for (int l = 0; l < spec_array.size(); l++) {
                    JSONObject specOne = spec_array.getJSONObject(l);
                    String spec_id = specOne.getString("spec_id");
                    Spec spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_id").is(spec_id)), Spec.class);
                    if (null != spec) {
                        specOne.put("spec_name", spec.getName());
                    }
                    String spec_item_id = specOne.getString("spec_item_id");
                    SpecItem specItem = mongoTemplate.findOne(Query.query(Criteria.where("spec_item_id").is(spec_item_id)), SpecItem.class);
                    if (null != specItem) {
                        specOne.put("spec_item_name", specItem.getName());
                    }
                    jsonArray.add(specOne);
                }
                sku.setSpec_array(jsonArray);
                JSONObject object1 = JSONObject.parseObject(sku.toString());
                object1.put("id", object1.getString("_id"));
                object1.remove("_id");
                array.add(object1);
            });

            product.put("sku_list", array);
            productList.add(product);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("productInfo", productList);
        jsonObject.put("count", count);
        return new DataResponse()
                .setStatus(Status.SUCCESS)
                .setCode("0")
                .setMsg("查询成功!")
                .setData(jsonObject);
    }


    /**
     * 获取商品是否关联活动
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse listProductsLinkActivity(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        Integer pageNum = requestData.getInteger("page_num");
        Integer pageSize = requestData.getInteger("page_size");
        boolean flag = pageNum == null || pageSize == null;
        if (flag) throw new ServiceException("起始页或每页数不能为空！");
        JSONArray filterArray = requestData.getJSONArray("filter");

        BasicDBList dbObjects = new BasicDBList();
        // The non-group clause and the corp clause open the $and list, and the request filters are
        // appended after them.
        dbObjects.add(new BasicDBObject("is_group", new BasicDBObject("$ne", "Y")));
        dbObjects.add(new BasicDBObject("corp_code", requestData.getString("corp_code")));
        dbObjects = handleProductFilter(filterArray, dbObjects);

        BasicDBObject query = new BasicDBObject();
        query.put("$and", dbObjects);
        // The total is counted on the unpaged query.
        long count = mongoTemplate.getCollection("def_product").count(query);
        DBCursor dbCursor = mongoTemplate.getCollection("def_product").find(query)
                .sort(new BasicDBObject("created_date", -1))
                .skip(StringTool.calculatePage(pageNum, pageSize))
                .limit(pageSize);

        List<Map> mapList = handleDbCursor(dbCursor);
        for (int i = 0; i < mapList.size(); i++) {
            Map product = mapList.get(i);
            // Stored image URLs are replaced by their signed form.
            if (product.containsKey("first_image_url")) {
                product.put("first_image_url", aliCDNUrlAuth.getAuthURLA(product.get("first_image_url").toString()));
            }
            JSONArray categoryIds = com.alibaba.fastjson.JSON.parseArray(com.alibaba.fastjson.JSON.toJSONString(product.get("category_id")));
            product.put("categoryName", queryCategoryNameS(mongoTemplate, categoryIds));
            // SKUs are fetched by the product_id field, while the other listings key on the mapped
            // "id".
            JSONArray skuArray = getSkuListByProductId(mongoTemplate, product.get("product_id").toString());
            product.put("skuInfo", skuArray);

            String joinActivityCode = "";
            String joinActivityType = "";
            // A def_product tag wins. Only untagged products are looked up in def_seckill_activity
            // for an activity that is not ended, is active and has the same product_id.
            if (StringUtils.isNotNull(product.get("promotion_activity_id"))) {
                joinActivityCode = product.get("promotion_activity_id").toString();
                joinActivityType = "PA";
            } else {
                DBObject seckillActivityDbObj = mongoTemplate.getCollection("def_seckill_activity").findOne(
                        new BasicDBObject()
                                .append("status", new BasicDBObject("$ne", ActivityStatus.END))
                                .append("is_active", "Y")
                                .append("product_id", product.get("product_id").toString()));
                if (seckillActivityDbObj != null) {
                    joinActivityCode = seckillActivityDbObj.get("_id").toString();
                    joinActivityType = "SA";
                }
            }
            // The join keys are added only when one of the two lookups found an activity.
            if (StringUtils.isNotNull(joinActivityCode)) {
                product.put("join_activity_code", joinActivityCode);
                product.put("join_activity_type", joinActivityType);
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("productInfo", mapList);
        jsonObject.put("count", count);
        return new DataResponse()
                .setStatus(Status.SUCCESS)
                .setCode("0")
                .setMsg("查询成功!")
                .setData(jsonObject);
    }

    @Override
    public DataResponse calculateProducts(DataRequest dataRequest) {
        // Delegates to the inherited helper with the signer and the template.
        return calculateProducts(aliCDNUrlAuth, mongoTemplate, dataRequest);
    }

    @Override
    public DataResponse calculateProductsV2(DataRequest dataRequest) {
        // calculateProductsV2 and calculateProductsV3 call the same inherited calculateProductsV3
        // helper, so both return the same result for the same request.
        return calculateProductsV3(aliCDNUrlAuth, mongoTemplate, dataRequest);
    }

    @Override
    public DataResponse calculateProductsV3(DataRequest dataRequest) {
        return calculateProductsV3(aliCDNUrlAuth, mongoTemplate, dataRequest);
    }

    @Override
    public DataResponse calculatePostage(DataRequest dataRequest) {
        // calculatePostage uses the inherited calculatePostage helper; calculatePostageV2 and
        // calculatePostageV3 both use calculatePostageV3.
        return calculatePostage(aliCDNUrlAuth, mongoTemplate, dataRequest);
    }

    @Override
    public DataResponse calculatePostageV2(DataRequest dataRequest) {
        return calculatePostageV3(aliCDNUrlAuth, mongoTemplate, dataRequest);
    }

    @Override
    public DataResponse calculatePostageV3(DataRequest dataRequest) {
        return calculatePostageV3(aliCDNUrlAuth, mongoTemplate, dataRequest);
    }

    /**
     * Untags every def_product document carrying this id, in any corp, because the filter holds
     * only the id; multi=true updates all matches.
     */
    private void removeActivityIdFromProduct(String activityId) {
        DBCollection productDbCollection = mongoTemplate.getCollection("def_product");
        BasicDBObject productBasicDBObject = new BasicDBObject();
        // The field is set to null rather than unset, and listProducts' null match still treats
        // such products as untagged.
        productBasicDBObject.put("$set", new BasicDBObject("promotion_activity_id", null));
        productDbCollection.update(new BasicDBObject("promotion_activity_id", activityId), productBasicDBObject, false, true);
    }

    private void updateActivityIdFromProduct(String corp_code, JSONObject productCondition, String activityId) {
        // A missing product_condition leaves all products unchanged.
        if (productCondition == null) return;
        String allProduct = "Y";
        String isAll = productCondition.getString("is_all");
        // With is_all "Y", every non-group product of corp_code is tagged, replacing whatever id
        // any of them held.
        if (allProduct.equals(isAll)) {
            DBCollection dbCollection = mongoTemplate.getCollection("def_product");
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("$set", new BasicDBObject("promotion_activity_id", activityId));
            dbCollection.update(new BasicDBObject("is_group", new BasicDBObject("$ne", "Y"))
                    .append("corp_code", corp_code), basicDBObject, false, true);
        } else {
            // Otherwise each condition entry is parsed as an ObjectId and matched on _id, so
            // entries must be 24-character hex strings. An empty condition splits into one empty
            // string, which new ObjectId rejects.
            String productIds = productCondition.getString("condition");
            String[] productIdArray = productIds.split(",");
            List<BathUpdateOptions> bathUpdateOptionsList = new ArrayList<>();
            for (int i = 0; i < productIdArray.length; i++) {
                Query query = new Query();
                query.addCriteria(Criteria.where("_id").is(new ObjectId(productIdArray[i])));
                Update update = new Update();
                update.set("promotion_activity_id", activityId);
                bathUpdateOptionsList.add(new BathUpdateOptions(query, update, false, false));
            }
            if (bathUpdateOptionsList.size() > 0) {
                // The updates are grouped by ListUtil.cutListByArray with size 1000, and each
                // group goes to UpdateMongoDBUtils.bathUpdate on def_product.
                List<List> lists = ListUtil.cutListByArray(bathUpdateOptionsList, 1000);
                for (int i = 0; i < lists.size(); i++) {
                    UpdateMongoDBUtils.bathUpdate(mongoTemplate, "def_product", lists.get(i));
                }
            }
        }
    }


    /**
     * Keeps the promotion_activity_ids arrays on def_store_product in step with an activity's
     * product and store scope. store_ids must be non-null, because its size is read. With addMod
     * "MOD", the id is first removed from every store-product of the corp, then put back first in
     * the array of each row in the new scope.
     */
    private void updateActivityIdFromProductV2(JSONObject productCondition, String activityId,
                                               String corp_code, String store_flag, JSONArray store_ids, String addMod) {
        if (productCondition == null) return;
        String allProduct = "Y";
        String isAll = productCondition.getString("is_all");
        String store_ids_str = "";
        for (int i = 0; i < store_ids.size(); i++) {
            String store_id_str = (String) store_ids.get(i);
            if (i == 0) {
                store_ids_str = store_id_str;
            } else {
                store_ids_str = store_ids_str + "," + store_id_str;
            }
        }
        DBCollection sp_dbCollection = mongoTemplate.getCollection("def_store_product");
        // Only "MOD" triggers this removal pass; it rebuilds each array without the id, as
        // removeActivityIdForStoreProduct does.
        if ("MOD".equals(addMod)) {
            DBCursor temp_other_act_pro = null;
            temp_other_act_pro = sp_dbCollection.find(new BasicDBObject("corp_code", corp_code)
                    .append("promotion_activity_ids", new BasicDBObject("$eq", activityId)));
            List<Map> temp_other_act_pro_list = handleDbCursor(temp_other_act_pro);
            BasicDBObject temp_basicDBObject = new BasicDBObject();
            String pro_product_id = "";
            String pro_store_id = "";
            List<String> temp_pro_act_ids = new ArrayList<>();
            List<String> promotion_activity_ids = null;
            for (Map t : temp_other_act_pro_list) {
                pro_product_id = (String) t.get("product_id");
                pro_store_id = (String) t.get("store_id");
                temp_pro_act_ids = new ArrayList<>();
                promotion_activity_ids = (List<String>) t.get("promotion_activity_ids");
                if (ObjectUtils.isNotEmpty(promotion_activity_ids)) {
                    for (String s : promotion_activity_ids) {
                        if (!activityId.equals(s)) {
                            temp_pro_act_ids.add(s);
                        }
                    }

                }
                // The update document is shared across iterations, and its $set is replaced before
                // each call.
                temp_basicDBObject.put("$set", new BasicDBObject("promotion_activity_ids", temp_pro_act_ids));
                sp_dbCollection.update(new BasicDBObject("is_group", new BasicDBObject("$ne", "Y"))
                        .append("corp_code", corp_code)
                        .append("store_id", pro_store_id)
                        .append("product_id", pro_product_id), temp_basicDBObject, false, true);
            }
        }
        if (allProduct.equals(isAll)) {
            DBCollection productDbCollection = mongoTemplate.getCollection("def_product");
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("$set", new BasicDBObject("promotion_activity_id", activityId));
            List<String> pro_act_ids = new ArrayList<>();
            DBCursor dbObjects = null;
            log.info("############ 是否指定门店 store_ids_str = " + store_ids_str);
            log.info("############ 是否指定门店 store_flag = " + store_flag);
            // store_flag "1" limits the rows to the listed stores; any other value takes every
            // store-product of the corp.
            if ("1".equals(store_flag)) {
                dbObjects = sp_dbCollection.find(new BasicDBObject("corp_code", corp_code).append("store_id", new BasicDBObject("$in", Arrays.asList(store_ids_str.split(",")))));
            } else {
                dbObjects = sp_dbCollection.find(new BasicDBObject("corp_code", corp_code));
            }
            List<Map> das = handleDbCursor(dbObjects);
            List<String> promotion_activity_ids = null;
            String now_product_id = "";
            String now_store_id = "";
            Map sp_map = null;
            String s = "";
            BasicDBObject update_basicDBObject = new BasicDBObject();
            BasicDBObject query_basicDBObject = new BasicDBObject();
            for (int i = 0; i < das.size(); i++) {
                sp_map = das.get(i);
                // The list is rebuilt per row: this id first, then the row's other ids, which
                // drops duplicates of this id. For example, ["PA2","PA1"] with PA1 becomes
                // ["PA1","PA2"].
                pro_act_ids.add(activityId);
                promotion_activity_ids = (List<String>) sp_map.get("promotion_activity_ids");
                now_product_id = (String) sp_map.get("product_id");
                now_store_id = (String) sp_map.get("store_id");
                if (ObjectUtils.isNotEmpty(promotion_activity_ids)) {
                    for (Iterator<String> iterator = promotion_activity_ids.iterator(); iterator.hasNext(); ) {
                        s = iterator.next();
                        if (!activityId.equals(s)) {
                            pro_act_ids.add(s);
                        }
                    }
                }
                basicDBObject.put("$set", new BasicDBObject("promotion_activity_ids", pro_act_ids));
                // Matched by corp, product and store among non-group rows, with multi=true, so
                // duplicate rows for the same pair get the same array.
                sp_dbCollection.update(new BasicDBObject("is_group", new BasicDBObject("$ne", "Y"))
                        .append("corp_code", corp_code)
                        .append("product_id", now_product_id)
                        .append("store_id", now_store_id), basicDBObject, false, true);
                // The list is cleared only after the update call has sent it, ready for the next
                // row.
                pro_act_ids.clear();
            }
        } else {
            BasicDBObject basicDBObject = new BasicDBObject();
            String productIds = productCondition.getString("condition");
            String[] productIdArray = productIds.split(",");
            List<BathUpdateOptions> bathUpdateOptionsList = new ArrayList<>();
            for (int i = 0; i < productIdArray.length; i++) {
                Query query = new Query();
                query.addCriteria(Criteria.where("_id").is(new ObjectId(productIdArray[i])));
                Update update = new Update();
                update.set("promotion_activity_id", activityId);
                bathUpdateOptionsList.add(new BathUpdateOptions(query, update, false, false));
            }
            if (bathUpdateOptionsList.size() > 0) {
                List<List> lists = ListUtil.cutListByArray(bathUpdateOptionsList, 1000);
                for (int i = 0; i < lists.size(); i++) {
                }
            }
            List<String> pro_act_ids = new ArrayList<>();
            DBCursor dbObjects = null;
            // Store-products are found by the condition product ids, limited to the listed stores
            // when store_flag is "1".
            if ("1".equals(store_flag)) {
                dbObjects = sp_dbCollection.find(new BasicDBObject("corp_code", corp_code)
                        .append("store_id", new BasicDBObject("$in", Arrays.asList(store_ids_str.split(","))))
                        .append("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(","))))
                );
            } else {
                dbObjects = sp_dbCollection.find(new BasicDBObject("corp_code", corp_code)
                        .append("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(","))))
                );
            }
            List<Map> das = handleDbCursor(dbObjects);
            List<String> promotion_activity_ids = null;
            Map sp_map = null;
            String s = "";
            for (int i = 0; i < das.size(); i++) {
                sp_map = das.get(i);
                // As in the is_all branch, the id goes first and the row's other ids follow
                // without it.
                pro_act_ids.add(activityId);
                promotion_activity_ids = (List<String>) sp_map.get("promotion_activity_ids");
                if (ObjectUtils.isNotEmpty(promotion_activity_ids)) {
                    for (Iterator<String> iterator = promotion_activity_ids.iterator(); iterator.hasNext(); ) {
                        s = iterator.next();
                        if (!activityId.equals(s)) {
                            pro_act_ids.add(s);
                        }
                    }
                }
                basicDBObject.put("$set", new BasicDBObject("promotion_activity_ids", pro_act_ids));
                // The filter matches every non-group store-product of the corp whose store is in
                // store_ids and whose product is in the condition, with multi=true, not only the
                // row just read.
                sp_dbCollection.update(new BasicDBObject("is_group", new BasicDBObject("$ne", "Y"))
                        .append("corp_code", corp_code)
                        .append("store_id", new BasicDBObject("$in", Arrays.asList(store_ids_str.split(",")))
                        )
                        .append("product_id", new BasicDBObject("$in", Arrays.asList(productIds.split(",")))
                        ), basicDBObject, false, true);
                // A fresh list is used for each row.
                pro_act_ids = new ArrayList<>();
            }
        }
    }


}
