/*
 * Manages prize-draw activities and their prize tiers in MongoDB, and serves them to request
 * handlers as DataResponse objects. Handlers first parse the request payload, then check it:
 * prize-tier count, draw probabilities, and overlapping time ranges for the same corp and stores.
 * Only after these checks pass do they save or patch the document. Deletes are soft: activities,
 * prize tiers and draw logs are never removed, only flagged inactive. Activity status is written
 * on save but recomputed from the stored times and flags when the list is read. Prize tiers can be
 * created before their activity, under an activity_id generated on first use.
 */
package kr.soltadex.activity.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.activity.service.AwardActivityService;
import kr.soltadex.activity.utils.MongodbUtils;
import kr.soltadex.activity.utils.TimeBucket;
import kr.soltadex.business.common.agent.WechatAgent;
import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.LogMpCode;
import kr.soltadex.business.entity.Store;
import kr.soltadex.business.entity.activity.AwardActivity;
import kr.soltadex.business.entity.activity.Index_award;
import kr.soltadex.business.entity.activity.LogAward;
import kr.soltadex.common.exception.ServiceException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.bson.types.ObjectId;
import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Every handler signals failure with code "-1" and Status.FAILED, and success with code "0" and
 * Status.SUCCESS. "Active" records are those whose is_active is "Y".
 */
@Service
public class AwardActivityImpl implements AwardActivityService {
    private static final Logger log = LoggerFactory.getLogger(AwardActivityImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    MongodbUtils mongodbUtils;

    /**
     * Used only by generateMiniQrCode, to request a mini-program code image.
     */
    @Autowired
    WechatAgent wechatAgent;

    @Autowired
    @Qualifier("Scheduler")
    private Scheduler scheduler;

    /**
     * @Description: 添加抽奖活动
     */
    @Override
    public DataResponse addAwardInfo(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DataRequest requestPayload = DataRequest.getRequestPayload(request);
        JSONObject data = requestPayload.getData();
        String corp_code = data.getString("corp_code");
        String user_id = data.getString("user_id");
        String start_time = data.getString("start_time");
        String end_time = data.getString("end_time");
        // Defaults to not yet running. It is switched to running below when the requested start
        // time is already in the past.
        String status = ActivityStatus.UNEXECUTED;
        // 抽奖次数大于0
        Integer award_count = data.getInteger("award_count");
        // The draw count is checked before any database access, so a zero or negative value is
        // rejected without side effects.
        if (award_count <= 0) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("请填写正确的抽奖次数！");
        }
        String activity_id = data.getString("activity_id");
        // The prize-tier check runs only when the payload names an activity_id. The number of
        // active Index_award documents under that id must then be between 1 and 6 inclusive.
        if (StringUtils.isNotNull(activity_id)) {
            long index_award_count = mongoTemplate.count(new Query().addCriteria(Criteria.where("activity_id").is(activity_id).and("is_active").is("Y")), Index_award.class);
            if (index_award_count <= 0) {
                return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("请添加奖品信息！");
            }

            if (index_award_count > 6) {
                return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("奖品数量不得超过6个！");
            }
        }

        String id = "";
        if (data != null) {
            AwardActivity awardActivity = JSONObject.parseObject(data.toString(), AwardActivity.class);
            // Times are compared as strings. A start at or before now is moved to the current
            // time, and the activity is marked running from creation.
            if (start_time.compareTo(TimeUtils.getCurrentTimeInString()) <= 0) {
                start_time = TimeUtils.getCurrentTimeInString();
                awardActivity.setStart_time(start_time);
                status = ActivityStatus.EXECUTING;
            }

            // An empty or absent store_array means the activity covers all stores. It is then
            // checked once with no store filter, so any live activity of the corp can conflict.
            JSONArray store_array = data.getJSONArray("store_array");
            if (CollectionUtils.isEmpty(store_array)) {
                // 全部店铺
                if (timeOption(corp_code, start_time, end_time, null, null)) {
                    return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("该时间段内已有抽奖活动！");
                }
            } else if (!CollectionUtils.isEmpty(store_array)) {
                // 部分店铺
                for (int i = 0; i < store_array.size(); i++) {
                    // Each listed store is checked separately, and the first store with an
                    // overlapping activity rejects the whole request. timeOption may also throw
                    // ServiceException for an invalid range.
                    if (timeOption(corp_code, start_time, end_time, null, store_array.getString(i))) {
                        return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("该时间段内已有抽奖活动！");
                    }
                }
            }

            // These fields are set after parsing, so they replace any same-named values the client
            // sent in the payload.
            awardActivity.setCorp_code(corp_code);
            awardActivity.setCreated_date(TimeUtils.getCurrentTimeInString());
            awardActivity.setCreator_id(user_id);
            awardActivity.setModified_date(TimeUtils.getCurrentTimeInString());
            awardActivity.setModifier_id(user_id);
            awardActivity.setAward_status(status);
            awardActivity.setIs_active("Y");
            awardActivity.setIs_suspend("N");
            awardActivity.setIs_finish("N");
            mongoTemplate.save(awardActivity);
            // The id is read back after save, so the response carries the identifier of the stored
            // document.
            id = awardActivity.getAward_activity_id();
        }
        JSONObject object = new JSONObject();
        object.put("id", id);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(object).setMsg("抽奖活动创建成功!");
    }

    /**
     * 重叠时间处理
     *
     * @return 是否与已有活动时间重叠
     */
    private boolean timeOption(String corp_code, String start_time, String end_time, String id, String
            store_id) {
        //校验时间
        if (start_time.compareTo(end_time) >= 0) {
            // Invalid ranges are reported by exception, not by a FAILED response. Callers
            // therefore receive either an exception, a conflict flag, or false.
            throw new ServiceException("开始时间不能大于等于结束时间！");
        }

        // The end must lie strictly in the future. With an end equal to the current time string,
        // the request is rejected.
        if (end_time.compareTo(TimeUtils.getCurrentTimeInString()) <= 0) {
            throw new ServiceException("结束时间不能小于等于当前时间！");
        }
        // This pre-filter keeps only same-corp, active, unfinished activities that end on or after
        // the requested start. Finished activities (is_finish "Y") never block a new range.
        BasicDBObject query_award_activity = new BasicDBObject();
        query_award_activity.put("corp_code", corp_code);
        query_award_activity.put("end_time", new BasicDBObject("$gte", start_time));
        query_award_activity.put("is_finish", new BasicDBObject("$ne", "Y"));
        query_award_activity.put("is_active", "Y");
        // When modifying, the activity being edited is excluded, so it cannot conflict with its
        // own stored range.
        if (id != null) {
            query_award_activity.put("award_activity_id", new BasicDBObject("$ne", id));
        }
        BasicDBList dbList = new BasicDBList();
        dbList.add(query_award_activity);

        // 校验店铺
        BasicDBList list = new BasicDBList();
        // With a store id, a candidate must either list that store or have an empty store_array.
        // Activities covering all stores therefore still conflict with a single-store request.
        if (StringUtils.isNotNull(store_id)) {
            list.add(new BasicDBObject("store_array", new BasicDBObject("$eq", store_id)));
            list.add(new BasicDBObject("store_array", new BasicDBObject("$eq", new JSONArray[]{})));
            dbList.add(new BasicDBObject("$or", list));
        }

        BasicDBObject include_query = new BasicDBObject("$and", dbList);
        log.info("+++++++++重叠时间：{}", query_award_activity.toMap());
        // This queries the raw collection directly with the combined $and filter, bypassing the
        // entity mapping.
        DBCursor cursor_activity = mongoTemplate.getCollection("def_award_activity").find(include_query);
        while (cursor_activity.hasNext()) {
            Map map = cursor_activity.next().toMap();
            // The stored range and the requested range are passed together to TimeBucket.union.
            // Any non-null result is taken as an overlap.
            TimeBucket[] buckets = new TimeBucket[]{
                    new TimeBucket(map.get("start_time").toString(), map.get("end_time").toString()),
                    new TimeBucket(start_time, end_time)
            };
            TimeBucket union = TimeBucket.union(buckets);
            if (null != union) {
                // The cursor is closed before the early return, as well as after a full scan, so
                // no open cursor is left behind.
                cursor_activity.close();
                return true;
            }
        }
        cursor_activity.close();
        return false;
    }

    /**
     * @Description:修改抽奖活动
     */
    @Override
    public DataResponse modAwardInfo(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest requestPayload = DataRequest.getRequestPayload(request);
        JSONObject data = requestPayload.getData();
        log.info("++++++传参：" + data.toString());
        String corp_code = data.getString("corp_code");
        String user_id = data.getString("user_id");
        String id = data.getString("id");
        String status = ActivityStatus.UNEXECUTED;

        String start_time = data.getString("start_time");
        String end_time = data.getString("end_time");
        // The start time is clamped in the payload too. This makes the generic copy loop below
        // write the clamped value as well.
        if (start_time.compareTo(TimeUtils.getCurrentTimeInString()) <= 0) {
            start_time = TimeUtils.getCurrentTimeInString();
            data.put("start_time", start_time);
            status = ActivityStatus.EXECUTING;
        }

        // 处理重叠时间
        JSONArray store_array = data.getJSONArray("store_array");
        if (CollectionUtils.isEmpty(store_array)) {
            // 全部店铺
            if (timeOption(corp_code, start_time, end_time, id, null)) {
                return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("该时间段内已有抽奖活动！");
            }
        } else if (!CollectionUtils.isEmpty(store_array)) {
            // 部分店铺
            for (int i = 0; i < store_array.size(); i++) {
                if (timeOption(corp_code, start_time, end_time, id, store_array.getString(i))) {
                    return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("该时间段内已有抽奖活动！");
                }
            }
        }

        String activity_id = data.getString("activity_id");
        if (StringUtils.isNotNull(activity_id)) {
            long index_award_count = mongoTemplate.count(new Query().addCriteria(Criteria.where("activity_id").is(activity_id).and("is_active").is("Y")), Index_award.class);
            if (index_award_count <= 0) {
                return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("请添加奖品信息！");
            } else if (index_award_count > 6) {
                return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("奖品数量不得超过6个！");
            }
        }

        // The stored document is needed to compare draw counts. The lookup is by id alone, while
        // the update below also requires corp_code.
        AwardActivity award_activity = mongoTemplate.findOne(new Query().addCriteria(Criteria.where("award_activity_id").is(id)), AwardActivity.class);
        // 抽奖次数大于0
        Integer award_count = data.getInteger("award_count");
        // The new draw count must be positive and no lower than the stored one. For example,
        // stored 10 with new 8 is rejected, while 10 or 15 is accepted.
        if (award_count <= 0) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("请填写正确的抽奖次数！");
        }
        // 抽奖次数不得小于现有抽奖次数
        if (award_count < award_activity.getAward_count()) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("抽奖次数不得小于现有抽奖次数！");
        }

        // Including corp_code means an id belonging to another corp matches nothing, so nothing is
        // updated.
        Query query1 = new Query().addCriteria(Criteria.where("award_activity_id").is(id).and("corp_code").is(corp_code));
        Update update = new Update();

        // Every payload key except _id and activity_id is written as a field. This lets a client
        // patch any field, but the prize-tier link stays fixed.
        for (String key : data.keySet()) {
            if (!"_id".equals(key) && !"activity_id".equals(key)) {
                update.set(key, data.get(key));
            }
        }

        // These are set after the copy loop, so the computed status, clamped start, modifier and
        // timestamp replace any client-sent values.
        update.set("award_status", status);
        update.set("start_time", start_time);
        update.set("modifier_id", user_id);
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        log.info("==========query：{}", query1);
        log.info("+++++++++++++update：{}", update);
        mongoTemplate.updateFirst(query1, update, AwardActivity.class);
        JSONObject object = new JSONObject();
        object.put("id", id);
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(object).setMsg("修改成功！");
    }

    /**
     * @Description: 删除抽奖活动
     */
    @Override
    public DataResponse delAwardInfo(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        JSONArray ids = data.getJSONArray("ids");
        log.info("+++++++删除数据ids：" + ids);
        // Null entries in ids are skipped. Each remaining id triggers two multi-document updates.
        for (int i = 0; i < ids.size(); i++) {
            if (StringUtils.isNotNull(ids.get(i))) {
                String id = ids.get(i).toString();
                AwardActivity activity = mongoTemplate.findById(id, AwardActivity.class);

                // Draw logs of the activity are flagged inactive first, then the activity itself.
                Query query1 = new Query().addCriteria(Criteria.where("award_activity_id").is(id));
                Update update = new Update();
                update.set("is_active", "N");
                log.info("++++++++++删除奖品对应的抽奖记录：{}", query1);
                mongoTemplate.updateMulti(query1, update, LogAward.class);

                Query query = new Query().addCriteria(Criteria.where("award_activity_id").is(id));
                Update activityUpdate = new Update();
                activityUpdate.set("is_active", "N");
                // updateMulti flags every document with this award_activity_id, not just the first
                // one.
                mongoTemplate.updateMulti(query, activityUpdate, AwardActivity.class);
            }
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("删除成功！");
    }

    /**
     * @Description: 增加奖品1-6等奖
     */
    @Override
    public DataResponse addIndexAward(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest requestPayload = DataRequest.getRequestPayload(request);
        JSONObject data = requestPayload.getData();
        String corp_code = data.getString("corp_code");
        String user_id = data.getString("user_id");
        String activity_id = data.getString("activity_id");
        if (StringUtils.isNotNull(activity_id)) {
            long count = mongoTemplate.count(new Query().addCriteria(Criteria.where("activity_id").is(activity_id).and("is_active").is("Y")), Index_award.class);
            // The cap applies only when an activity_id is given. A request that already has 6
            // active tiers is rejected before anything is added.
            if (count >= 6) {
                return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("奖品数量上限不得大于6个");
            }
        }

        String id = "";
        // Without an activity_id, a fresh ObjectId string groups this and later tiers. It is
        // returned to the client so addAwardInfo can count the tiers under it.
        if (StringUtils.isNull(activity_id)) {
            ObjectId objectId = new ObjectId();
            activity_id = objectId.toString();
        }

        if (data != null) {
            Double power = data.getDouble("power");
            Double total_power = power;
            // power is a percentage of the draw. Negative values are rejected, while zero is
            // accepted.
            if (power < 0) {
                return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("抽奖概率不能为负！");
            }

            // Sums the power of the active tiers already under this activity. When activity_id was
            // just generated, the sum is zero.
            Double power_sum = 0.0;
            List<Index_award> index_awards = mongoTemplate.find(new Query().addCriteria(Criteria.where("activity_id").is(activity_id).and("is_active").is("Y")), Index_award.class);
            for (Index_award index_award : index_awards) {
                power_sum = power_sum + index_award.getPower();
            }
            log.info("+++++++++++已添加的奖品概率和：{}", power_sum);
            total_power = total_power + power_sum;

            // For example, existing tiers of 30 and 50 plus a new 25 give 105, which is rejected.
            // A new 20 gives exactly 100, which is accepted.
            if (total_power > 100) {
                return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("总奖品概率之和不得大于100%！");
            }

            Index_award index_award = JSONObject.parseObject(data.toString(), Index_award.class);
            index_award.setCorp_code(corp_code);
            index_award.setActivity_id(activity_id);
            index_award.setIs_active("Y");
            // Stores the fraction alongside the percentage, so a power of 25 is saved with
            // power_num 0.25.
            double power_num = power / 100;
            index_award.setPower_num(power_num);
            index_award.setCreated_date(TimeUtils.getCurrentTimeInString());
            index_award.setModified_date(TimeUtils.getCurrentTimeInString());
            mongoTemplate.save(index_award);
            id = index_award.getIndex_award_id();
        }


        JSONObject object = new JSONObject();
        object.put("id", id);
        // The activity_id is returned even when it was generated here. The client needs it for the
        // remaining tiers and for creating the activity.
        object.put("activity_id", activity_id);
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(object).setMsg("添加奖品成功！");
    }

    /**
     * @Description: 修改奖品1-6等奖
     * @Return: DataResponse
     */
    @Override
    public DataResponse modIndexAward(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest requestPayload = DataRequest.getRequestPayload(request);
        JSONObject data = requestPayload.getData();
        String corp_code = data.getString("corp_code");
        String user_id = data.getString("user_id");
        String id = data.getString("id");
        Double power = data.getDouble("power");
        String activity_id = data.getString("activity_id");

        Double total_power = power;
        if (power < 0) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("抽奖概率不能为负！");
        }

        Double power_sum = 0.0;
        // The tier being edited is excluded by its index_award_id. The sum then covers only the
        // other active tiers, and the new power replaces the old one rather than adding to it.
        List<Index_award> index_awards = mongoTemplate.find(new Query().addCriteria(Criteria.where("activity_id").is(activity_id).and("is_active").is("Y").and("index_award_id").ne(id)), Index_award.class);
        for (Index_award index_award : index_awards) {
            power_sum = power_sum + index_award.getPower();
        }
        log.info("+++++++++++已添加的奖品概率和：{}", power_sum);
        total_power = total_power + power_sum;

        // For example, other tiers of 40 and 35 allow the new power to be at most 25. A value of
        // 26 totals 101 and is rejected.
        if (total_power > 100) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("总奖品概率之和不得大于100%！");
        }

        double power_num = power / 100;
        // power_num is put into the payload so that the copy loop below writes it with the other
        // fields.
        data.put("power_num", power_num);
        Query query = new Query().addCriteria(Criteria.where("index_award_id").is(id).and("corp_code").is(corp_code));
        Update update = new Update();
        // All payload keys except id are copied, including activity_id, corp_code and user_id as
        // plain fields.
        for (String key : data.keySet()) {
            if (!"id".equals(key)) {
                update.set(key, data.get(key));
            }
        }
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        mongoTemplate.updateFirst(query, update, Index_award.class);
        JSONObject object = new JSONObject();
        object.put("id", id);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(object).setMsg("修改成功！");
    }


    /**
     * @Description: 删除奖品1-6等奖
     * @Return: DataResponse
     */
    @Override
    public DataResponse delIndexAward(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        JSONArray ids = data.getJSONArray("ids");
        // With no ids array, nothing is flagged inactive and the handler still reports success.
        if (ids != null) {
            delAward(ids);
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("删除成功！");
    }

    /**
     * @Description: 查询抽奖活动下的奖品
     * @Return: DataResponse
     */
    @Override
    public DataResponse selIndexAward(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();

        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();

        Integer page_num = data.getInteger("page_num");
        Integer page_size = data.getInteger("page_size");
        JSONArray filter = data.getJSONArray("filter");
        String corp_code = data.getString("corp_code");
        String award_activity_id = data.getString("award_activity_id");
        String activity_id = data.getString("activity_id");
        //查询条件
        BasicDBObject query = new BasicDBObject();
        // The client filter array is turned into a query by MongodbUtils. Only the
        // award_activity_id path below uses it, while the else path builds a fresh query.
        if (StringUtils.isNotNull(filter)) {
            query = mongodbUtils.changeCondition(filter);
        }
        JSONObject object = null;
        // When an award_activity_id is given, tiers are found through the stored activity's
        // activity_id. If that activity does not exist, object stays null and the response carries
        // no data.
        if (StringUtils.isNotNull(award_activity_id) && !"".equals(award_activity_id)) {
            AwardActivity awardActivity = mongoTemplate.findById(award_activity_id, AwardActivity.class);
            if (awardActivity != null) {
                log.info("============活动：" + awardActivity.toString());
                // The fields set here overwrite any same-named conditions from the filter.
                query.put("activity_id", awardActivity.getActivity_id());
                query.put("corp_code", corp_code);
                query.put("is_active", "Y");
                // Tiers are paged from def_index_award, newest created_date first.
                object = mongodbUtils.queryByPage(page_size, page_num, query, new BasicDBObject("created_date", -1), "def_index_award");

                JSONArray list = object.getJSONArray("list");
                long count = 0;
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < list.size(); i++) {
                    JSONObject index_award = list.getJSONObject(i);
                    String index_award_id = index_award.getString("index_award_id");
                    // send_count is the number of LogAward entries for this tier and corp. The
                    // query does not filter on an active flag.
                    Query query1 = new Query().addCriteria(Criteria.where("award_id").is(index_award_id).and("corp_code").is(corp_code));
                    log.info("++++++++查询奖品发送次数条件：" + query1);
                    count = mongoTemplate.count(query1, LogAward.class);
                    index_award.put("send_count", count);
                    jsonArray.add(index_award);
                }
                // The list is replaced by the copies that now carry send_count. The paging fields
                // of object are kept unchanged.
                object.put("list", jsonArray);
            }
        } else {
            // Without an award_activity_id, tiers are listed directly by activity_id. This serves
            // tiers added before their activity was saved.
            BasicDBObject query1 = new BasicDBObject();
            query1.put("activity_id", activity_id);
            query1.put("corp_code", corp_code);
            query1.put("is_active", "Y");
            object = mongodbUtils.queryByPage(page_size, page_num, query1, new BasicDBObject("created_date", -1), "def_index_award");
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(object);
    }

    /**
     * @Description: 修改抽奖活动时，根据id查询当个奖品信息
     * @Return: DataResponse
     */
    @Override
    public DataResponse findOneIndexAward(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest requestPayload = DataRequest.getRequestPayload(request);
        JSONObject data = requestPayload.getData();
        String award_id = data.getString("award_id");
        String corp_code = data.getString("corp_code");
        // Matching on corp_code as well means a tier from another corp gives a null indexAward in
        // the response.
        Query query = new Query().addCriteria(Criteria.where("index_award_id").is(award_id).and("corp_code").is(corp_code));
        log.info("++++++++++查询奖品query：" + query);
        Index_award indexAward = mongoTemplate.findOne(query, Index_award.class);
        JSONObject object = new JSONObject();
        object.put("indexAward", indexAward);
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(object).setMsg("查询成功！");
    }

    /**
     * @Description: 抽奖活动生成小程序码
     * @Return: DataResponse
     */
    @Override
    public DataResponse generateMiniQrCode(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String corp_code = data.getString("corp_code");
        String id = data.getString("id");
        // Only the corp's active record supplies mini_appid for the code request.
        Query query = new Query(Criteria.where("corp_code").is(corp_code)).addCriteria(Criteria.where("is_active").is("Y"));
        Corp corp = mongoTemplate.findOne(query, Corp.class);
        String mini_appid = corp.getMini_appid();
        // A cached code for this activity is looked up by type "lottery", with the activity id
        // stored in the store_id field.
        LogMpCode logMpCode = mongoTemplate.findOne(Query.query(Criteria.where("store_id").is(id).and("type").is("lottery").and("corp_code").is(corp_code)), LogMpCode.class);
        String urlQcode = "";
        // A cached record with a non-empty url is reused, and no WeChat call is made.
        if (logMpCode != null && !StringUtils.isNull(logMpCode.getUrl())) {
            String mp_id = logMpCode.get_id().toString();
            Query query_mp = new Query(Criteria.where("_id").is(new ObjectId(mp_id)));
            LogMpCode codeInfo = mongoTemplate.findOne(query_mp, LogMpCode.class);
            urlQcode = codeInfo.getUrl();
        } else {
            // A new record is saved before the remote call so that it has an _id. The url is then
            // written onto that same record by _id.
            logMpCode = new LogMpCode();
            logMpCode.setCreated_time(TimeUtils.getCurrentTimeInString());
            logMpCode.setType("lottery");
            logMpCode.setStore_id(id);
            logMpCode.setIs_read("N");
            logMpCode.setCorp_code(corp_code);
            JSONObject mpCodeParam = new JSONObject();
            mpCodeParam.put("award_activity_id", id);
            logMpCode.setParam(mpCodeParam);
            mongoTemplate.save(logMpCode);
            String mp_id = logMpCode.get_id().toString();
            Query query_mp = new Query(Criteria.where("_id").is(new ObjectId(mp_id)));
            //参数
            JSONObject param = new JSONObject();
            // scene_param carries the activity id and page sets the landing page of the
            // mini-program.
            param.put("scene_param", id);
            param.put("page", "pages/container/index");
            param.put("mini_appid", mini_appid);
            DataRequest qrCodeRequest = new DataRequest();
            qrCodeRequest.setData(param);
            log.info("请求小程序码参数{}", param);
            DataResponse response = wechatAgent.callRest(qrCodeRequest, "/wechat/mini/getWXACodeUnlimitImage");
            log.info("获取小程序码{}", response);
            // Success is judged by the status string. On failure, urlQcode stays empty and the
            // saved record has no url, so a later call takes this creation branch again.
            if ("SUCCESS".equals(response.getStatus().toString())) {
                JSONObject urlInfo = response.getData();
                logMpCode.setUrl(urlInfo.getString("url"));
                mongoTemplate.updateFirst(query_mp, Update.update("url", urlInfo.getString("url")), LogMpCode.class);
                urlQcode = urlInfo.getString("url");
            }
        }

        // The activity's miniQrCode is always written, including an empty string when no url was
        // obtained.
        Query query1 = new Query(Criteria.where("award_activity_id").is(id)).addCriteria(Criteria.where("corp_code").is(corp_code));
        Update update = new Update();
        update.set("miniQrCode", urlQcode);
        mongoTemplate.updateFirst(query1, update, AwardActivity.class);
        JSONObject object = new JSONObject();
        object.put("url", urlQcode);
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(object);
    }

    /**
     * @Description: 抽奖活动列表查询
     * @Return DataResponse
     */
    @Override
    public DataResponse findawardInfo(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        Integer page_num = data.getInteger("page_num");
        Integer page_size = data.getInteger("page_size");
        JSONArray filter = data.getJSONArray("filter");
        String corp_code = data.getString("corp_code");

        BasicDBObject query = new BasicDBObject();
        if (StringUtils.isNotNull(filter)) {
            query = mongodbUtils.changeCondition(filter);
        }
        // corp_code and is_active are set after the filter conversion, so a filter cannot widen
        // the result to other corps or inactive activities.
        query.put("corp_code", corp_code);
        query.put("is_active", "Y");
        log.info("++++++++++抽奖活动查询条件" + query);

        // Activities are paged from def_award_activity, most recently modified first.
        JSONObject jsonObject = mongodbUtils.queryByPage(page_size, page_num, query, new BasicDBObject("modified_date", -1), "def_award_activity");
        JSONArray list = jsonObject.getJSONArray("list");
        for (int i = 0; i < list.size(); i++) {
            JSONObject jsonObject1 = list.getJSONObject(i);
            String start_time = jsonObject1.getString("start_time");
            String end_time = jsonObject1.getString("end_time");
            String is_finish = jsonObject1.getString("is_finish");
            // 是否结束
            if (is_finish.equals("Y")) {
                // A finished flag wins over the time window, so a manually ended activity shows as
                // ended even before its end time.
                jsonObject1.put("award_status", ActivityStatus.END);
            } else {
                // Status is recomputed at read time from the current moment. The values stored by
                // addAwardInfo and modAwardInfo serve only as the fallback.
                String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date start_time1 = null;
                try {
                    start_time1 = simpleDateFormat.parse(start_time);
                    Date end_time1 = simpleDateFormat.parse(end_time);
                    Date now1 = simpleDateFormat.parse(now);
                    // 未到开始时间
                    if (start_time1.after(now1)) {
                        jsonObject1.put("award_status", ActivityStatus.UNEXECUTED);
                    }
                    // 在活动时间内
                    if (start_time1.before(now1) && now1.before(end_time1)) {
                        String is_suspend = jsonObject1.getString("is_suspend");
                        jsonObject1.put("award_status", ActivityStatus.EXECUTING);
                        if (is_suspend.equals("Y")) {
                            jsonObject1.put("award_status", ActivityStatus.SUSPEND);
                        }
                    }
                    // 超出结束时间
                    if (end_time1.before(now1)) {
                        jsonObject1.put("award_status", ActivityStatus.END);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // The modified object goes back at the same index, so the page order is unchanged.
            list.remove(i);
            list.add(i, jsonObject1);
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
    }

    /***
     * @Description:  根据id查询抽奖活动详情
     */
    @Override
    public DataResponse findOneawardInfo(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest requestPayload = DataRequest.getRequestPayload(request);
        JSONObject data = requestPayload.getData();
        String award_activity_id = data.getString("award_activity_id");
        AwardActivity awardActivity = mongoTemplate.findById(award_activity_id, AwardActivity.class);
        // Each store id in store_array is resolved to its Store document. An empty array yields an
        // empty stores list.
        JSONArray store_array = awardActivity.getStore_array();
        Store store;
        List<Store> stores = new ArrayList<>();
        for (int j = 0; j < store_array.size(); j++) {
            store = mongoTemplate.findById(store_array.get(j), Store.class);
            // The store_name is copied into name, so the response carries the name under both
            // fields.
            store.setName(store.getStore_name());
            stores.add(store);
        }
        JSONObject object = new JSONObject();
        object.put("awardActivity", awardActivity);
        object.put("stores", stores);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(object);
    }

    /***
     * @Description: 暂停或开启活动
     */
    @Override
    public DataResponse suspendOneawardInfo(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest requestPayload = DataRequest.getRequestPayload(request);
        JSONObject data = requestPayload.getData();
        String award_activity_id = data.getString("award_activity_id");
        // The flag is stored exactly as sent. The message is "paused" only for "Y", and "opened"
        // for any other value.
        String is_suspend = data.getString("is_suspend");
        Query query = new Query().addCriteria(Criteria.where("award_activity_id").is(award_activity_id));
        Update update = new Update();
        update.set("is_suspend", is_suspend);
        mongoTemplate.updateFirst(query, update, AwardActivity.class);
        String msg = null;
        if (is_suspend.equals("Y")) {
            msg = "活动暂停！";
        } else {
            msg = "活动开启";
        }
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setMsg(msg);
    }

    /***
     * @Description:  结束活动
     */
    @Override
    public DataResponse finishOneawardInfo(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest requestPayload = DataRequest.getRequestPayload(request);
        JSONObject data = requestPayload.getData();
        String award_activity_id = data.getString("award_activity_id");
        String is_finish = data.getString("is_finish");
        Query query = new Query().addCriteria(Criteria.where("award_activity_id").is(award_activity_id));
        Update update = new Update();
        // The given value is stored as-is, yet the message always reports the end. Only "Y" makes
        // list queries show the activity as ended and timeOption ignore it.
        update.set("is_finish", is_finish);
        mongoTemplate.updateFirst(query, update, AwardActivity.class);
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setMsg("活动结束！");
    }

    /***
     * @Description: 删除奖品
     */
    private void delAward(JSONArray award_array) {
        // For each tier id, the draw logs linked by award_id get their "active" field set to "N".
        // Then the tier itself gets is_active "N".
        for (int j = 0; j < award_array.size(); j++) {
            Query query = new Query().addCriteria(Criteria.where("award_id").is(award_array.get(j)));
            Update update = new Update();
            update.set("active", "N");
            log.info("++++++++++删除奖品对应的抽奖记录：{}", query);
            mongoTemplate.updateMulti(query, update, LogAward.class);
            Query query1 = new Query().addCriteria(Criteria.where("index_award_id").is(award_array.get(j)));
            Update awardUpdate = new Update();
            awardUpdate.set("is_active", "N");
            log.info("++++++++++删除奖品：" + query1);
            mongoTemplate.updateMulti(query1, awardUpdate, Index_award.class);
        }
    }

    /**
     * Status codes are kept as strings. addAwardInfo and modAwardInfo store UNEXECUTED or
     * EXECUTING, while findawardInfo may report any of the four when listing.
     */
    public static interface ActivityStatus {
        // 未执行
        String UNEXECUTED = "1";
        // 正在执行
        String EXECUTING = "2";
        // 已经结束
        String END = "3";
        // 已经暂停
        String SUSPEND = "4";
    }
}
