/*
 * Serves a prize-wheel lottery: it finds the running draw activity with its prizes, the member's
 * remaining draws and points, lists win records, and performs a draw. Each public method reads its
 * parameters from the request's JSON data, maps mini_appid to a corp code through MongodbUtils,
 * and queries MongoDB through MongoTemplate. It answers with a DataResponse whose code is "0" on
 * success or "-1" with a message on failure. getAward_count is shared by findAllAward and
 * performAward, so the draw check and the displayed count use the same rule. performAward
 * validates the activity, member and remaining count, may deduct points, picks a prize weighted by
 * power_num, decrements its stock with a conditional update, grants it through drawLottery, and
 * then saves a LogAward entry for the attempt.
 */
package kr.soltadex.activity.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kr.soltadex.activity.service.LotteryService;
import kr.soltadex.activity.utils.DrawLotteryUtil;
import kr.soltadex.activity.utils.MongodbUtils;
import kr.soltadex.business.common.agent.CouponAgent;
import kr.soltadex.business.common.agent.UiAgent;
import kr.soltadex.business.common.agent.WingMixAgent;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.activity.AwardActivity;
import kr.soltadex.business.entity.activity.Index_award;
import kr.soltadex.business.entity.activity.LogAward;
import kr.soltadex.business.entity.coupon.CouponType;
import kr.soltadex.common.exception.ServiceException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service bean whose fields below are filled by field injection.
 */
@Service
public class LotteryServiceImpl implements LotteryService {

    private static final Logger log = LoggerFactory.getLogger(LotteryServiceImpl.class);

    /**
     * Used for every MongoDB read and write in this class, both typed queries and raw collection
     * access.
     */
    @Autowired
    MongoTemplate mongoTemplate;
    /**
     * Resolves a mini_appid to the corp_code that scopes every query here.
     */
    @Autowired
    MongodbUtils mongodbUtils;
    /**
     * REST client used only by drawLottery to send coupons.
     */
    @Autowired
    CouponAgent couponAgent;
    /**
     * REST client for the points endpoint, used both to deduct points before a draw and to add won
     * points.
     */
    @Autowired
    UiAgent uiAgent;
    /**
     * REST client used only in findAllAward to look up a member's points by phone for one corp
     * code.
     */
    @Autowired
    WingMixAgent wingMixAgent;

    //    查询抽奖活动及奖品，既可以指定具体的活动id查询指定活动，也可以不指定活动id查询当前时间处于进行中的活动
    @Override
    public DataResponse findAllAward(DataRequest dataRequest) {

        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String mini_appid = data.getString("mini_appid");
        String vip_id = data.getString("vip_id");
        String award_activity_id = data.getString("award_activity_id");

        // vip_id is checked first, then store_id, because the store is needed to filter activities
        // when no activity id is given.
        if (StringUtils.isNull(vip_id)) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请先登录！");
        }

        String store_id = data.getString("store_id");
        if (StringUtils.isNull(store_id)) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("暂无门店信息！");
        }

        String corp_code = mongodbUtils.getCorpCode(mini_appid);
        String currentTimeInString = TimeUtils.getCurrentTimeInString();
        // Starts empty and is either replaced by the time and store filter or given a single
        // award_activity_id match.
        BasicDBObject include_query = new BasicDBObject();
        if (StringUtils.isNull(award_activity_id)) {
            BasicDBObject dbObject = new BasicDBObject();
            dbObject.put("corp_code", corp_code);
            // $ne also matches documents that have no is_finish field, so an activity counts as
            // unfinished unless it is explicitly "Y".
            dbObject.put("is_finish", new BasicDBObject("$ne", "Y"));
            // Start and end times are compared as strings, which orders them correctly only when
            // both sides use the same fixed-width date format.
            dbObject.put("start_time", new BasicDBObject("$lte", currentTimeInString));
            dbObject.put("end_time", new BasicDBObject("$gte", currentTimeInString));
            //  如果store_array数组为空或者数组中有当前门店id都查询出来
            BasicDBList list = new BasicDBList();
            // An $eq against an empty array matches only an empty store_array, meaning the
            // activity is open to all stores.
            list.add(new BasicDBObject("store_array", new BasicDBObject("$eq", new Object[0])));
            // $eq with a scalar against an array field matches when any element equals store_id.
            list.add(new BasicDBObject("store_array", new BasicDBObject("$eq", store_id)));

            BasicDBList dbList = new BasicDBList();
            dbList.add(dbObject);
            dbList.add(new BasicDBObject("$or", list));
            include_query = new BasicDBObject("$and", dbList);
        } else {
            // With an explicit id, no time, finish or store filter is applied, so an ended
            // activity can still be returned.
            include_query.put("award_activity_id", award_activity_id);
        }

        // No sort is given, so when several activities match, whichever document the database
        // returns first is used.
        DBObject object1 = mongoTemplate.getCollection("def_award_activity").findOne(include_query);

        // The member lookup happens after the activity query, and a missing member fails the whole
        // call even when an activity exists.
        Vip vip = mongoTemplate.findById(vip_id, Vip.class);

        if (vip == null) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("该会员不存在！");
        }

        // Holds the points returned to the client; it stays 0 for other corp codes or when no
        // value is found.
        Double[] points = {0D};
        // Points come from the external member lookup by phone for one corp code and from the
        // stored Vip record for another.
        if (corp_code.equals("C10022")) {
            JSONObject request = new JSONObject();
            //  根据手机号查询会员积分
            if (StringUtils.isNotNull(vip.getVip_phone())) {
                request.put("phone", vip.getVip_phone());
                DataResponse response = wingMixAgent.callRest(new DataRequest().setData(request), "/vip/queryVipInfo");
                log.info("========获取线下会员积分：" + response.toString());
                if (response != null && response.getData() != null) {
                    // Only the first entry of the returned "vips" array is used, and only when its
                    // INTEGRAL field is present and non-empty.
                    JSONArray vips = response.getData().getJSONArray("vips");
                    if (!CollectionUtils.isEmpty(vips)) {
                        JSONObject vipTemp = vips.getJSONObject(0);
                        if (vipTemp.containsKey("INTEGRAL") && StringUtils.isNotNull(vipTemp.get("INTEGRAL"))) {
                            points[0] = vipTemp.getDouble("INTEGRAL");
                        }
                    }
                }
            }
            log.info("=============会员线下积分值：" + points[0]);
        } else if (corp_code.equals("C10021")) {
            points[0] = vip.getPoints();
        }

        // Stays 0 when no activity matched, and is reported that way in the failure response.
        long award_count = 0L;
        if (object1 != null) {
            Map<String, Object> map = object1.toMap();
            // Prizes are linked through the activity document's activity_id field, not
            // award_activity_id, and must be active for this corp.
            Query query_award = new Query().addCriteria(Criteria.where("activity_id").is(map.get("activity_id"))
                    .and("corp_code").is(corp_code).and("is_active").is("Y"));
            log.info("活动奖品查询条件：" + query_award);
            List<Index_award> index_awards_list = mongoTemplate.find(query_award, Index_award.class);
            award_count = getAward_count(vip_id, corp_code, map);

            JSONObject object = new JSONObject();
            object.put("list", index_awards_list);
            object.put("award_count", award_count);
            object.put("awardActivity", map);
            object.put("points", points[0]);

            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(object);
        }

        // Even when no activity is running, the response still carries the points and a zero count
        // alongside the FAILED status.
        JSONObject object = new JSONObject();
        object.put("award_count", award_count);
        object.put("points", points[0]);

        return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("暂无开始的活动！").setData(object);
    }

    /**
     * Returns remaining draws as the configured award_count minus the LogAward entries for this
     * member and activity. Entries are counted for today only when attend_count is EVERYDAY; any
     * other value counts over the whole activity. Every saved attempt counts, won or not. For
     * example, award_count 3 with two entries today gives 1. The result can go negative, and
     * callers treat values of 0 or less as none left. The map keys must match both the raw
     * activity document and the serialized AwardActivity.
     */
    public long getAward_count(String vip_id, String corp_code, Map<String, Object> map) {

        long award_count = 0L;
        if (map.get("attend_count").equals(AttendCount.EVERYDAY)) {
//            获取当前时间
            String timeAfterDay = TimeUtils.getTimeAfterDay(0);
            Query query1 = new Query().addCriteria(Criteria.where("vip_id").is(vip_id)
                    .and("corp_code").is(corp_code)
                    .and("created_date").regex(timeAfterDay)
                    .and("award_activity_id").is(String.valueOf(map.get("award_activity_id"))));
            log.info("每日剩余抽奖次数条件：" + query1);

            long count = mongoTemplate.count(query1, LogAward.class);
            // award_count is read through its string form so it parses whether the map holds a
            // number or a string.
            award_count = Integer.valueOf(String.valueOf(map.get("award_count"))) - count;
        } else {
            Query query2 = new Query().addCriteria(Criteria.where("vip_id").is(vip_id)
                    .and("corp_code").is(corp_code)
                    .and("award_activity_id").is(map.get("award_activity_id")));
            log.info("活动期间剩余抽奖次数条件：" + query2);

            long count = mongoTemplate.count(query2, LogAward.class);
            award_count = Integer.valueOf(String.valueOf(map.get("award_count"))) - count;

        }

        return award_count;
    }

    //    查询该活动的中奖记录
    @Override
    public DataResponse findLogAward(DataRequest dataRequest) {

        // Lists the public win feed for one activity, newest first, with masked member names and a
        // readable prize label attached to each entry.
        DataResponse dataResponse = new DataResponse();

        JSONObject data = dataRequest.getData();
        String mini_appid = data.getString("mini_appid");
        String award_activity_id = data.getString("award_activity_id");

        if (StringUtils.isNull(mini_appid)) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("mini_appid不能为空！");
        }
        String corpCode = mongodbUtils.getCorpCode(mini_appid);

        // is_active "Y" keeps only winning draws, since performAward stores "N" for draws that won
        // nothing.
        Query query = new Query().addCriteria(Criteria.where("corp_code").is(corpCode)
                .and("award_activity_id").is(award_activity_id).and("is_active").is("Y")
                .and("active").is("Y")
        ).with(new Sort(Sort.Direction.DESC, new String[]{"created_date"}));

        List<LogAward> logAwards = mongoTemplate.find(query, LogAward.class);

        // Reset at the start of each loop pass so a label never carries over from the previous
        // entry.
        String award_name = "";

        for (LogAward logAward : logAwards) {

            String vip_id = logAward.getVip_id();
            String name = null;
            award_name = "";

            // The member is found by its vip_id field rather than by document id.
            Vip vip = mongoTemplate.findOne(new Query().addCriteria(Criteria.where("vip_id").is(vip_id)), Vip.class);

            String vip_phone = vip.getVip_phone();
            // Without a phone, the first character of the nickname plus "****" is shown; with a
            // phone, the first three digits and everything from index 7 are kept, e.g.
            // "12345678901" becomes "123****8901".
            if (StringUtils.isNull(vip_phone)) {
                name = vip.getNick_name().substring(0, 1) + "****";
                log.info("会员昵称：" + name);
            } else {
                name = vip_phone.substring(0, 3) + "****" + vip_phone.substring(7, vip_phone.length());
                log.info("会员手机号：" + name);
            }

//            查询抽到的奖品
            if (StringUtils.isNull(logAward.getAward_type())) {
                Index_award indexAward = mongoTemplate.findById(logAward.getAward_id(), Index_award.class);
                if (indexAward.getAward_type().equals(AwardType.COUPON)) {
                    CouponType couponType = mongoTemplate.findById(indexAward.getCoupon_id(), CouponType.class);
                    if (couponType.getCoupon_type().equals("1")) {
                        // Type "1" shows minimum spend and value, e.g. 100 and 20 give
                        // "获得100-20优惠券一张"; new BigDecimal(double) prints whole values without a
                        // decimal point.
                        award_name = "获得" + new BigDecimal(couponType.getMin_amount()) + "-" + new BigDecimal(couponType.getCoupon_value()) + "优惠券一张";
                    } else if (couponType.getCoupon_type().equals("2")) {
                        // Type "2" shows the value times ten as the discount figure, e.g. 0.8
                        // gives "获得8折优惠券一张".
                        award_name = "获得" + new BigDecimal(couponType.getCoupon_value() * 10) + "折优惠券一张";
                    } else if (couponType.getCoupon_type().equals("3")) {
                        award_name = "获得娃娃机优惠券一张";
                    }
                } else if (indexAward.getAward_type().equals(AwardType.INTEGRAL)) {
                    // Integral prizes show the point amount; award types other than coupon or
                    // integral leave the label empty.
                    award_name = "获得" + indexAward.getIntegral() + "积分";
                }

            } else if (logAward.getAward_type().equals(AwardType.COUPON)) {
                // Same coupon labelling as above, but driven by the coupon id stored on the log
                // entry.
                CouponType couponType = mongoTemplate.findById(logAward.getCoupon_id(), CouponType.class);
                if (couponType.getCoupon_type().equals("1")) {
                    award_name = "获得" + new BigDecimal(couponType.getMin_amount()) + "-" + new BigDecimal(couponType.getCoupon_value()) + "优惠券一张";
                } else if (couponType.getCoupon_type().equals("2")) {
                    award_name = "获得" + new BigDecimal(couponType.getCoupon_value() * 10) + "折优惠券一张";
                } else if (couponType.getCoupon_type().equals("3")) {
                    award_name = "获得娃娃机优惠券一张";
                }

            } else if (logAward.getAward_type().equals(AwardType.INTEGRAL)) {
                award_name = "获得" + logAward.getIntegral() + "积分";
            }
            // name and award_name are set only on the returned objects; nothing is written back to
            // the database.
            logAward.setName(name);
            logAward.setAward_name(award_name);
        }

        JSONObject object = new JSONObject();
        object.put("logAward", logAwards);

        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(object);
    }

    //    查询个人中奖纪录
    @Override
    public DataResponse findOneLogAward(DataRequest dataRequest) {

        // Returns one member's winning entries, newest first, each given the current name and
        // image of its prize.
        DataResponse dataResponse = new DataResponse();

        JSONObject data = dataRequest.getData();
        String mini_appid = data.getString("mini_appid");
        String vip_id = data.getString("vip_id");
        if (StringUtils.isNull(vip_id)) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("vip_id不能为空！");
        }
        String corpCode = mongodbUtils.getCorpCode(mini_appid);

        // Only is_active "Y" entries are returned, so draws that won nothing are left out.
        Query query = new Query().addCriteria(Criteria.where("corp_code").is(corpCode).and("vip_id").is(vip_id).and("is_active").is("Y"))
                .with(new Sort(Sort.Direction.DESC, new String[]{"created_date"}));

        List<LogAward> logAwards = mongoTemplate.find(query, LogAward.class);
        for (LogAward logAward : logAwards) {
            // Looks up the prize by the award_id stored on the log, so the name and image reflect
            // the prize as it is now.
            Index_award indexAward = mongoTemplate.findById(logAward.getAward_id(), Index_award.class);
            logAward.setAward_name(indexAward.getAward_name());
            logAward.setAward_img(indexAward.getAward_img());
        }

        JSONObject object = new JSONObject();
        object.put("logAward", logAwards);

        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(object);
    }

    //    进行抽奖活动
    @Override
    public DataResponse performAward(DataRequest dataRequest) {

        // Checks run in order: login, mini_appid, activity existence and state, remaining count,
        // member grade, store, then optional point deduction, before any prize is picked.
        DataResponse dataResponse = new DataResponse();

        JSONObject data = dataRequest.getData();
        String vip_id = data.getString("vip_id");
        String mini_appid = data.getString("mini_appid");
        String award_activity_id = data.getString("award_activity_id");

        if (StringUtils.isNull(vip_id)) {
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("请先登录！");
        }
        if (StringUtils.isNull(mini_appid)) {
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("mini_appid不能为空！");
        }

        String corpCode = mongodbUtils.getCorpCode(mini_appid);

        // The activity is found by award_activity_id alone, without a corp filter.
        Query query1 = new Query().addCriteria(Criteria.where("award_activity_id").is(award_activity_id));
        AwardActivity awardActivity = mongoTemplate.findOne(query1, AwardActivity.class);

        if (awardActivity == null) {
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("活动不存在！");
        } else if (awardActivity.getIs_finish().equals("Y")) {
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("活动已结束！");
        } else if (awardActivity.getIs_finish().equals("N")) {

            // The current time is formatted with TimeUtils and parsed back with the same pattern
            // as the start and end times, so all three are compared as Date values.
            String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                String start_time = awardActivity.getStart_time();
                String end_time = awardActivity.getEnd_time();

                Date start_time1 = simpleDateFormat.parse(start_time);
                Date end_time1 = simpleDateFormat.parse(end_time);
                Date now1 = simpleDateFormat.parse(now);

                // Before the start the draw is refused, after the end it is refused, and only
                // strictly inside the window is the suspend flag checked.
                if (start_time1.after(now1)) {
                    return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("活动未开始！");
                } else if (start_time1.before(now1) && now1.before(end_time1)) {
                    if (awardActivity.getIs_suspend().equals("Y")) {
                        return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("活动已暂停！");
                    }
                } else if (end_time1.before(now1)) {
                    return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("活动已结束！");
                }

            } catch (ParseException e) {
                // A ParseException is only printed, and the draw then continues to the count
                // check.
                e.printStackTrace();
            }
        }

//        判断剩余次数
        Map<String, Object> map = JSON.parseObject(JSON.toJSONString(awardActivity), Map.class);
        // The entity is serialized to JSON and read back as a map so getAward_count sees the same
        // keys it reads from the raw document in findAllAward.
        long award_count = getAward_count(vip_id, corpCode, map);

        if (award_count <= 0) {
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("抽奖次数不足！");
        }

        Vip vip = mongoTemplate.findById(vip_id, Vip.class);
        // An empty vip_array or store_array means no restriction; otherwise the member's grade or
        // store must appear in the list.
        if (!CollectionUtils.isEmpty(awardActivity.getVip_array())) {
            if (!awardActivity.getVip_array().contains(vip.getVip_grade_id())) {
                return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("您的等级暂无法参与此活动！");
            }
        }

        if (!CollectionUtils.isEmpty(awardActivity.getStore_array())) {
            if (!awardActivity.getStore_array().contains(vip.getStore_id())) {
                return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("您所在门店暂无法参与此活动！");
            }
        }

//        判断是否为消耗积分活动，如果是需要扣除积分
        if (awardActivity.getActivity_type().equals("2")) {
            // For activity type "2" the entry cost is sent as a negative string, e.g. award_points
            // 50 gives "-50". A FAILED reply is returned as-is, so no prize is picked and no log
            // is saved.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("corp_code", corpCode);
            jsonObject.put("user_id", awardActivity.getCreator_id());
            jsonObject.put("vip_id", vip_id);
            jsonObject.put("integral_value", "-" + awardActivity.getAward_points());
            jsonObject.put("integral_source", "大转盘抽奖");
            jsonObject.put("integral_remark", "抽奖消耗" + awardActivity.getAward_points() + "积分");
            DataRequest editVipIntegral = new DataRequest();
            editVipIntegral.setData(jsonObject);
            log.info("用户抽奖 扣除积分 ru can = " + editVipIntegral.toString());
            DataResponse dataResponse1 = uiAgent.callRest(editVipIntegral, "/management/vipIntegral/editVipIntegral");
            if (dataResponse1.getStatus().equals(Status.FAILED)) {
                return dataResponse1;
            }
            log.info("用户抽奖 扣除积分 dataResponse = " + dataResponse1.toString());
        }

        // Candidates belong to this activity and corp, are active, and have a stock count other
        // than "0", stored as a string; they are sorted by ascending power_num.
        List<Index_award> index_awards = mongoTemplate.find(new Query().addCriteria(Criteria.where("activity_id").is(awardActivity.getActivity_id())
                .and("corp_code").is(corpCode)
                .and("count").ne("0")
                .and("is_active").is("Y")
        ).with(new Sort(new Sort.Order(Sort.Direction.ASC, "power_num"))), Index_award.class);

        Index_award index_award = null;
        LogAward logAward = new LogAward();

        // power_num values act as probabilities that add up to the chance of winning anything,
        // e.g. 0.1 and 0.2 give 0.3.
        Double sumRate = 0.0d;
        for (Index_award indexAward : index_awards) {
            sumRate = sumRate + indexAward.getPower_num();
        }
        // is_active is returned to the client and is_actives is stored on the log; both switch to
        // "Y" together only when a prize survives the stock update.
        String is_active = "N";
        String is_actives = "N";
        double random = Math.random();
        // With a total of 0.3, a random value of 0.25 draws a prize and 0.5 wins nothing; drawGift
        // receives the same random value and returns the index of the chosen prize.
        if (random <= sumRate && index_awards.size() > 0) {
            int index = DrawLotteryUtil.drawGift(index_awards, random);
            index_award = index_awards.get(index);
//            更新抽中的奖品数量
            // only if no other draw took the prize since it was read; else this draw wins nothing
            long count = Integer.valueOf(index_award.getCount()) - 1;
            // The update matches the exact count read earlier, e.g. "5" becomes "4" only if the
            // document still holds "5".
            Query query = new Query().addCriteria(Criteria.where("index_award_id").is(index_award.getIndex_award_id())
                    .and("corp_code").is(corpCode).and("count").is(index_award.getCount()));
            Update update = new Update();
            update.set("count", String.valueOf(count));
            if (mongoTemplate.updateFirst(query, update, Index_award.class).getN() == 0) {
                index_award = null;
            }
        }
        if (index_award != null) {
            is_active = "Y";
            is_actives = "Y";

            // The prize type and its coupon id or integral are copied into the log so the win feed
            // can label the entry without the prize.
            logAward.setAward_type(index_award.getAward_type());
            if (index_award.getAward_type().equals(AwardType.COUPON)) {
                logAward.setCoupon_id(index_award.getCoupon_id());
            } else if (index_award.getAward_type().equals(AwardType.INTEGRAL)) {
                logAward.setIntegral(index_award.getIntegral());
            }

            log.info("=========抽取到的奖品：" + index_award.getAward_name());
            // If drawLottery throws, the method exits here, after the stock update and before the
            // log is saved.
            drawLottery(index_award, vip_id, awardActivity);
        }

        logAward.setCorp_code(corpCode);
        logAward.setVip_id(vip_id);
        if (index_award != null) {
            logAward.setAward_id(index_award.getIndex_award_id());
        } else {
            // A draw that won nothing is logged with a null award_id.
            logAward.setAward_id(null);
        }
        logAward.setIs_active(is_actives);
        logAward.setActive("Y");
        logAward.setAward_activity_id(awardActivity.getAward_activity_id());
        // Stored as a string so getAward_count's per-day regex can match today's date inside it.
        logAward.setCreated_date(TimeUtils.getCurrentTimeInString());

        // Saved for wins and losses alike, so every attempt uses up one of the member's draws.
        mongoTemplate.save(logAward);

        JSONObject object = new JSONObject();
        object.put("index_award", index_award);
        object.put("is_active", is_active);

        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(object);
    }

    //    发放抽中的奖品
    public void drawLottery(Index_award index_award, String vip_id, AwardActivity awardActivity) {

        // Grants a won prize: coupon prizes go through the coupon batch send, and integral prizes
        // add points through the same endpoint used for the entry cost.
        if (index_award.getAward_type().equals(AwardType.COUPON)) {
            //        调用coupon工程的接口进行送卷
            DataRequest dataCoupon = new DataRequest();
            // The batch payload targets a single member and a single coupon type with count "1".
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(vip_id);

            JSONObject send_info = new JSONObject();
            send_info.put("user_id", "5f1175bde523c0620cc1f071");
            send_info.put("vip_array", jsonArray);
            send_info.put("channel_code", "drawLotterySendCoupon");
            send_info.put("remarks", "抽奖送券");
            send_info.put("activity_id", awardActivity.getAward_activity_id());

            JSONArray coupon_type_array_new = new JSONArray();
            String coupon_id = index_award.getCoupon_id();
            JSONObject couponInfo = new JSONObject();
            couponInfo.put("id", coupon_id);
            couponInfo.put("count", "1");
            log.info("生日送券活动的优惠券集合：" + couponInfo);
            coupon_type_array_new.add(couponInfo);

            JSONObject param = new JSONObject();
            param.put("send_info", send_info);
            param.put("coupon_type_array", coupon_type_array_new);

            log.info("+++++++++++++会员vip：" + jsonArray);
            log.info("+++++++++++++券coupon：" + coupon_type_array_new);

            dataCoupon.setData(param);
            dataCoupon.setSign("string");
            // The request id is taken from the current time in milliseconds.
            dataCoupon.setId(System.currentTimeMillis() + "");
            dataCoupon.setAccess_key("string");

            // Any exception from the coupon call becomes a ServiceException; the returned response
            // itself is not inspected.
            try {
                couponAgent.callRest(dataCoupon, "/coupon/batchSendCoupon");
            } catch (Exception e) {
                e.printStackTrace();
                throw new ServiceException("优惠券发放失败！");
            }
        } else if (index_award.getAward_type().equals(AwardType.INTEGRAL)) {
            // The integral is sent as a positive value, the reverse of the negative string used
            // for the entry cost in performAward.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("corp_code", awardActivity.getCorp_code());
            jsonObject.put("user_id", awardActivity.getCreator_id());
            jsonObject.put("vip_id", vip_id);
            jsonObject.put("integral_value", index_award.getIntegral());
            jsonObject.put("integral_source", "大转盘抽奖");
            jsonObject.put("integral_remark", "抽奖获得" + index_award.getIntegral() + "积分");

            DataRequest editVipIntegral = new DataRequest();
            editVipIntegral.setData(jsonObject);
            log.info("用户抽奖  ru can = " + editVipIntegral.toString());
            // The reply is only logged, so a failed point grant does not stop performAward from
            // saving the win.
            DataResponse dataResponse = uiAgent.callRest(editVipIntegral, "/management/vipIntegral/editVipIntegral");
            log.info("用户抽奖  dataResponse = " + dataResponse.toString());

        }


    }

    /**
     * Codes stored in the award_type fields of prizes and log entries.
     */
    public interface AwardType {

        static final String COUPON = "1";

        static final String INTEGRAL = "2";

    }

    /**
     * Codes for the activity's attend_count field; only EVERYDAY is compared, and any other value
     * counts draws over the whole activity.
     */
    public interface AttendCount {

        static final String EVERYDAY = "1";

        static final String ACTIVITYEVENT = "2";
    }

}
