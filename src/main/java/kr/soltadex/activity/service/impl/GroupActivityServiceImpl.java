/*
 * Manages group-buy activities stored in MongoDB. Creating or editing an activity first checks the
 * product cap, then checks for conflicts with promotions through PromotionActivityService, then
 * checks the time window. It then writes one activity document, one goods document per product and
 * one sku document per sku entry, and each goods and sku document copies the activity's store
 * scope, times and preheat time. Creation, and edits that change the end time, schedule a timed
 * queue message for the activity's end time. Ending an activity moves end_time to now in all three
 * collections, settles open groups and their members, and updates linked orders on background
 * threads. The paging and lookup methods add CDN-signed image URLs, product data, spec
 * descriptions and group prices to the stored documents.
 */
package kr.soltadex.activity.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.openservices.ons.api.SendResult;
import com.mongodb.BasicDBObject;
import com.mongodb.WriteResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import kr.soltadex.activity.service.GroupActivityService;
import kr.soltadex.activity.service.PromotionActivityService;
import kr.soltadex.activity.utils.GroupActivityProducer;
import kr.soltadex.activity.utils.MongodbUtilsGroup;
import kr.soltadex.business.common.agent.WechatAgent;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.Store;
import kr.soltadex.business.entity.activity.GroupActivity;
import kr.soltadex.business.entity.activity.GroupActivityBody;
import kr.soltadex.business.entity.activity.GroupActivityGoods;
import kr.soltadex.business.entity.activity.GroupActivityGoodsSku;
import kr.soltadex.business.entity.activity.GroupActivityMember;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.common.exception.ServiceException;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.ons.constants.MessageType;
import kr.soltadex.starter.util.ons.message.MessageBase;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service
public class GroupActivityServiceImpl implements GroupActivityService {
    private static final Logger log = LoggerFactory.getLogger(GroupActivityServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;
    /**
     * Filter translation, paging and notification-switch lookups in this class all go through this
     * field, which has the same type as mongodbUtilsGroup below.
     */
    @Autowired
    MongodbUtilsGroup mongodbUtils;
    /**
     * Turns stored image paths into signed CDN URLs before activities, goods and products are
     * returned to callers.
     */
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;
    /**
     * Sends the timed message that sendActivityMq schedules for an activity's end time.
     */
    @Autowired
    GroupActivityProducer groupActivityProducer;
    @Autowired
    MongodbUtilsGroup mongodbUtilsGroup;
    /**
     * Only testWeiXinMessage calls this agent.
     */
    @Autowired
    WechatAgent wechatAgent;

    /**
     * Upper bound on the size of product_data in both addOneActivity and editOneActivity: a
     * request with 50 products passes, and one with 51 is rejected before anything is read or
     * written.
     */
    private int top_product_num = 50;

    /**
     * Used by checkPromotion. There, only a ServiceException from this service counts as a
     * conflict.
     */
    @Autowired
    PromotionActivityService promotionActivityService;


    /**
     * Creates an activity. It runs three checks (product cap, promotion conflict, time window)
     * before any write, so a rejected request leaves the database unchanged. Only after all three
     * pass does it save the activity and then, for each product, a goods document and its sku
     * documents. It returns code "0" on success and "-1" with a message on any rejection.
     */
    @Override
    public DataResponse addOneActivity(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        log.info("拼团添加入参:{}",data);
        //参与商品
        JSONArray product_data_array =  data.getJSONObject("main_data").getJSONArray("product_data");
        if (product_data_array.size()>top_product_num){
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("参与活动商品不可大于"+top_product_num);
            return dataResponse;
        }

        // The whole main_data object is bound to GroupActivity by field name, so begin_time,
        // end_time, store_flag, store_ids, pre_heat_length and group_type all come from it.
        GroupActivity groupActivity =  JSONObject.parseObject(data.getJSONObject("main_data").toString(), GroupActivity.class);
        log.info("拼团添加转化为GroupActivity:{}",groupActivity);
        // corp_code lives in the outer request data, not in main_data. It must be set before
        // checkPromotion, which sends it on.
        groupActivity.setCorp_code(data.getString("corp_code"));

        // The literal id shown is passed because the real activity id is only generated further
        // down. The promotion check runs before the time check, so a promotion conflict is
        // reported first.
        DataResponse dataResponse1 = checkPromotion("add",product_data_array, groupActivity,"23333");
        if ("-1".equals(dataResponse1.getCode())) return dataResponse1;

        //判断开始、结束时间是否合法
        DataResponse dataResponse2 = judgeEndTimeAndCurrent(groupActivity.getBegin_time(),groupActivity.getEnd_time());
        if ("-1".equals(dataResponse2.getCode())) return dataResponse2;

        String group_type =  groupActivity.getGroup_type();
        // The same millisecond value becomes both fields. A clock reading of N gives code "N" and
        // group_activity_id "ActivityN".
        long code = System.currentTimeMillis();
        groupActivity.setCode(String.valueOf(code));

        String begin_time =  groupActivity.getBegin_time();
        String pre_heat_length =  groupActivity.getPre_heat_length();
        String beforeByHourTime = null;
        // Preheat applies only when a length is given. Integer.valueOf throws
        // NumberFormatException for a non-numeric length, which aborts the add before anything is
        // saved.
        if (StringUtils.isNotNull(pre_heat_length)) {
            beforeByHourTime = getBeforeByHourTime(Integer.valueOf(pre_heat_length),begin_time);
        }
        // Stays null when there is no preheat length. queryActivityByPage then counts the status
        // from begin_time instead.
        groupActivity.setPre_heat_time(beforeByHourTime);

        //参与门店
        JSONArray store_ids =  groupActivity.getStore_ids();
        // For the "all" scope, the request's store list is replaced by the _id strings of every
        // active store of the corp. If the corp has no active stores, the request's own list is
        // kept. Because the list is set on the activity before the save, the stored activity
        // carries the expanded list.
        if (StringUtils.isNotNull(groupActivity.getStore_flag())&&"all".equals(groupActivity.getStore_flag())){
            Query queryStore = new Query(Criteria.where("is_active").is("Y").and("corp_code").is(data.getString("corp_code")));
            List<Store> stores = mongoTemplate.find(queryStore,Store.class);
            if (!ObjectUtils.isEmpty(stores)){
                store_ids =   stores.stream().map(o-> o.get_id().toString()).collect(Collectors.toCollection(JSONArray::new));
            }
            groupActivity.setStore_ids(store_ids);
        }

        String group_activity_id = "Activity"+code;
        groupActivity.setGroup_activity_id(group_activity_id);
        // Records how many products were submitted. The null guard covers the count, although
        // size() has already been called on the array above.
        groupActivity.setGoods_num(product_data_array==null?0:product_data_array.size());

        //通用维护字段
        String current = TimeUtils.getCurrentTimeInString();
        groupActivity.setCreator_id(data.getString("user_id"));
        groupActivity.setCreated_date(current);
        groupActivity.setModifier_id(data.getString("user_id"));
        groupActivity.setModified_date(current);
        // The activity is saved first. Goods and skus then point back to it through
        // group_activity_id.
        mongoTemplate.save(groupActivity);

        if (!ObjectUtils.isEmpty(product_data_array)){
            for (int i = 0 ;i<product_data_array.size();i++){
                // Each goods document gets a fresh id of the form "Goods" plus a new ObjectId. Its
                // sku documents link to it through this value.
                String group_activity_goods_id = "Goods"+new ObjectId();

                GroupActivityGoods oneGood = JSONObject.parseObject(product_data_array.getJSONObject(i).toString(), GroupActivityGoods.class);
                //控制商品参与团人数  0或者null是无限制
                if (oneGood.getPerson_in_group_num()!=null&&0<oneGood.getPerson_in_group_num()){
                    oneGood.setPerson_in_group_num_flag("yes");
                }
                //控制商品单人购数量  0或者null是无限制
                if (oneGood.getPerson_buy_num()!=null&&0<oneGood.getPerson_buy_num()){
                    oneGood.setPerson_buy_num_flag("yes");
                }
                oneGood.setGroup_type(group_type);
                oneGood.setRel_group_activity_id(group_activity_id);
                oneGood.setGroup_activity_goods_id(group_activity_goods_id);

                // Every goods document repeats the activity's store scope, times, preheat time and
                // group type, so goods can be filtered on these without joining to the activity.
                oneGood.setStore_ids(store_ids);
                oneGood.setStore_flag(groupActivity.getStore_flag());
                oneGood.setBegin_time(groupActivity.getBegin_time());
                oneGood.setEnd_time(groupActivity.getEnd_time());
                oneGood.setPre_heat_time(groupActivity.getPre_heat_time());
                oneGood.setGroup_type(groupActivity.getGroup_type());
                //通用维护字段
                oneGood.setCreator_id(data.getString("user_id"));
                oneGood.setCreated_date(current);
                oneGood.setModifier_id(data.getString("user_id"));
                oneGood.setModified_date(current);
                oneGood.setCorp_code(data.getString("corp_code"));
                mongoTemplate.save(oneGood);

                // sku_data is read from the raw JSON item because the parsed GroupActivityGoods
                // does not carry the sku list used here.
                JSONArray skuArray = product_data_array.getJSONObject(i).getJSONArray("sku_data");
                if (!ObjectUtils.isEmpty(skuArray)){
                    for (int j = 0;j<skuArray.size();j++){
                        GroupActivityGoodsSku oneSku = JSONObject.parseObject(skuArray.getJSONObject(j).toJSONString(), GroupActivityGoodsSku.class);
                        String group_activity_goods_sku_id = "Skus"+new ObjectId();
                        // Sku documents link to the activity through rel_activity_id, while goods
                        // use rel_group_activity_id. The delete, edit and end queries use these
                        // two field names.
                        oneSku.setRel_activity_id(group_activity_id);
                        oneSku.setRel_group_activity_goods_id(group_activity_goods_id);
                        oneSku.setStore_flag(groupActivity.getStore_flag());
                        oneSku.setStore_ids(store_ids);
                        oneSku.setBegin_time(groupActivity.getBegin_time());
                        oneSku.setPre_heat_time(groupActivity.getPre_heat_time());
                        oneSku.setEnd_time(groupActivity.getEnd_time());
                        //通用维护字段
                        oneSku.setCreator_id(data.getString("user_id"));
                        oneSku.setCreated_date(current);
                        oneSku.setModifier_id(data.getString("user_id"));
                        oneSku.setModified_date(current);
                        oneSku.setCorp_code(data.getString("corp_code"));
                        oneSku.setGroup_activity_goods_sku_id(group_activity_goods_sku_id);
                        oneSku.setGroup_type(group_type);
                        mongoTemplate.save(oneSku);
                    }
                }
            }
            // Runs only when at least one product was submitted. It schedules a message for the
            // activity's end time.
            sendActivityMq(group_activity_id,groupActivity.getEnd_time(),"新增活动");
        }
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("新增成功");
        return dataResponse;
    }

    /**
     * Asks PromotionActivityService whether the products, stores and time window clash with
     * another activity. It returns "-1" with the service's message when that call throws
     * ServiceException, and "0" otherwise. The flag argument is used only in log text.
     */
    public DataResponse checkPromotion(String flag, JSONArray product_data_array, GroupActivity groupActivity, String group_activity_id) {
        log.info(flag+"新增修改调满减校验互斥");
        DataResponse dataResponse = new DataResponse();
        StringBuilder stringBuilder = new StringBuilder();
        // Product ids are joined with a trailing comma. Products p1 and p2 become "p1,p2,".
        for (int i = 0 ;i<product_data_array.size();i++){
            String product_id = product_data_array.getJSONObject(i).getString("product_id");
            stringBuilder.append(product_id+",");
        }
        DataRequest requestPromotion = new DataRequest();
        JSONObject dataPromotion = new JSONObject();
        // The activity type, is_all and rules are fixed values for every call from this class.
        // Only the products, stores, times, corp and id vary.
        dataPromotion.put("activity_type", "PA");
        dataPromotion.put("activity_id", group_activity_id);
        dataPromotion.put("corp_code", groupActivity.getCorp_code());
        dataPromotion.put("product_id",stringBuilder.toString());
        dataPromotion.put("is_all", "N");
        dataPromotion.put("rules", null);
        //设置参与门店
        if ("all".equals(groupActivity.getStore_flag())) {
            dataPromotion.put("store_ids", null);
            dataPromotion.put("store_flag", "0");
        } else {
            dataPromotion.put("store_ids", groupActivity.getStore_ids());
            dataPromotion.put("store_flag", "1");
        }
        dataPromotion.put("beginTime", groupActivity.getBegin_time());
        dataPromotion.put("endTime", groupActivity.getEnd_time());
        requestPromotion.setData(dataPromotion);
        log.info("校验活动互斥"+flag+"调满减operationalByActivities入参dataPromotion:{}", dataPromotion);
        try {
            // The return value is ignored. Only an exception from this call marks the request as
            // conflicting.
            promotionActivityService.operationalByActivities(requestPromotion);
        } catch (ServiceException e) {
            log.error("校验活动互斥"+flag+"调满减进入异常:{}", e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg(e.getMsg());
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0");
    }

    @Override
    public void groupActivityCheckAddOrModify(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String activity_id = data.getString("activity_id");
        String begin_time =  data.getString("begin_time");
        String end_time =  data.getString("end_time");
        String store_flag =  data.getString("store_flag");
        JSONArray store_ids =  data.getJSONArray("store_ids");
        String product_flag =  data.getString("product_flag");
        JSONArray product_ids =  data.getJSONArray("product_ids");
    }

    @Override
    public DataResponse editOneActivity(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        log.info("编辑拼团入参:{}",data);

        //参与商品
        JSONArray product_data_array =  data.getJSONObject("main_data").getJSONArray("product_data");
        if (product_data_array.size()>top_product_num){
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("参与活动商品不可大于"+top_product_num);
            return dataResponse;
        }

        // The activity id comes from the top-level request data, not from main_data.
        String group_activity_id = data.getString("group_activity_id");
        Query query_activity = new Query(Criteria.where("group_activity_id").is(group_activity_id));

        GroupActivity groupActivity =  JSONObject.parseObject(data.getJSONObject("main_data").toString(), GroupActivity.class);
        log.info("拼团修改转化为GroupActivity:{}",groupActivity);
        groupActivity.setCorp_code(data.getString("corp_code"));

        // Unlike in add, the existing activity id is passed to the promotion check.
        DataResponse dataResponse1 = checkPromotion("update",product_data_array, groupActivity,group_activity_id);
        if ("-1".equals(dataResponse1.getCode())) return dataResponse1;

        //判断开始、结束时间是否合法
        DataResponse dataResponse2 = judgeEndTimeAndCurrent(groupActivity.getBegin_time(),groupActivity.getEnd_time());
        if ("-1".equals(dataResponse2.getCode())) return dataResponse2;

        String group_type =  groupActivity.getGroup_type();
        // 1 means no timed message is sent. It becomes 2 only when the new end time differs from
        // the stored one, and only then is the message scheduled.
        int sendMq = 1;//不给延时队列发信息
        // The stored activity is read before the update below, so its end_time is still the old
        // value when the two are compared.
        GroupActivity one = mongoTemplate.findOne(query_activity, GroupActivity.class);
        if (!one.getEnd_time().equals(groupActivity.getEnd_time())){
            log.info("编辑拼团修改了one.getEnd_time():{},groupActivity.getEnd_time():{}",one.getEnd_time(),groupActivity.getEnd_time());
            sendMq = 2;//修改了活动结束时间
        }

        String begin_time =  groupActivity.getBegin_time();
        String pre_heat_length =  groupActivity.getPre_heat_length();
        String beforeByHourTime = null;
        if (StringUtils.isNotNull(pre_heat_length)) {
            beforeByHourTime = getBeforeByHourTime(Integer.valueOf(pre_heat_length),begin_time);
        }
        groupActivity.setPre_heat_time(beforeByHourTime);

        //参与门店
        JSONArray store_ids =  groupActivity.getStore_ids();
        // Same store expansion as in add. The expanded list feeds both the activity update and
        // every rebuilt goods and sku document.
        if (StringUtils.isNotNull(groupActivity.getStore_flag())&&"all".equals(groupActivity.getStore_flag())){
            Query queryStore = new Query(Criteria.where("is_active").is("Y").and("corp_code").is(data.getString("corp_code")));
            List<Store> stores = mongoTemplate.find(queryStore,Store.class);
            if (!ObjectUtils.isEmpty(stores)){
                store_ids =   stores.stream().map(o-> o.get_id().toString()).collect(Collectors.toCollection(JSONArray::new));
            }
            groupActivity.setStore_ids(store_ids);
        }
        groupActivity.setGoods_num(product_data_array==null?0:product_data_array.size());

        //通用维护字段
        String current = TimeUtils.getCurrentTimeInString();

        // Only these fields are rewritten. code, group_type, group_activity_id and creator fields
        // keep their stored values, and goods_num is not among the fields written.
        Update activityUpdate = new Update().set("modifier_id", data.getString("user_id")).set("modified_date", current)
                .set("name", groupActivity.getName()).set("image", groupActivity.getImage())
                .set("begin_time", groupActivity.getBegin_time()).set("end_time", groupActivity.getEnd_time())
                .set("pre_heat", groupActivity.getPre_heat()).set("pre_heat_length", groupActivity.getPre_heat_length())
                .set("group_buy_active_length", groupActivity.getGroup_buy_active_length()).set("order_favour", groupActivity.getOrder_favour())
                .set("remark", groupActivity.getRemark()).set("store_flag", groupActivity.getStore_flag()).set("store_ids", groupActivity.getStore_ids())
                .set("pre_heat_time", groupActivity.getPre_heat_time());

        // The id query matches by group_activity_id. getN is the number of matched documents, and
        // when it is 0 the goods and skus are left untouched.
        WriteResult activity_result = mongoTemplate.updateMulti(new Query(Criteria.where("group_activity_id").is(group_activity_id)),
                activityUpdate,  GroupActivity.class);
        if (activity_result.getN()>0){
            // An empty or missing product list leaves the existing goods and skus in place, so an
            // edit without products changes only the activity fields.
            if (!ObjectUtils.isEmpty(product_data_array)){
                WriteResult remove_goods = mongoTemplate.remove(new Query(Criteria.where("rel_group_activity_id").is(group_activity_id)),  GroupActivityGoods.class);
                WriteResult remove_skus = mongoTemplate.remove(new Query(Criteria.where("rel_activity_id").is(group_activity_id)),  GroupActivityGoodsSku.class);
                // Both removals always run. The rebuild happens when at least one of them deleted
                // something; if the activity had no goods and no skus, nothing is recreated.
                if ((remove_goods.getN()>0)|(remove_skus.getN()>0)){
                    log.info("进入修改goods sku,remove_goods:{},remove_skus:{}",remove_goods.getN(),remove_skus.getN());
                    for (int i = 0 ;i<product_data_array.size();i++){
                        String group_activity_goods_id = "Goods"+new ObjectId();

                        GroupActivityGoods oneGood = JSONObject.parseObject(product_data_array.getJSONObject(i).toString(), GroupActivityGoods.class);
                        //控制商品参与团人数  0或者null是无限制
                        if (oneGood.getPerson_in_group_num()!=null&&0<oneGood.getPerson_in_group_num()){
                            oneGood.setPerson_in_group_num_flag("yes");
                        }
                        //控制商品单人购数量  0或者null是无限制
                        if (oneGood.getPerson_buy_num()!=null&&0<oneGood.getPerson_buy_num()){
                            oneGood.setPerson_buy_num_flag("yes");
                        }
                        oneGood.setGroup_type(group_type);
                        oneGood.setRel_group_activity_id(group_activity_id);
                        oneGood.setGroup_activity_goods_id(group_activity_goods_id);
                        oneGood.setStore_ids(store_ids);
                        oneGood.setStore_flag(groupActivity.getStore_flag());
                        oneGood.setBegin_time(groupActivity.getBegin_time());
                        oneGood.setEnd_time(groupActivity.getEnd_time());
                        oneGood.setPre_heat_time(groupActivity.getPre_heat_time());
                        oneGood.setGroup_type(groupActivity.getGroup_type());
                        //通用维护字段
                        oneGood.setCreator_id(data.getString("user_id"));
                        oneGood.setCreated_date(current);
                        oneGood.setModifier_id(data.getString("user_id"));
                        oneGood.setModified_date(current);
                        oneGood.setCorp_code(data.getString("corp_code"));
                        mongoTemplate.save(oneGood);

                        JSONArray skuArray = product_data_array.getJSONObject(i).getJSONArray("sku_data");
                        if (!ObjectUtils.isEmpty(skuArray)){
                            for (int j = 0;j<skuArray.size();j++){
                                GroupActivityGoodsSku oneSku = JSONObject.parseObject(skuArray.getJSONObject(j).toJSONString(), GroupActivityGoodsSku.class);
                                String group_activity_goods_sku_id = "Skus"+new ObjectId();
                                oneSku.setRel_activity_id(group_activity_id);
                                oneSku.setRel_group_activity_goods_id(group_activity_goods_id);
                                oneSku.setStore_flag(groupActivity.getStore_flag());
                                oneSku.setStore_ids(store_ids);
                                oneSku.setBegin_time(groupActivity.getBegin_time());
                                oneSku.setPre_heat_time(groupActivity.getPre_heat_time());
                                oneSku.setEnd_time(groupActivity.getEnd_time());
                                //通用维护字段
                                oneSku.setCreator_id(data.getString("user_id"));
                                oneSku.setCreated_date(current);
                                oneSku.setModifier_id(data.getString("user_id"));
                                oneSku.setModified_date(current);
                                oneSku.setCorp_code(data.getString("corp_code"));
                                oneSku.setGroup_activity_goods_sku_id(group_activity_goods_sku_id);
                                oneSku.setGroup_type(group_type);
                                mongoTemplate.save(oneSku);
                            }
                        }
                    }
                    // The timed message is sent only after a rebuild, and only when the end time
                    // changed.
                    if (sendMq==2){
                        sendActivityMq(group_activity_id,groupActivity.getEnd_time(),"编辑活动");
                    }
                }
            }
        }
        // Success is reported even when no activity matched the id.
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("修改活动成功");
        return dataResponse;
    }
    //校验开始、结束时间与当前时间
    private DataResponse judgeEndTimeAndCurrent(String beginTime, String endTime) {
       String current = TimeUtils.getCurrentTimeInString();
       DataResponse dataResponse = new DataResponse();
       if (beginTime.compareTo(endTime)>=0){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("开始时间不能大于结束时间");
       }
       if (beginTime.compareTo(current)<=0) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("开始时间不能小于当前时间");
       }
       if (endTime.compareTo(current)<=0){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("结束时间不能小于当前时间");
        }
       return dataResponse.setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * Returns the begin time moved back by ihour hours, in the yyyy-MM-dd HH:mm:ss format. If
     * parsing fails, the stack trace is printed and the calendar keeps the current time, so the
     * result is then now minus ihour hours.
     */
    private String getBeforeByHourTime(int ihour,String time){//预热时间
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
       try {
           calendar.setTime(df.parse(time));
       } catch (ParseException e) {
           e.printStackTrace();
       }
        // A lenient Calendar takes out-of-range hours. Hour 01 minus 3 gives -2, which becomes
        // 22:00 on the previous day.
        calendar.set(calendar.HOUR_OF_DAY,calendar.get(calendar.HOUR_OF_DAY) - ihour);
        return df.format(calendar.getTime());
    }

    /**
     * Schedules a timed message for the activity's end time. Nothing is sent if any argument fails
     * StringUtils.isNotNull or if the end time cannot be parsed.
     */
    private void sendActivityMq(String activityId , String endTime , String flag) {
        log.info("进入新增编辑发送MQ");
        log.info("新增/编辑发送MQ-----入参-----activityId:{},endTime:{},flag:{}",activityId,endTime,flag);
        if (StringUtils.isNotNull(activityId)&&StringUtils.isNotNull(endTime)&&StringUtils.isNotNull(flag)){
            long timeStamp = 0L;
            try {
                // Converts the end time to epoch milliseconds. The message is delivered at that
                // moment rather than at once.
                timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(endTime).getTime();
            } catch (ParseException e) {
                log.error("新增/编辑发送MQ"+e);
                e.printStackTrace();
            }
            // A value of 0 marks a failed parse, since the variable keeps its initial value. In
            // that case no message is produced.
            if (timeStamp!=0L){
                // The message body is the activity id and the end time joined by a comma, for
                // example "ActivityN," followed by the end time string.
                String consumerParam = activityId + "," + endTime;
                MessageBase messageBase = new MessageBase();
                messageBase.setKey("mq_group_activity");
                messageBase.setMessage(consumerParam);
                messageBase.setMessageType(MessageType.TIMER);
                messageBase.setStartDeliverTime(timeStamp);
                log.info("新增/编辑发送调用MQ入参messageBase:---" + messageBase);
                SendResult sendResult = groupActivityProducer.sendMessage(messageBase);
                log.info("新增/编辑发送调用MQ返参sendResult:---" + sendResult);
                // A non-null message id is only logged. A null id is not treated as an error.
                if (sendResult.getMessageId() != null) {
                    log.info("生产成功sendActivityMq success，messageId：" + sendResult.getMessageId());
                }
            }
        }
    }

    //拼团活动列表分页
    @Override
    public DataResponse queryActivityByPage(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String group_type =  data.getString("group_type");
        Integer page_num = data.getInteger("page_num");
        Integer page_size = data.getInteger("page_size");
        String corp_code = data.getString("corp_code");
        String user_id = data.getString("user_id");
        JSONArray filter = data.getJSONArray("filter");
        BasicDBObject query = new BasicDBObject();
        // Caller filters become the base query. The puts below run afterwards, so is_active,
        // corp_code and group_type always override any filter on those keys.
        if (StringUtils.isNotNull(filter))
        query = mongodbUtils.changeCondition(filter);

        query.put("is_active", "Y");
        query.put("corp_code", corp_code);
        query.put("group_type", group_type);
        System.out.println(query+"******************************");
        BasicDBObject sort = new BasicDBObject("created_date",-1);
        // Paging goes through the utility against the def_group_activity collection. Only its
        // "list" entry is reworked below, and the other entries of the result are returned
        // unchanged.
        JSONObject jsonObject =  mongodbUtils.queryByPage(page_size, page_num,query, sort,"def_group_activity");

        JSONArray list = jsonObject.getJSONArray("list");
        // The rows are bound to GroupActivity so status_show and product_count can be set, then
        // serialized back into "list" at the end.
        List<GroupActivity> newArrayList = JSONObject.parseArray(list.toJSONString(), GroupActivity.class);
        String currert = TimeUtils.getCurrentTimeInString();

        if (!ObjectUtils.isEmpty(newArrayList)){
            for (GroupActivity a : newArrayList){
                // Without a preheat time, the begin time is used, so the "preheating" range is
                // empty.
                String pre_heat_time = StringUtils.isNotNull(a.getPre_heat_time()) ? a.getPre_heat_time() : a.getBegin_time();//无预热时从开始时间算
                // Labels, in order: "not started" before preheat, "preheating" from preheat up to
                // begin, "in progress" after begin through end, and "ended" after end. With
                // preheat 08:00, begin 10:00 and now 09:00, the second branch applies. A row
                // matching no branch keeps its stored label.
                if (currert.compareTo(pre_heat_time) < 0){
                    a.setStatus_show("未开始");
                }else if(currert.compareTo(pre_heat_time) >= 0 && currert.compareTo(a.getBegin_time()) < 0) {
                    a.setStatus_show("预热中");
                }else if(currert.compareTo(a.getBegin_time()) > 0&&currert.compareTo(a.getEnd_time()) <= 0){
                    a.setStatus_show("进行中");
                }else if(currert.compareTo(a.getEnd_time()) > 0){
                    a.setStatus_show("已结束");
                }
                String head_img = a.getImage();
                if (StringUtils.isNotNull(head_img)){
                    // The stored image path is replaced only in the returned copy, not in the
                    // database.
                    String authUrl = aliCDNUrlAuth.getAuthUrl(head_img);
                    a.setImage(authUrl);
                }
                String group_activity_id = a.getGroup_activity_id();
                // One count query per row. The count matches goods by activity id only, without an
                // is_active filter.
                Query queryCount = new Query(Criteria.where("rel_group_activity_id").is(group_activity_id));
                long count = 0L;
                count = mongoTemplate.count(queryCount,GroupActivityGoods.class);
                a.setProduct_count(String.valueOf(count));
            }
        }

        // The enriched entities replace the original "list" entry, so callers get status_show and
        // product_count inside each row.
        JSONArray array = JSONArray.parseArray(JSON.toJSONString(newArrayList));
        jsonObject.put("list",array);
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
        return dataResponse;
    }


    @Override
    public DataResponse queryActivityGoodsByPage(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        log.info("活动商品分页入参:{}",data);
        String rel_group_activity_id =  data.getString("rel_group_activity_id");
        Integer page_num = data.getInteger("page_num");
        Integer page_size = data.getInteger("page_size");
        String corp_code = data.getString("corp_code");
        String user_id = data.getString("user_id");
        JSONArray filter = data.getJSONArray("filter");
        BasicDBObject query = new BasicDBObject();
        if (StringUtils.isNotNull(filter))
            query = mongodbUtils.changeCondition(filter);

        query.put("is_active", "Y");
        query.put("corp_code", corp_code);
        // As in the activity page, these keys are set after the caller's filter, so they cannot be
        // overridden by it.
        query.put("rel_group_activity_id", rel_group_activity_id);
        System.out.println(query+"******************************");
        BasicDBObject sort = new BasicDBObject("created_date",-1);
        JSONObject jsonObject =  mongodbUtils.queryByPage(page_size, page_num,query, sort,"def_group_activity_goods");

        JSONArray list = jsonObject.getJSONArray("list");
        JSONArray newList = new JSONArray();
        if (!ObjectUtils.isEmpty(list)){
            for (int i = 0 ;i<list.size();i++){
                JSONObject good = list.getJSONObject(i);
                String product_id = good.getString("product_id");
                // The product must be on sale (on_sale 1) and active to be merged. product_id must
                // be a 24-character hex string, or the ObjectId constructor throws
                // IllegalArgumentException.
                Query queryOneProduct = new Query(Criteria.where("_id").is(new ObjectId(product_id)).and("on_sale").
                        is(1).and("is_active").is("Y"));
                // Only the fields merged below are loaded from the product document.
                queryOneProduct.fields().include("first_image_url").include("product_name").include("original_price").include("product_price").include("product_id");
                Product one = mongoTemplate.findOne(queryOneProduct, Product.class);
                // A goods item whose product is missing, off sale or inactive is still returned,
                // with its stored fields only.
                if (one!=null){
                    if (StringUtils.isNotNull(one.getFirst_image_url())){
                        String authUrl = aliCDNUrlAuth.getAuthUrl(one.getFirst_image_url());
                        good.put("first_image_url",authUrl);
                    }
                    good.put("product_name",one.getProduct_name());
                    good.put("original_price",one.getOriginal_price());
                    good.put("product_price",one.getProduct_price());
                }
                newList.add(good);
            }

        }
        // The logged number is the page's row count, not the number of products found.
        log.info("活动商品分页返参:{}",list.size());
        jsonObject.put("list",newList);
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
        return dataResponse;
    }

    @Override
    public DataResponse queryOneGoodSkuPrice(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String corp_code = data.getString("corp_code");
        log.info("商品规格及价格查询入参:{}",data);
        String rel_group_activity_goods_id = data.getString("rel_group_activity_goods_id");
        String product_id = data.getString("product_id");

        Query queryAllSkus = new Query(Criteria.where("product_id").is(product_id).and("is_active").is("Y").and("corp_code").is(corp_code));
        List<Sku> skuList = mongoTemplate.find(queryAllSkus,Sku.class);
        if (!ObjectUtils.isEmpty(skuList)) {
            for (Sku s : skuList) {
                // Both prices are cleared first, so a sku with no matching activity sku never
                // leaks its normal original or cost price.
                s.setOriginal_price(null);
                s.setCost_price(null);
                // code carries the sku's _id as a string, the same value matched against sku_id
                // below.
                s.setCode(s.get_id().toString());
                s.getPrice();
                JSONArray spec_array = s.getSpec_array();
                // Each spec entry becomes "SpecName:ItemName". Two entries give "Color:Red,Size:M"
                // after the trailing comma is cut. Each entry costs two lookups, one for the spec
                // and one for its item.
                if (!CollectionUtils.isEmpty(spec_array)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int j = 0; j < spec_array.size(); j++) {
                        JSONObject object = spec_array.getJSONObject(j);
                        String spec_id = object.getString("spec_id");
                        String spec_item_id = object.getString("spec_item_id");
                        Query query3 = new Query(Criteria.where("spec_id").is(spec_id)).
                                addCriteria(Criteria.where("is_active").is("Y"));
                        Spec spec = mongoTemplate.findOne(query3, Spec.class);
                        String specName = spec.getName();
                        Query query4 = new Query(Criteria.where("spec_item_id").is(spec_item_id)).
                                addCriteria(Criteria.where("is_active").is("Y"));
                        SpecItem specItem = mongoTemplate.findOne(query4, SpecItem.class);
                        String specItemName = specItem.getName();
                        stringBuilder.append(specName);
                        stringBuilder.append(":");
                        stringBuilder.append(specItemName);
                        stringBuilder.append(",");
                    }
                    // The builder always ends with a comma when non-empty, so the last character
                    // is dropped. An empty builder gives an empty description.
                    String substring="";
                    if(stringBuilder.length()>0){
                        substring = stringBuilder.substring(0, stringBuilder.length() - 1);
                    }
                    s.setDescription(substring);
                }
            }
            // Activity sku documents are looked up by the goods document id, so prices come only
            // from that one goods entry of the activity.
            List<GroupActivityGoodsSku> good_skus = mongoTemplate.find(new Query(Criteria.
                    where("rel_group_activity_goods_id").is(rel_group_activity_goods_id)),GroupActivityGoodsSku.class);
            if (!ObjectUtils.isEmpty(good_skus)){
                for (Sku s : skuList) {
                    for (GroupActivityGoodsSku sku : good_skus){
                        // Matching is by sku_id against the sku _id string. If several activity
                        // skus share one sku_id, the last one in the list wins.
                        if (s.get_id().toString().equals(sku.getSku_id())){
                            s.setOriginal_price(sku.getGroup_price());
                            s.setCost_price(sku.getGroup_leader_price());
                        }
                    }
                }
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list",skuList);
        log.info("商品规格及价格查询个数:"+skuList.size());
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
        return dataResponse;
    }

    @Override
    public DataResponse queryOneGoodSkuPriceV2(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String corp_code = data.getString("corp_code");
        log.info("商品规格及价格查询入参:{}",data);
        // The two arrays are read as parallel lists: index i of the goods ids belongs to index i
        // of the product ids. The goods id array must be at least as long as the product id array.
        JSONArray rel_group_activity_goods_ids = data.getJSONArray("rel_group_activity_goods_id");
        JSONArray product_ids = data.getJSONArray("product_id");

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject  = null;
        if (!ObjectUtils.isEmpty(product_ids)) {
            for (int i = 0 ;i<product_ids.size();i++){
                String rel_group_activity_goods_id = rel_group_activity_goods_ids.getString(i);
                String product_id = product_ids.getString(i);
                Query queryAllSkus = new Query(Criteria.where("product_id").is(product_id).and("is_active").is("Y").and("corp_code").is(corp_code));
                List<Sku> skuList = mongoTemplate.find(queryAllSkus, Sku.class);
                if (!ObjectUtils.isEmpty(skuList)) {
                    for (Sku s : skuList) {
                        s.setOriginal_price(null);
                        s.setCost_price(null);
                        s.setCode(s.get_id().toString());
                        s.getPrice();
                        JSONArray spec_array = s.getSpec_array();
                        if (!CollectionUtils.isEmpty(spec_array)) {
                            StringBuilder stringBuilder = new StringBuilder();
                            for (int j = 0; j < spec_array.size(); j++) {
                                JSONObject object = spec_array.getJSONObject(j);
                                String spec_id = object.getString("spec_id");
                                String spec_item_id = object.getString("spec_item_id");
                                Query query3 = new Query(Criteria.where("spec_id").is(spec_id)).
                                        addCriteria(Criteria.where("is_active").is("Y"));
                                Spec spec = mongoTemplate.findOne(query3, Spec.class);
                                String specName = spec.getName();
                                Query query4 = new Query(Criteria.where("spec_item_id").is(spec_item_id)).
                                        addCriteria(Criteria.where("is_active").is("Y"));
                                SpecItem specItem = mongoTemplate.findOne(query4, SpecItem.class);
                                String specItemName = specItem.getName();
                                stringBuilder.append(specName);
                                stringBuilder.append(":");
                                stringBuilder.append(specItemName);
                                stringBuilder.append(",");
                            }
                            String substring="";
                            if(stringBuilder.length()>0){
                                substring = stringBuilder.substring(0, stringBuilder.length() - 1);
                            }
                            s.setDescription(substring);
                        }
                    }
                    List<GroupActivityGoodsSku> good_skus = mongoTemplate.find(new Query(Criteria.
                            where("rel_group_activity_goods_id").is(rel_group_activity_goods_id)), GroupActivityGoodsSku.class);
                    if (!ObjectUtils.isEmpty(good_skus)) {
                        for (Sku s : skuList) {
                            for (GroupActivityGoodsSku sku : good_skus) {
                                if (s.get_id().toString().equals(sku.getSku_id())) {
                                    s.setOriginal_price(sku.getGroup_price());
                                    s.setCost_price(sku.getGroup_leader_price());
                                }
                            }
                        }
                    }
                }
                // Every product gets an entry, even one with no active skus, in which case its
                // list is empty.
                jsonObject = new JSONObject();
                jsonObject.put("list",skuList);
                jsonObject.put("product_id",product_id);
                jsonArray.add(jsonObject);
            }
        }
        JSONObject jsonObject2 = new JSONObject();
        jsonObject2.put("resp",jsonArray);
        log.info("商品规格及价格查询jsonArray个数:"+jsonArray.size());
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(jsonObject2);
        return dataResponse;
    }

    @Override
    public DataResponse endActivity(DataRequest dataRequest) {
        // The two notification switches are read once, before any updates. The member threads
        // capture these values.
        String faliEnable = mongodbUtils.queryActivityMessEnable("拼团失败通知");
        String succEnable = mongodbUtils.queryActivityMessEnable("拼团成功通知");
        log.info("结束活动查询拼团消息是否启用fali:{},succ:{}",faliEnable,succEnable);
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String corp_code = data.getString("corp_code");
        String user_id = data.getString("user_id");
        log.info("结束活动入参:{}",data);
        String group_activity_id = data.getString("group_activity_id");
        String current = TimeUtils.getCurrentTimeInString();
        //将活动、活动商品、活动sku的结束时间改为当前时间
        Query queryActivity = new Query(Criteria.where("group_activity_id").is(group_activity_id));
        // The same Update is applied to the activity, the goods and the skus, so all three get the
        // same end time and modifier.
        Update updateEndTime = new Update().set("end_time", current).set("modifier_id", user_id).set("modified_date", current);
        WriteResult activityResult = mongoTemplate.updateMulti(queryActivity,updateEndTime,GroupActivity.class);
        if (activityResult.getN()>0){
            Query queryActivityGoods = new Query(Criteria.where("rel_group_activity_id").is(group_activity_id));
            WriteResult goodsResult = mongoTemplate.updateMulti(queryActivityGoods,updateEndTime,GroupActivityGoods.class);
            if (goodsResult.getN()>0){
                Query querySku = new Query(Criteria.where("rel_activity_id").is(group_activity_id));
                WriteResult skuResult = mongoTemplate.updateMulti(querySku,updateEndTime,GroupActivityGoodsSku.class);
                if (skuResult.getN()>0){
                    // Only active groups of this activity are checked, and only those still
                    // "in_group" are settled.
                    Query queryBody = new Query(Criteria.where("is_active").is("Y").and("rel_activity_id").is(group_activity_id));
                    List<GroupActivityBody> bodies = mongoTemplate.find(queryBody, GroupActivityBody.class);
                    if (!ObjectUtils.isEmpty(bodies)){
                        for (GroupActivityBody body : bodies){
                            if ("in_group".equals(body.getGroup_status())){
                                Query queryOneBody = new Query(Criteria.where("group_activity_body_id").is(body.getGroup_activity_body_id()));
                                Update updateStatus =  new Update().set("group_status", "fail_group").set("modified_date", current).set("reason_group_status","activity_over_hand");
                                // The goods document supplies least_group_num, the member count
                                // needed for the group to succeed.
                                Query queryGoodLeast = new Query(Criteria.where("product_id").is(body.getProduct_id()).and("is_active").is("Y")
                                        .and("rel_group_activity_id").is(group_activity_id));
                                GroupActivityGoods one = mongoTemplate.findOne(queryGoodLeast, GroupActivityGoods.class);

                                // The count includes all members of the group, whatever their own
                                // status.
                                Query queryOneMem = new Query(Criteria.where("rel_body_id").is(body.getGroup_activity_body_id()));
                                long memCount = 0L;
                                memCount = mongoTemplate.count(queryOneMem,GroupActivityMember.class);
                                // A one-element array lets the anonymous Runnable read a result
                                // assigned after the variable is declared, which a plain local
                                // would not allow. 1 means failure and 2 means success.
                                int[] flag = {1};//1-团失败  2-团成功
                                // The group succeeds when its member count reaches the minimum.
                                // With a minimum of 3 and 3 members it succeeds, and with 2
                                // members it fails. A missing goods document always leads to
                                // failure.
                                if (one!=null&&one.getLeast_group_num()<=memCount){
                                    updateStatus.set("group_status","success_group");
                                    flag[0] = 2;
                                }
                                // The group is updated to the outcome, with reason
                                // "activity_over_hand" and the current modified_date. Its members
                                // are handled only if this update matched.
                                WriteResult bodyResult = mongoTemplate.updateMulti(queryOneBody,updateStatus, GroupActivityBody.class);
                                if (bodyResult.getN()>0){
                                    List<GroupActivityMember> members = mongoTemplate.find(queryOneMem, GroupActivityMember.class);
                                    if (!ObjectUtils.isEmpty(members)){
                                        for (GroupActivityMember mem : members){
                                            // Only members still "in_group" are changed, and they
                                            // get the same status, reason and date as their group.
                                            if ("in_group".equals(mem.getGroup_status())){
                                                Query queryOneMemb = new Query(Criteria.where("group_activity_member_id").is(mem.getGroup_activity_member_id()));
                                                WriteResult memResult = mongoTemplate.updateMulti(queryOneMemb,updateStatus, GroupActivityMember.class);
                                                if (memResult.getN()>0){
                                                    // Members without an order id are updated but get no
                                                    // background work.
                                                    if (StringUtils.isNotNull(mem.getOrder_id())){
                                                        Runnable member = new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Notification data is assembled only when at least
                                                                // one switch is "yes". The order update further down
                                                                // runs either way.
                                                                if ("yes".equals(faliEnable)||"yes".equals(succEnable)){
                                                                    log.info("---------拼团成功或者失败发模板消息--手动结束-------");
                                                                    DataRequest dataRequestFailSuc = new DataRequest();
                                                                    JSONObject jsonData = new JSONObject();
                                                                    jsonData.put("corp_code",corp_code);
                                                                    jsonData.put("vip_id",mem.getVip_id_member());
                                                                    jsonData.put("store_id",body.getGroup_store_id());
                                                                    jsonData.put("group_activity_body_id",body.getGroup_activity_body_id());
                                                                    Query queryPro = new Query(Criteria.where("product_id").is(mem.getProduct_id()));
                                                                    queryPro.fields().include("_id").include("product_id").include("product_name");
                                                                    Product one1 = mongoTemplate.findOne(queryPro, Product.class);
                                                                    String proName = one1.getProduct_name();
                                                                    Double group_price = mem.getGroup_price();
                                                                    String orderId = mem.getOrder_id();
                                                                    jsonData.put("product_name",proName);
                                                                    jsonData.put("group_price",group_price);
                                                                    jsonData.put("order_id",orderId);
                                                                    if (flag[0] ==1){
                                                                        if ("yes".equals(faliEnable)){
                                                                            Query queryOrder = new Query(Criteria.where("order_id").is(orderId).and("is_active").is("Y"));
                                                                            queryOrder.fields().include("order_id").include("order_amount_pay").include("order_freight");
                                                                            Order order = mongoTemplate.findOne(queryOrder, Order.class);
                                                                            if (order != null){
                                                                                // Refund amount is freight plus amount paid. An
                                                                                // order with 8 freight and 92 paid gives 100. It is
                                                                                // added only when the active order is found.
                                                                                double refund_pay = order.getOrder_freight() + order.getOrder_amount_pay();
                                                                                jsonData.put("refund_pay",refund_pay);
                                                                            }
                                                                            dataRequestFailSuc.setData(jsonData);
                                                                            log.info("拼团失败发模板消息,memId:{},入参:data{}-------",mem.getGroup_activity_member_id(),jsonData);
                                                                        }
                                                                    }else {
                                                                        if ("yes".equals(succEnable)){
                                                                            String group_date = body.getModified_date();
                                                                            // group_size is the number of all members of the
                                                                            // group, as loaded before the member updates.
                                                                            int group_size = members.size();
                                                                            jsonData.put("group_date",group_date);
                                                                            jsonData.put("group_size",group_size);
                                                                            dataRequestFailSuc.setData(jsonData);
                                                                            log.info("拼团成功发模板消息,memId:{},入参:data{}-------",mem.getGroup_activity_member_id(),jsonData);
                                                                        }
                                                                    }
                                                                    log.info("结束活动修改订单的拼团状态------------orderid:"+mem.getOrder_id());
                                                                }
                                                                // The order is found by its _id, so order_id must be
                                                                // a 24-character hex ObjectId string. Its group
                                                                // status is set to match the group's outcome.
                                                                Query queryOrder = new Query(Criteria.where("_id").is(new ObjectId(mem.getOrder_id())));
                                                                Update updateOrder = new Update().set("group_activity_order_status", "fail_group").set("modified_date", current);
                                                                if (flag[0]==2){
                                                                    updateOrder.set("group_activity_order_status","success_group");
                                                                }
                                                                mongoTemplate.updateMulti(queryOrder,updateOrder, Order.class);
                                                                if (flag[0]==1){
                                                                }
                                                            }
                                                        };
                                                        // One unpooled thread per member with an order. The
                                                        // response does not wait for these threads, so order
                                                        // updates may finish after it is returned.
                                                        Thread thread = new Thread(member);
                                                        thread.start();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("活动结束成功");
        return dataResponse;
    }

    @Override
    public DataResponse deleActivity(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String corp_code = data.getString("corp_code");
        String user_id = data.getString("user_id");
        log.info("删除活动入参:{}",data);
        String group_activity_id = data.getString("group_activity_id");
        Query queryActivity = new Query(Criteria.where("group_activity_id").is(group_activity_id));
        WriteResult activityResult = mongoTemplate.remove(queryActivity,GroupActivity.class);
        if (activityResult.getN()>0){
            Query queryActivityGoods = new Query(Criteria.where("rel_group_activity_id").is(group_activity_id));
            WriteResult goodResult = mongoTemplate.remove(queryActivityGoods, GroupActivityGoods.class);
            if (goodResult.getN()>0){
                Query querySku = new Query(Criteria.where("rel_activity_id").is(group_activity_id));
                mongoTemplate.remove(querySku, GroupActivityGoodsSku.class);
            }
        }
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("删除活动成功");
        return dataResponse;
    }

    @Override
    public DataResponse queryActivityBaseInfo(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String corp_code = data.getString("corp_code");
        String user_id = data.getString("user_id");
        log.info("查询活动基本信息入参data:{}",data);
        String group_activity_id = data.getString("group_activity_id");
        GroupActivity oneActivity = mongoTemplate.findOne(new Query(Criteria.where("group_activity_id").is(group_activity_id)), GroupActivity.class);
        if (oneActivity!=null){
            String head_img = oneActivity.getImage();
            if (StringUtils.isNotNull(head_img)){
                String authUrl = aliCDNUrlAuth.getAuthUrl(head_img);
                oneActivity.setImage(authUrl);
            }
            JSONArray store_ids = oneActivity.getStore_ids();
            // Stores are matched on their store_id field against the activity's store_ids. Only
            // _id, store_id and store_name are loaded.
            if (store_ids!=null&&store_ids.size()>0){
                Query queryStores = new Query(Criteria.where("is_active").is("Y").and("corp_code").is(corp_code).and("store_id").in(store_ids));
                queryStores.fields().include("_id").include("store_id").include("store_name");
                List<Store> stores = mongoTemplate.find(queryStores,Store.class);
                oneActivity.setStores_show(stores);
            }
        }
        log.info("查询活动基本信息返参oneActivity:{}",oneActivity);
        JSONObject jsonObject = new JSONObject();
        // When no activity matches, "oneActivity" is put into the response as null, and the
        // response still reports success.
        jsonObject.put("oneActivity",oneActivity);
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
        return dataResponse;
    }

    @Override
    public DataResponse testWeiXinMessage(DataRequest dataRequest) {
        log.info("---------拼团测试----------开发环境-------");
        DataRequest dataRequestFailSuc = new DataRequest();
        JSONObject jsonData = new JSONObject();
        jsonData.put("corp_code","C10022");
        jsonData.put("vip_id","5f602c74ae1c0a00015d2cf0");
        jsonData.put("product_name","商品名字123");
        jsonData.put("group_price",10);
        jsonData.put("order_id","5f22c2597e1cc20001cb832e");
        jsonData.put("refund_pay",22);
        dataRequestFailSuc.setData(jsonData);
        log.info("---------拼团测试----------开发环境-------,memId:{},入参:data{}-------","memId",jsonData);
        return wechatAgent.callRest(dataRequestFailSuc,"/group/activity/failSendMess");
    }
}
