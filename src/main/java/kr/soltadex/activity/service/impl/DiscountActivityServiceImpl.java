/*
 * Manages limited-time discount activities stored in def_discount_activity, with one
 * rel_discount_activity document per activity and SKU holding its seckill price, reduction and
 * sale value. Add and modify check the time window, run the inherited product check, write the
 * activity and its SKU rows, and then register Quartz jobs named "START"+id and "END"+id in a
 * group equal to the activity id. updateActivityStatus is the job callback that turns those job
 * keys back into status changes. Ending an activity, by request or by its END job, drops the
 * static cache entries keyed by that activity and its SKUs.
 */
package kr.soltadex.activity.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kr.soltadex.activity.service.DiscountActivityService;
import kr.soltadex.activity.utils.ScheduleUtils;
import kr.soltadex.business.entity.activity.DiscountActivity;
import kr.soltadex.business.entity.activity.RelDiscountActivity;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.common.exception.ServiceException;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.bson.types.ObjectId;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class DiscountActivityServiceImpl extends ActivityServiceImpl implements DiscountActivityService {

    /**
     * 以活动id+sku_id为键的缓存
     */
    private static ConcurrentHashMap paramMap = new ConcurrentHashMap(16);
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private AliCDNUrlAuth aliCDNUrlAuth;
    /**
     * The same scheduler both receives new jobs and has old ones deleted, so add, modify, delete
     * and the status callback must all use the same job name and group scheme.
     */
    @Autowired
    @Qualifier("Scheduler")
    private Scheduler scheduler;

    /**
     * Validates the window, checks the products, saves the activity and then its SKU rows, and
     * registers the jobs last, so a failure in any earlier step leaves no job behind.
     */
    @Override
    public DataResponse addDisActivity(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String status = ActivityStatus.UNEXECUTED;
        // Times are compared as strings, which orders them correctly only because this zero-padded
        // pattern runs from most to least significant field: "... 09:05:00" sorts before "...
        // 10:00:00" at the first differing character. The request times must therefore use the
        // same format.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String currentDate = simpleDateFormat.format(date);
        String beginTime = requestData.getString("begin_time");
        String endTime = requestData.getString("end_time");
        if (beginTime.compareTo(endTime) >= 0)
            throw new ServiceException("开始时间不能大于等于结束时间！");
        if (endTime.compareTo(currentDate) <= 0)
            throw new ServiceException("结束时间不能小于等于当前时间！");
        // A begin time at or before now starts the activity at once: the scheduler gets the
        // current time and the status becomes EXECUTING. The stored begin_time still comes from
        // requestData, so it keeps the requested value.
        if (beginTime.compareTo(currentDate) <= 0) {
            beginTime = currentDate;//立即执行
            status = ActivityStatus.EXECUTING;
        }
        JSONArray productArray = new JSONArray();
        StringBuilder stringBuilder = new StringBuilder();
        JSONArray productInfo = requestData.getJSONArray("productInfo");
        // Collects the product ids twice, as a JSON array stored on the activity and as a
        // comma-joined string for the product check.
        for (int i = 0; i < productInfo.size(); i++) {
            JSONObject productObj = productInfo.getJSONObject(i);
            String pid = productObj.getString("product_id");
            stringBuilder.append(pid).append(",");
            productArray.add(pid);
        }
        // Drops the trailing comma, so "p1,p2," becomes "p1,p2". An empty productInfo makes this
        // substring(0, -1) and throws before anything is written.
        String productIds = stringBuilder.substring(0, stringBuilder.length() - 1);
        /**
         * 查询当前要参加活动的商品是否参加其他活动
         */
        JSONObject operationObj = new JSONObject();
        operationObj.put("activity_type", "DIS");
        operationObj.put("product_id", productIds);
        // The check runs before any write, so if it throws, neither the activity nor its SKU rows
        // are saved.
        operationalActivitiesByAdd(mongoTemplate, operationObj);
        // The id is "DIS" plus the current milliseconds (1234 gives "DIS1234"), and it also serves
        // as the Quartz job group.
        String activityId = "DIS" + System.currentTimeMillis();
        DiscountActivity discountActivity = DiscountActivity.builder()._id(activityId)
                .name(requestData.getString("name")).status(status).begin_time(requestData.getString("begin_time"))
                .end_time(requestData.getString("end_time")).lable(requestData.getString("lable"))
                .limitBuy(requestData.getJSONObject("limit_buy"))
                .cancleOrderTime(requestData.getInteger("cancle_order_time")).remark(requestData.getString("remark"))
                .product_id(productArray).user_id(requestData.getString("user_id"))
                .corp_code(requestData.getString("corp_code"))
                .is_active(StringUtils.isNull(requestData.getString("is_active")) ? "Y" : requestData.getString("is_active"))
                .creater_id(requestData.getString("user_id")).created_date(currentDate)
                .modifier_id(requestData.getString("user_id")).modified_date(currentDate)
                .store_name("小程序").store_ids(requestData.getJSONArray("store_ids")).store_flag(requestData.getString("store_flag"))
                .count_down(requestData.getString("count_down")).count_down_hour(requestData.getInteger("count_down_hour"))
                .build();
        // save inserts or replaces by _id. The SKU rows below are written as separate documents
        // after this one.
        mongoTemplate.save(discountActivity);
        /*
         * 保存activity与产品skuid对应的对应
         */
        for (int i = 0; i < productInfo.size(); i++) {
            JSONObject productObj = productInfo.getJSONObject(i);
            String pid = productObj.getString("product_id");
            JSONArray skuArray = productObj.getJSONArray("skuArray");
            for (int j = 0; j < skuArray.size(); j++) {
                JSONObject skuObj = skuArray.getJSONObject(j);
                RelDiscountActivity relDiscountActivity = RelDiscountActivity.builder().activity_id(activityId)
                        .product_id(pid).sku_id(skuObj.getString("sku_id"))
                        .seckill_price(skuObj.getDouble("seckill_price")).reduce_money(skuObj.getDouble("reduce_money"))
                        .sale(skuObj.getString("sale")).modified_date(currentDate).build();
                mongoTemplate.save(relDiscountActivity);
            }
        }
        // Receives the possibly adjusted beginTime and status, not the raw request values.
        this.createActivityScheduJob(scheduler, status, activityId, simpleDateFormat, beginTime, endTime);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("新增限时折扣成功!");

    }

    /**
     * The stored status, not the request, decides which times are honoured. The SKU rows and both
     * jobs are then rebuilt from scratch.
     */
    @Override
    public DataResponse modifyDisActivity(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String activityId = requestData.getString("id");
        DBObject dbObject = mongoTemplate.getCollection("def_discount_activity")
                .findOne(new BasicDBObject("_id", activityId));
        if (dbObject == null)
            throw new ServiceException("该活动不存在！");
        String status = dbObject.get("status").toString();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDate = simpleDateFormat.format(new Date());
        String beginTime = requestData.getString("begin_time");
        String endTime = requestData.getString("end_time");
        // This end-time check applies to every status, including PAUSE, even though the request
        // times are then replaced by the stored ones.
        if (endTime.compareTo(currentDate) <= 0)
            throw new ServiceException("结束时间不能小于等于当前时间！");
        // Runs against the stored status before any write, so a rejected status leaves the
        // activity, its rows and its jobs untouched.
        judgeActivityStatus(status);
        /*
          修改活动时间为立即执行
         */
        if (status.equals(ActivityStatus.UNEXECUTED)) {
            if (beginTime.compareTo(endTime) >= 0)
                throw new ServiceException("开始时间不能大于等于结束时间！");
            if (beginTime.compareTo(currentDate) <= 0) {
                beginTime = currentDate;//立即执行
                status = ActivityStatus.EXECUTING;
            }
        } else if (status.equals(ActivityStatus.PAUSE)) {
            beginTime = dbObject.get("begin_time").toString();
            endTime = dbObject.get("end_time").toString();
            requestData.put("begin_time", beginTime);
            requestData.put("end_time", endTime);
        }
        JSONArray productArray = new JSONArray();
        StringBuilder stringBuilder = new StringBuilder();
        JSONArray productInfo = requestData.getJSONArray("productInfo");
        for (int i = 0; i < productInfo.size(); i++) {
            JSONObject productObj = productInfo.getJSONObject(i);
            String pid = productObj.getString("product_id");
            stringBuilder.append(pid).append(",");
            productArray.add(pid);
        }
        String productIds = stringBuilder.substring(0, stringBuilder.length() - 1);
        /**
         * 查询当前要参加活动的商品是否参加其他活动
         */
        JSONObject operationObj = new JSONObject();
        operationObj.put("activity_type", "DIS");
        operationObj.put("activity_id", activityId);
        operationObj.put("product_id", productIds);
        operationalActivitiesByModify(mongoTemplate, operationObj);
        // The builder sets no _id, creater_id, created_date or store_name, so those stored fields
        // are not part of the update.
        DiscountActivity discountActivity = DiscountActivity.builder().name(requestData.getString("name"))
                .status(status).begin_time(requestData.getString("begin_time")).end_time(requestData.getString("end_time"))
                .lable(requestData.getString("lable")).limitBuy(requestData.getJSONObject("limit_buy"))
                .cancleOrderTime(requestData.getInteger("cancle_order_time")).remark(requestData.getString("remark"))
                .product_id(productArray).user_id(requestData.getString("user_id"))
                .corp_code(requestData.getString("corp_code"))
                .is_active(StringUtils.isNull(requestData.getString("is_active")) ? "Y" : requestData.getString("is_active"))
                .modifier_id(requestData.getString("user_id")).modified_date(currentDate)
                .store_ids(requestData.getJSONArray("store_ids")).store_flag(requestData.getString("store_flag"))
                .count_down(requestData.getString("count_down")).count_down_hour(requestData.getInteger("count_down_hour"))
                .build();
        DBCollection activityDbCollection = mongoTemplate.getCollection("def_discount_activity");
        // fastjson leaves out null fields by default, so $set only touches the fields actually
        // built, and unset ones keep their stored values.
        DBObject activityUpdateObj = (DBObject) JSON.parse(JSONObject.toJSONString(discountActivity));
        BasicDBObject activityDbObject = new BasicDBObject();
        activityDbObject.put("$set", activityUpdateObj);
        // upsert=false and multi=false update at most the one document whose existence was checked
        // above.
        activityDbCollection.update(new BasicDBObject("_id", activityId), activityDbObject, false, false);
        /*
         * 修改对应的关系活动和skuid
         */
        mongoTemplate.getCollection("rel_discount_activity").remove(new BasicDBObject("activity_id", activityId));
        for (int i = 0; i < productInfo.size(); i++) {
            JSONObject productObj = productInfo.getJSONObject(i);
            String pid = productObj.getString("product_id");
            JSONArray skuArray = productObj.getJSONArray("skuArray");
            for (int j = 0; j < skuArray.size(); j++) {
                JSONObject skuObj = skuArray.getJSONObject(j);
                RelDiscountActivity relDiscountActivity = RelDiscountActivity.builder().activity_id(activityId)
                        .product_id(pid).sku_id(skuObj.getString("sku_id"))
                        .seckill_price(skuObj.getDouble("seckill_price")).reduce_money(skuObj.getDouble("reduce_money"))
                        .sale(skuObj.getString("sale")).modified_date(currentDate).build();
                mongoTemplate.save(relDiscountActivity);
            }
        }
        // Both existing jobs are removed by the same name and group scheme before new ones are
        // created for the window computed above.
        ScheduleUtils.deleteScheduleJob(scheduler, "START" + activityId, activityId);
        ScheduleUtils.deleteScheduleJob(scheduler, "END" + activityId, activityId);
        this.createActivityScheduJob(scheduler, status, activityId, simpleDateFormat, beginTime, endTime);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("修改限时折扣活动成功!");
    }


    /**
     * Deletion is soft. Only ended or not-yet-started activities qualify, and anything else throws
     * from inside the lambda, which propagates out past orElseThrow.
     */
    @Override
    public DataResponse deleteDisActivity(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String activityId = requestData.getString("id");
        if (StringUtils.isNull(activityId))
            throw new ServiceException("活动id不能为空!");
        DBCollection dbCollection = mongoTemplate.getCollection("def_discount_activity");
        DBObject dbObject = dbCollection.findOne(new BasicDBObject("_id", activityId));
        return Optional.ofNullable(dbObject).map(obj -> {
            String status = obj.get("status").toString();
            if (ActivityStatus.END.equals(status) || ActivityStatus.UNEXECUTED.equals(status)) {
                BasicDBObject updateActivity = new BasicDBObject();
                // Sets is_active to "N" instead of removing anything, so the activity document and
                // its rel rows remain stored.
                updateActivity.put("$set", new BasicDBObject("is_active", "N"));
                dbCollection.update(new BasicDBObject("_id", activityId), updateActivity, false, false);
                // Removing both jobs ensures that no later START or END callback changes the
                // status of the deleted activity.
                ScheduleUtils.deleteScheduleJob(scheduler, "START" + activityId, activityId);
                ScheduleUtils.deleteScheduleJob(scheduler, "END" + activityId, activityId);
                return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("删除秒杀活动成功!");
            } else {
                throw new ServiceException("执行中或暂停的活动不允许删除!");
            }
        }).orElseThrow(() -> new ServiceException("该活动不存在!"));
    }


    @Override
    public DataResponse listDisActivity(DataRequest dataRequest) {
        // Delegates to the inherited listing, passing the activity collection and def_user.
        return baseListActivitys(dataRequest, mongoTemplate, "def_discount_activity", "def_user");
    }


    /**
     * Returns the activity with _id renamed to id, creator and modifier names resolved, and
     * per-product SKU rows enriched by handleProductInfo.
     */
    @Override
    public DataResponse getActivity(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String activityId = requestData.getString("id");
        if (StringUtils.isNull(activityId))
            throw new ServiceException("活动id不能为空!");
        DBObject dbObject = mongoTemplate.getCollection("def_discount_activity")
                .findOne(new BasicDBObject("_id", activityId));
        return Optional.ofNullable(dbObject).map(obj -> {
            String id = obj.get("_id").toString();
            obj.put("id", id);
            obj.removeField("_id");
            Map map = obj.toMap();
            //处理创建人信息
            if (StringUtils.isNotNull(map.get("creater_id"))) {
                DBObject createUserInfo = mongoTemplate.getCollection("def_user")
                        .findOne(new BasicDBObject("_id", new ObjectId(map.get("creater_id").toString())));
                if (createUserInfo != null) {
                    map.put("creater_name", createUserInfo.get("user_name"));
                }
            }
            //处理修改人信息
            if (StringUtils.isNotNull(map.get("modifier_id"))) {
                DBObject modifyUserInfo = mongoTemplate.getCollection("def_user")
                        .findOne(new BasicDBObject("_id", new ObjectId(map.get("modifier_id").toString())));
                if (modifyUserInfo != null) {
                    map.put("modifier_name", modifyUserInfo.get("user_name"));
                }
            }
            //处理商品和对应的sku信息
            JSONArray productInfo = new JSONArray();
            // Round-trips the stored id list through fastjson to get a JSONArray, keeping the
            // stored product order.
            JSONArray productIds = JSONArray.parseArray(JSONObject.toJSONString(map.get("product_id")));
            for (int i = 0; i < productIds.size(); i++) {
                String pid = productIds.get(i).toString();
                JSONObject pObj = new JSONObject();
                // Each product gets its own query, scoped by both activity id and product id, so
                // rows of other activities are not mixed in.
                DBCursor skuInfoArray = mongoTemplate.getCollection("rel_discount_activity")
                        .find(new BasicDBObject("activity_id", id).append("product_id", pid));
                List<Map> skuList = handleDbCursor(skuInfoArray);
                pObj.put("product_id", pid);
                pObj.put("skuArray", skuList);
                //处理商品信息
                pObj = handleProductInfo(pObj);
                productInfo.add(pObj);
            }
            map.put("productInfo", productInfo);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("activityInfo", map);
            return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("查询成功!").setData(jsonObject);

        }).orElseThrow(() -> new ServiceException("该活动不存在！"));

    }


    /**
     * Attaches the product document, its signed first image URL and its full SKU list, then
     * enriches each activity SKU row with its def_sku document, resolved spec names and remaining
     * stock. This costs one product query, one SKU-list call, and per SKU one lookup, two per spec
     * entry and one stock call.
     */
    private JSONObject handleProductInfo(JSONObject productInfo) {
        String productId = productInfo.getString("product_id");
        DBObject productObj = mongoTemplate.getCollection("def_product")
                .findOne(new BasicDBObject("product_id", productId));
        // If the product is missing, the productInfo and skuInfo keys are left out, but the SKU
        // loop below still runs.
        if (productObj != null) {
            productObj.put("id", productObj.get("_id").toString());
            productObj.removeField("_id");
            if (StringUtils.isNotNull(productObj.get("first_image_url"))) {
                productObj.put("first_image_url", aliCDNUrlAuth.getAuthURLA(productObj.get("first_image_url").toString()));
            }
            productInfo.put("productInfo", productObj);
            JSONArray skuArray = getSkuListByProductId(mongoTemplate, productId);
            productInfo.put("skuInfo", skuArray);
        }
        JSONArray skuJsonArray = new JSONArray();
        JSONArray skuArray = productInfo.getJSONArray("skuArray");
        // A row whose sku_id has no def_sku document is still added, just without skuInfo or
        // lastStock.
        for (int i = 0; i < skuArray.size(); i++) {
            JSONObject skuObj = skuArray.getJSONObject(i);
            DBObject skuDbObj = mongoTemplate.getCollection("def_sku")
                    .findOne(new BasicDBObject("_id", new ObjectId(skuObj.getString("sku_id"))));
            if (skuDbObj != null) {
                String skuId = skuDbObj.get("_id").toString();
                skuDbObj.put("id", skuId);
                skuDbObj.removeField("_id");

                // Converts spec_array to a mutable JSONArray, adds the names to its elements in
                // place and writes it back afterwards.
                JSONArray specArray = JSONArray.parseArray(JSONObject.toJSONString(skuDbObj.get("spec_array")));

                for (int l = 0; l < specArray.size(); l++) {

                    JSONObject specOne = specArray.getJSONObject(l);

                    String spec_id = specOne.getString("spec_id");
                    // The spec and the spec item are looked up separately, and a missing one
                    // leaves only its own name key out.
                    Spec spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_id").is(spec_id)), Spec.class);
                    if (null != spec) {
                        specOne.put("spec_name", spec.getName());
                    }
                    String spec_item_id = specOne.getString("spec_item_id");
                    SpecItem specItem = mongoTemplate.findOne(Query.query(Criteria.where("spec_item_id").is(spec_item_id)), SpecItem.class);
                    if (null != specItem) {
                        specOne.put("spec_item_name", specItem.getName());
                    }
                }
                skuDbObj.put("spec_array", specArray);

                skuObj.put("skuInfo", skuDbObj);
                // getSkuLastStock yields a string that is parsed to an int, so a non-numeric value
                // throws NumberFormatException.
                skuObj.put("lastStock", Integer.parseInt(getSkuLastStock(mongoTemplate, skuId, productId)));
            }
            skuJsonArray.add(skuObj);
        }
        // Replaces the raw row list with the enriched one.
        productInfo.put("skuArray", skuJsonArray);
        return productInfo;

    }


    @Override
    public DataResponse pauseActivity(DataRequest dataRequest) {
        return basePauseActivity(dataRequest, mongoTemplate, "def_discount_activity");
    }

    @Override
    public DataResponse recoveryActivity(DataRequest dataRequest) {
        return baseRecoveryActivity(dataRequest, mongoTemplate, "def_discount_activity");
    }

    /**
     * The inherited end logic runs first, and then the cache entries are cleared using the same id
     * read from the request.
     */
    @Override
    public DataResponse endActivity(DataRequest dataRequest) {
        baseEndActivity(dataRequest, scheduler, mongoTemplate, "def_discount_activity");
        //清除当前活动对应sku的缓存
        unLockParamWithEndActivity(dataRequest.getData().getString("id"));
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("执行成功!");
    }

    /**
     * The Quartz job group carries the activity id and the job name prefix selects the action,
     * matching the names used when jobs are deleted above.
     */
    @Override
    public void updateActivityStatus(JobKey jobKey) {
        String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String activityId = jobKey.getGroup();
        DBCollection collection = mongoTemplate.getCollection("def_discount_activity");
        DBObject dbObject = collection.findOne(new BasicDBObject("_id", activityId));
        // A job whose activity no longer exists is silently ignored.
        if (dbObject == null) return;
        if (jobKey.getName().startsWith("START")) {//开始任务: only an activity not yet started
            // An activity that is paused, ended or already set to EXECUTING at creation keeps its
            // status.
            if (ActivityStatus.UNEXECUTED.equals(dbObject.get("status"))) {
                collection.update(new BasicDBObject("_id", activityId), new BasicDBObject("$set", new BasicDBObject("status", ActivityStatus.EXECUTING).append("modified_date", currentDate)), false, false);
            }
        } else if (jobKey.getName().startsWith("END")) {//结束任务
            // The end job applies unconditionally, so a paused activity is also set to END.
            collection.update(new BasicDBObject("_id", activityId), new BasicDBObject("$set", new BasicDBObject("status", ActivityStatus.END).append("modified_date", currentDate)), false, false);
            unLockParamWithEndActivity(activityId);
        }
    }

    /**
     * 清除缓存
     *
     * @param activityId
     */
    private void unLockParamWithEndActivity(String activityId) {
        // Keys are activity id and sku_id joined with no separator, so "DIS1234" and sku "abc"
        // give "DIS1234abc". An activity without rows removes nothing.
        DBCursor dbCursor = mongoTemplate.getCollection("rel_discount_activity")
                .find(new BasicDBObject("activity_id", activityId));
        while (dbCursor.hasNext()) {
            DBObject dbObject = dbCursor.next();
            paramMap.remove(activityId + dbObject.get("sku_id"));
        }
    }


}
