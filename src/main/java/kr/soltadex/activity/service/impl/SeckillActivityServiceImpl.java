/*
 * Runs the lifecycle of flash-sale ("seckill") activities stored in MongoDB. Each activity is one
 * document in def_seckill_activity, with one rel_seckill_activity row per SKU holding its original
 * stock, remaining (surplus) stock and seckill price. Adding or modifying an activity saves these
 * documents and sets up Quartz START/END jobs keyed by the activity id, and updateActivityStatus
 * applies such a job's effect to the activity's status. At order time, checkVipByLimitBuy checks
 * quantities, per-member limits and stock and then reduces stock. checkVipByLimitBuyCallBack then
 * records member purchases and schedules a per-order job, and handleSeckillStockByOrder voids a
 * still-unpaid order and puts its stock back. Stock updates for one activity/SKU pair are
 * serialized inside this JVM by lock objects kept in the static paramMap.
 */
package kr.soltadex.activity.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kr.soltadex.activity.entity.ScheduleJob;
import kr.soltadex.activity.service.SeckillActivityService;
import kr.soltadex.activity.utils.ListUtil;
import kr.soltadex.activity.utils.ScheduleUtils;
import kr.soltadex.activity.utils.StringTool;
import kr.soltadex.activity.utils.TimeUtils;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.Store;
import kr.soltadex.business.entity.activity.RelSeckillActivity;
import kr.soltadex.business.entity.activity.RelSeckillActivityVip;
import kr.soltadex.business.entity.activity.SeckillActivity;
import kr.soltadex.business.entity.product.ProductStock;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class SeckillActivityServiceImpl extends ActivityServiceImpl implements SeckillActivityService {
    private static final Logger log = LoggerFactory.getLogger(SeckillActivityServiceImpl.class);

    /**
     * Maps the key activityId + skuId to an empty byte array that serves only as a monitor in
     * handleSeckillStock. The map is static, so every instance shares the same locks. lockUpParam
     * creates entries and unLockParamWithEndActivity removes them.
     */
    private static ConcurrentHashMap paramMap = new ConcurrentHashMap(16);

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private AliCDNUrlAuth aliCDNUrlAuth;

    /**
     * Quartz scheduler bean selected by the qualifier "Scheduler". It holds both the activity
     * START/END jobs and the per-order jobs built in createScheduleJobByOrder.
     */
    @Autowired
    @Qualifier("Scheduler")
    private Scheduler scheduler;

    /**
     * Creates an activity and its per-SKU stock rows, then schedules its jobs. Times are
     * "yyyy-MM-dd HH:mm:ss" strings compared with compareTo, which matches time order because
     * every field is fixed-width, zero-padded and ordered from most to least significant.
     */
    @Override
    public DataResponse addActivity(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String status = ActivityStatus.UNEXECUTED;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String currentDate = simpleDateFormat.format(date);
        String beginTime = requestData.getString("begin_time");
        String endTime = requestData.getString("end_time");
        // Equal begin and end strings are rejected too, so an activity always spans a positive
        // interval.
        if (beginTime.compareTo(endTime) >= 0) throw new ServiceException("开始时间不能大于等于结束时间！");
        if (endTime.compareTo(currentDate) <= 0) throw new ServiceException("结束时间不能小于等于当前时间！");
        // A begin time at or before now means the activity starts at once. The status becomes
        // EXECUTING, and the scheduling call further down receives the current time instead of the
        // requested begin.
        if (beginTime.compareTo(currentDate) <= 0) {
            beginTime = currentDate;
            status = ActivityStatus.EXECUTING;
        }
        JSONObject productInfo = requestData.getJSONObject("productInfo");

        // operationalActivitiesByAdd receives the type "SA" and the product id before anything is
        // written. Any exception it raises therefore stops the method with nothing saved.
        JSONObject operationObj = new JSONObject();
        operationObj.put("activity_type", "SA");
        operationObj.put("product_id", productInfo.getString("product_id"));
        operationalActivitiesByAdd(mongoTemplate, operationObj);


        // The "SA" prefix on the id is what checkVipByLimitBuy, checkVipByLimitBuyCallBack and
        // handleSeckillStock test with startsWith("SA") on join_activity_code to pick out seckill
        // items.
        String activityId = "SA" + System.currentTimeMillis();
        // is_active defaults to "Y" when the request leaves it out. The requesting user is both
        // creator and modifier, and begin_time/end_time are copied from the request values, while
        // the local beginTime only feeds the scheduling call.
        SeckillActivity seckillActivity = SeckillActivity.builder()
                ._id(activityId)
                .name(requestData.getString("name"))
                .status(status)
                .begin_time(requestData.getString("begin_time"))
                .end_time(requestData.getString("end_time"))
                .lable(requestData.getString("lable"))
                .limitBuy(requestData.getJSONObject("limit_buy"))
                .cancleOrderTime(requestData.getInteger("cancle_order_time"))
                .remark(requestData.getString("remark"))
                .product_id(productInfo.getString("product_id"))
                .user_id(requestData.getString("user_id"))
                .corp_code(requestData.getString("corp_code"))
                .is_active(StringUtils.isNull(requestData.getString("is_active")) ? "Y" : requestData.getString("is_active"))
                .creater_id(requestData.getString("user_id"))
                .created_date(currentDate)
                .modifier_id(requestData.getString("user_id"))
                .modified_date(currentDate)
                .store_name("小程序")
		        .store_ids(requestData.getJSONArray("store_ids"))
                .store_flag(requestData.getString("store_flag"))
                .build();
        // mongoTemplate.save inserts, or replaces any document with the same _id.
        mongoTemplate.save(seckillActivity);

        // One row per SKU in the request, with surplus_stock starting equal to original_stock.
        // These are the rows that later stock checks read and that $inc updates change.
        JSONArray skuArray = productInfo.getJSONArray("skuArray");
        for (int i = 0; i < skuArray.size(); i++) {
            JSONObject skuObj = skuArray.getJSONObject(i);
            RelSeckillActivity relSeckillActivity = RelSeckillActivity.builder()
                    .activity_id(activityId)
                    .product_id(productInfo.getString("product_id"))
                    .sku_id(skuObj.getString("sku_id"))
                    .original_stock(skuObj.getDouble("original_stock"))//设置库存
                    .surplus_stock(skuObj.getDouble("original_stock"))//设置剩余库存同原始库存一样
                    .seckill_price(skuObj.getDouble("seckill_price"))//设置秒杀价格
                    .modified_date(currentDate)//设置操作时间
                    .build();
            mongoTemplate.save(relSeckillActivity);
        }
        //生成定时任务
        createActivityScheduJob(scheduler, status, activityId, simpleDateFormat, beginTime, endTime);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("新增秒杀活动成功!");
    }

    /**
     * Rewrites an existing activity while keeping the quantity already sold per SKU, and replaces
     * its scheduled jobs. A missing activity is rejected before any write.
     */
    @Override
    public DataResponse modifyActivity(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String activityId = requestData.getString("id");

        DBObject dbObject = mongoTemplate.getCollection("def_seckill_activity").findOne(new BasicDBObject("_id", activityId));
        if (dbObject == null)
            throw new ServiceException("该活动不存在！");
        String status = dbObject.get("status").toString();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String currentDate = simpleDateFormat.format(date);
        String beginTime = requestData.getString("begin_time");
        String endTime = requestData.getString("end_time");
        // The end time must lie in the future whatever the current status, and this check runs
        // before judgeActivityStatus.
        if (endTime.compareTo(currentDate) <= 0) throw new ServiceException("结束时间不能小于等于当前时间！");

        judgeActivityStatus(status);//0:未开始和2:暂停状态可以更改
        // An activity that has not started gets the same begin/end rules as addActivity, including
        // an immediate switch to EXECUTING when the begin time has already passed.
        if (status.equals(ActivityStatus.UNEXECUTED)) {
            if (beginTime.compareTo(endTime) >= 0) throw new ServiceException("开始时间不能大于等于结束时间！");
            if (beginTime.compareTo(currentDate) <= 0) {
                beginTime = currentDate;
                status = ActivityStatus.EXECUTING;
            }
        } else if (status.equals(ActivityStatus.PAUSE)) {
            // For a paused activity the request's times are ignored. The stored times are written
            // back into requestData, because the builder below reads begin_time and end_time from
            // the request, so they reach the update unchanged.
            beginTime = dbObject.get("begin_time").toString();
            endTime = dbObject.get("end_time").toString();
            requestData.put("begin_time", beginTime);
            requestData.put("end_time", endTime);
        }

        JSONObject productInfo = requestData.getJSONObject("productInfo");

        JSONObject operationObj = new JSONObject();
        operationObj.put("activity_type", "SA");
        operationObj.put("activity_id", activityId);
        operationObj.put("product_id", productInfo.getString("product_id"));
        // Same parent hook as in addActivity, this time also given the activity id.
        operationalActivitiesByModify(mongoTemplate, operationObj);

        // No _id, creater_id, created_date or store_name is set here. The update below uses $set,
        // so those stored fields are left as they are.
        SeckillActivity seckillActivity = SeckillActivity.builder()
                .name(requestData.getString("name"))
                .status(status)
                .begin_time(requestData.getString("begin_time"))
                .end_time(requestData.getString("end_time"))
                .lable(requestData.getString("lable"))
                .limitBuy(requestData.getJSONObject("limit_buy"))
                .cancleOrderTime(requestData.getInteger("cancle_order_time"))
                .remark(requestData.getString("remark"))
                .product_id(productInfo.getString("product_id"))
                .user_id(requestData.getString("user_id"))
                .corp_code(requestData.getString("corp_code"))
                .is_active(StringUtils.isNull(requestData.getString("is_active")) ? "Y" : requestData.getString("is_active"))
                .modifier_id(requestData.getString("user_id"))
                .modified_date(currentDate)
                .store_ids(requestData.getJSONArray("store_ids"))
                .store_flag(requestData.getString("store_flag"))
                .build();
        DBCollection activityDbCollection = mongoTemplate.getCollection("def_seckill_activity");
        // The entity goes through fastjson into a DBObject for $set. fastjson's default
        // toJSONString leaves out null properties, so fields the request omitted are not
        // overwritten with null.
        DBObject activityUpdateObj = (DBObject) com.mongodb.util.JSON.parse(JSONObject.toJSONString(seckillActivity));
        BasicDBObject activityDbObject = new BasicDBObject();
        activityDbObject.put("$set", activityUpdateObj);
        // upsert=false and multi=false, so only the existing document with this _id is changed.
        activityDbCollection.update(new BasicDBObject("_id", activityId), activityDbObject, false, false);

        // Sold quantity per SKU is original minus surplus, read before the rows are deleted. For
        // example, old original 100 with surplus 70 gives 30 sold, so a new original of 50 yields
        // surplus 20. A SKU new to the activity counts 0 sold.
        Map<String, Double> soldStock = new HashMap<>();//已售出的库存
        for (DBObject oldSku : mongoTemplate.getCollection("rel_seckill_activity").find(new BasicDBObject("activity_id", activityId))) {
            soldStock.put(oldSku.get("sku_id").toString(), Double.parseDouble(oldSku.get("original_stock").toString()) - Double.parseDouble(oldSku.get("surplus_stock").toString()));
        }
        // All stock rows for the activity are replaced wholesale. This is why soldStock must be
        // filled first, and why a SKU dropped from the request loses its row and its sold count.
        mongoTemplate.getCollection("rel_seckill_activity").remove(new BasicDBObject("activity_id", activityId));
        JSONArray skuArray = productInfo.getJSONArray("skuArray");
        for (int i = 0; i < skuArray.size(); i++) {
            JSONObject skuObj = skuArray.getJSONObject(i);
            RelSeckillActivity relSeckillActivity = RelSeckillActivity.builder()
                    .activity_id(activityId)
                    .product_id(productInfo.getString("product_id"))
                    .sku_id(skuObj.getString("sku_id"))
                    .original_stock(skuObj.getDouble("original_stock"))//设置库存
                    .surplus_stock(skuObj.getDouble("original_stock") - soldStock.getOrDefault(skuObj.getString("sku_id"), 0d))//设置剩余库存为原始库存减去已售出的数量
                    .seckill_price(skuObj.getDouble("seckill_price"))//设置秒杀价格
                    .modified_date(currentDate)//设置操作时间
                    .build();
            mongoTemplate.save(relSeckillActivity);
        }
        // The old START/END jobs (name prefix plus id, group id) are removed before new ones are
        // created, so the new jobs do not meet existing keys.
        ScheduleUtils.deleteScheduleJob(scheduler, "START" + activityId, activityId);//删除原定时任务
        ScheduleUtils.deleteScheduleJob(scheduler, "END" + activityId, activityId);//删除原定时任务
        createActivityScheduJob(scheduler, status, activityId, simpleDateFormat, beginTime, endTime);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("修改秒杀活动成功!");
    }

    /**
     * Soft-deletes an activity by setting is_active to "N" and removes its START/END jobs. Only
     * ENDed or not-yet-started activities qualify.
     */
    @Override
    public DataResponse deleteActivity(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String activityId = requestData.getString("id");
        if (StringUtils.isNull(activityId)) throw new ServiceException("活动id不能为空!");
        DBCollection dbCollection = mongoTemplate.getCollection("def_seckill_activity");
        DBObject dbObject = dbCollection.findOne(new BasicDBObject("_id", activityId));
        // The ServiceException thrown inside map propagates out of the Optional chain. orElseThrow
        // only covers the case where no document was found.
        return Optional.ofNullable(dbObject).map(obj -> {
            String status = obj.get("status").toString();
            if (ActivityStatus.END.equals(status) || ActivityStatus.UNEXECUTED.equals(status)) {
                BasicDBObject updateActivity = new BasicDBObject();
                updateActivity.put("$set", new BasicDBObject("is_active", "N"));
                dbCollection.update(new BasicDBObject("_id", activityId), updateActivity, false, false);
                ScheduleUtils.deleteScheduleJob(scheduler, "START" + activityId, activityId);//删除原定时任务
                ScheduleUtils.deleteScheduleJob(scheduler, "END" + activityId, activityId);//删除原定时任务
                return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("删除秒杀活动成功!");
            } else {
                throw new ServiceException("执行中或暂停的活动不允许删除!");
            }
        }).orElseThrow(() -> new ServiceException("该活动不存在!"));
    }

    /**
     * Delegates to the shared list logic with this activity collection and the user collection.
     */
    @Override
    public DataResponse listActivity(DataRequest dataRequest) {
        return baseListActivitys(dataRequest, mongoTemplate, "def_seckill_activity", "def_user");
    }

    /**
     * Returns one activity with creator/modifier names, its stores and its enriched SKU rows, all
     * wrapped under activityInfo.
     */
    @Override
    public DataResponse getActivity(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String activityId = requestData.getString("id");
        if (StringUtils.isNull(activityId)) throw new ServiceException("活动id不能为空!");
        DBObject dbObject = mongoTemplate.getCollection("def_seckill_activity").findOne(new BasicDBObject("_id", activityId));
        return Optional.ofNullable(dbObject).map(obj -> {
            // The _id is exposed as id. The local id is captured first, because the SKU rows below
            // are queried with it after _id is removed.
            String id = obj.get("_id").toString();
            obj.put("id", id);
            obj.removeField("_id");
            Map map = obj.toMap();
            if (StringUtils.isNotNull(map.get("creater_id"))) {
                // creater_id and modifier_id must be valid ObjectId hex strings; new ObjectId
                // throws IllegalArgumentException for any other text. A user that cannot be found
                // simply adds no name.
                DBObject createUserInfo = mongoTemplate.getCollection("def_user").findOne(new BasicDBObject("_id", new ObjectId(map.get("creater_id").toString())));
                if (createUserInfo != null) {
                    map.put("creater_name", createUserInfo.get("user_name"));
                }
            }
            if (StringUtils.isNotNull(map.get("modifier_id"))) {
                DBObject modifyUserInfo = mongoTemplate.getCollection("def_user").findOne(new BasicDBObject("_id", new ObjectId(map.get("modifier_id").toString())));
                if (modifyUserInfo != null) {
                    map.put("modifier_name", modifyUserInfo.get("user_name"));
                }
            }
            // store_ids is read as stored and used in an $in query against Store.store_id. The
            // matching Store entities are returned under store_list.
            BasicDBList store_ids = (BasicDBList) obj.get("store_ids");
            Query query = Query.query(Criteria.where("store_id").in(store_ids));
            List<Store> stores = mongoTemplate.find(query, Store.class);
            map.put("store_list",stores);

            JSONObject productInfo = new JSONObject();
            // Stock rows are found by the activity id and then enriched by handleProductInfo with
            // product, SKU and spec details.
            DBCursor skuInfoArray = mongoTemplate.getCollection("rel_seckill_activity").find(new BasicDBObject("activity_id", id));
            List<Map> skuList = handleDbCursor(skuInfoArray);
            productInfo.put("product_id", map.get("product_id"));
            productInfo.put("skuArray", skuList);
            productInfo = handleProductInfo(productInfo);
            map.put("productInfo", productInfo);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("activityInfo", map);

            return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("查询成功!").setData(jsonObject);
        }).orElseThrow(() -> new ServiceException("该活动不存在！"));
    }

    @Override
    public DataResponse pauseActivity(DataRequest dataRequest) {
        return basePauseActivity(dataRequest, mongoTemplate, "def_seckill_activity");
    }

    @Override
    public DataResponse recoveryActivity(DataRequest dataRequest) {
        return baseRecoveryActivity(dataRequest, mongoTemplate, "def_seckill_activity");
    }

    /**
     * Ends the activity through the parent, then drops this activity's SKU lock entries from
     * paramMap. The rel rows are still present at that point, so their sku_id values can be read.
     */
    @Override
    public DataResponse endActivity(DataRequest dataRequest) {
        baseEndActivity(dataRequest, scheduler, mongoTemplate, "def_seckill_activity");

        unLockParamWithEndActivity(dataRequest.getData().getString("id"));

        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("执行成功!");
    }

    /**
     * Runs the effect of a START or END job. The job group is the activity id and the name prefix
     * tells the two apart. A missing activity is ignored.
     */
    @Override
    public void updateActivityStatus(JobKey jobKey) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String currentDate = simpleDateFormat.format(date);

        String groupName = jobKey.getGroup();
        String jobName = jobKey.getName();

        DBObject dbObject = mongoTemplate.getCollection("def_seckill_activity").findOne(new BasicDBObject("_id", groupName));
        if (dbObject != null) {
            BasicDBObject basicDBObject = new BasicDBObject();
            if (jobName.startsWith("START")) {//开始任务
                log.info("------------STARTJOB------------");
                // A START job only moves an activity from UNEXECUTED to EXECUTING, so it leaves
                // paused or ended activities unchanged.
                if (ActivityStatus.UNEXECUTED.equals(dbObject.get("status"))) {
                    basicDBObject.put("$set", new BasicDBObject("status", ActivityStatus.EXECUTING).append("modified_date", currentDate));
                    mongoTemplate.getCollection("def_seckill_activity").update(new BasicDBObject("_id", groupName), basicDBObject, false, false);
                }
            } else if (jobName.startsWith("END")) {//结束任务
                log.info("------------ENDJOB------------");
                // An END job sets END whatever the current status and then releases the lock
                // entries, mirroring endActivity.
                basicDBObject.put("$set", new BasicDBObject("status", ActivityStatus.END).append("modified_date", currentDate));
                mongoTemplate.getCollection("def_seckill_activity").update(new BasicDBObject("_id", groupName), basicDBObject, false, false);

                unLockParamWithEndActivity(groupName);
            }
        }
    }

    /**
     * 获取正在执行的活动商品
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse listProductFromExecActivity(DataRequest dataRequest) {
        // Pages through running activities and returns each one's product with stock totals.
        JSONObject requestData = dataRequest.getData();
        Integer pageNum = requestData.getInteger("page_num");
        Integer pageSize = requestData.getInteger("page_size");
        // Both paging values are required, and they are checked before any query runs.
        boolean flag = pageNum == null || pageSize == null;
        if (flag) {
            throw new ServiceException("起始页或每页数不能为空！");
        }
        // Only running, active activities are listed, ordered by begin_time ascending (string
        // order) and paged with skip from StringTool.calculatePage and a limit of page_size.
        DBCursor dbCursor = mongoTemplate.getCollection("def_seckill_activity")
                .find(new BasicDBObject()
                        .append("status", ActivityStatus.EXECUTING)
                        .append("is_active", "Y"))
                .sort(new BasicDBObject("begin_time", 1))
                .skip(StringTool.calculatePage(pageNum, pageSize))
                .limit(pageSize);
        JSONArray jsonArray = new JSONArray();
        List<Map> mapList = handleDbCursor(dbCursor);
        for (int i = 0; i < mapList.size(); i++) {
            Map map = mapList.get(i);
            JSONObject productInfo = new JSONObject();
            DBCursor skuInfoArray = mongoTemplate.getCollection("rel_seckill_activity").find(new BasicDBObject("activity_id", map.get("id")));
            List<Map> skuList = handleDbCursor(skuInfoArray);
            productInfo.put("product_id", map.get("product_id"));
            productInfo.put("skuArray", skuList);
            productInfo = handleProductInfo(productInfo);
            // Totals are summed over the enriched SKU rows, so each row must carry numeric
            // original_stock and surplus_stock.
            Double totalOriginalStock = 0d, totalSurplusStock = 0d;
            JSONArray skus = productInfo.getJSONArray("skuArray");
            for (int j = 0; j < skus.size(); j++) {
                totalOriginalStock = totalOriginalStock + skus.getJSONObject(j).getDouble("original_stock");
                totalSurplusStock = totalSurplusStock + skus.getJSONObject(j).getDouble("surplus_stock");
            }
            JSONObject jsonObject = new JSONObject();
            // The product document's fields are copied to the top level of the result. The SKU
            // rows are placed next to them sorted by seckill_price ascending.
            jsonObject.putAll(productInfo.getJSONObject("productInfo"));
            jsonObject.put("skuArray", ListUtil.sortArrayByAsc(productInfo.getJSONArray("skuArray"), "seckill_price"));
            jsonObject.put("activityInfo", map);
            jsonObject.put("original_total_stock", totalOriginalStock);
            jsonObject.put("purchased_total_stock", totalOriginalStock - totalSurplusStock);
            // The "#.##%" pattern multiplies by 100 and keeps at most two decimals. For example,
            // original 200 with surplus 150 gives 50/200 = 0.25, shown as "25%", and 1/3 shows as
            // "33.33%".
            jsonObject.put("purchased_rate", new DecimalFormat("#.##%").format((totalOriginalStock - totalSurplusStock) / totalOriginalStock));
            jsonArray.add(jsonObject);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("productInfo", jsonArray);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("查询成功!").setData(jsonObject);
    }

    /**
     * 秒杀活动会员限购处理
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse checkVipByLimitBuy(DataRequest dataRequest) {
        // Pre-order check for a member.
        JSONObject jsonObject = dataRequest.getData();
        String vipId = jsonObject.getString("vip_id");
        JSONArray skuArray = jsonObject.getJSONArray("productInfo");
        // handleProductInfoArray works on the array in place. Only items whose join_activity_code
        // starts with "SA" are kept, and the other items skip every check below.
        handleProductInfoArray(mongoTemplate, skuArray, null, null);
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < skuArray.size(); i++) {
            JSONObject skuInfo = skuArray.getJSONObject(i);
            boolean flag = skuInfo.containsKey("join_activity_code") && skuInfo.getString("join_activity_code").startsWith("SA");
            if (flag) {
                newArray.add(skuInfo);
            }
        }
        if (newArray.size() > 0) {//没有秒杀商品则跳过校验
            // Quantity, member limit and stock are checked in that order. Only the last step
            // writes, so a failed limit check leaves stock untouched.
            checkProductNum(newArray);
            judgeExceedPurchaseLimit(newArray, vipId);
            judgeAndReduceStock(newArray);//当前秒杀库存不足,不能进行多笔下单
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("操作成功!");
    }

    /**
     * Post-order step. Stock was already reduced in checkVipByLimitBuy, so this only records the
     * member's purchases and schedules the order's job.
     */
    @Override
    public DataResponse checkVipByLimitBuyCallBack(DataRequest dataRequest) {
        JSONObject jsonObject = dataRequest.getData();
        String orderId = jsonObject.getString("order_id");
        String vipId = jsonObject.getString("vip_id");
        JSONArray skuArray = jsonObject.getJSONArray("productInfo");
        handleProductInfoArray(mongoTemplate, skuArray, null, null);
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < skuArray.size(); i++) {
            JSONObject skuInfo = skuArray.getJSONObject(i);
            boolean flag = skuInfo.containsKey("join_activity_code") && skuInfo.getString("join_activity_code").startsWith("SA");
            if (flag) {
                newArray.add(skuInfo);
            }
        }
        if (newArray.size() > 0) {//没有秒杀商品则跳过校验
            checkProductNum(newArray);
            // Purchase records are written only for limited activities (see insertBuyInfoFromVip).
            // They are what judgeExceedPurchaseLimit later adds up.
            insertBuyInfoFromVip(newArray, orderId, vipId);
            createScheduleJobByOrder(newArray, vipId, orderId);
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("操作成功!");
    }

    /**
     * Moves surplus_stock of each seckill item up ("ADD") or down ("REDUCE") by its num. Items
     * that do not start with "SA" are skipped, like in the other order methods.
     */
    @Override
    public DataResponse handleSeckillStock(DataRequest dataRequest) {
        JSONObject jsonObject = dataRequest.getData();
        String type = jsonObject.getString("type");
        JSONArray skuArray = jsonObject.getJSONArray("productInfo");
        handleProductInfoArray(mongoTemplate, skuArray, null, null);
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < skuArray.size(); i++) {
            JSONObject skuInfo = skuArray.getJSONObject(i);
            boolean flag = skuInfo.containsKey("join_activity_code") && skuInfo.getString("join_activity_code").startsWith("SA");
            if (flag) {
                newArray.add(skuInfo);
            }
        }
        for (int i = 0; i < newArray.size(); i++) {
            JSONObject skuInfo = newArray.getJSONObject(i);
            String productId = skuInfo.getString("product_id");
            String skuId = skuInfo.getString("sku_id");
            Double productNum = skuInfo.getDouble("num");
            String activityId = skuInfo.getString("join_activity_code");
            // The lock key is the activity id followed by the SKU id, the same key format
            // unLockParamWithEndActivity removes.
            String lockParam = activityId + skuId;

            // The monitor must exist before the synchronized statement, because synchronizing on a
            // null map value throws NullPointerException.
            lockUpParam(lockParam);
            // Updates for the same activity/SKU pair run one at a time within this JVM; different
            // pairs run in parallel.
            synchronized (paramMap.get(lockParam)) {
                Double num = null;
                if ("ADD".equals(type)) {
                    num = productNum;
                } else if ("REDUCE".equals(type)) {
                    num = -productNum;
                }
                // $inc changes only the single matching row (upsert=false, multi=false). For
                // example, REDUCE with num 2 on surplus 10 leaves 8.
                mongoTemplate.getCollection("rel_seckill_activity").update(new BasicDBObject("activity_id", activityId)
                                .append("product_id", productId)
                                .append("sku_id", skuId),
                        new BasicDBObject("$inc", new BasicDBObject("surplus_stock", num)), false, false);
            }
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("操作成功!");
    }

    /**
     * Voids a seckill order that is still unpaid and active, and returns its stock. An order that
     * does not exist throws, while a paid or already inactive order is left alone.
     */
    @Override
    public void handleSeckillStockByOrder(String vipId, String orderId, JSONArray jsonArray) {
        DBObject dbObject = mongoTemplate.getCollection("def_order").findOne(new BasicDBObject("order_id", orderId));
        Optional.ofNullable(dbObject).map(obj -> {
            // Only pay_status "0" together with is_active "Y" qualifies. Once the order is set to
            // "N"/"4" below, a repeated call finds the condition false and does not add the stock
            // back twice.
            boolean flag = "0".equals(obj.get("pay_status").toString()) && "Y".equals(obj.get("is_active").toString());
            if (flag) {
                mongoTemplate.getCollection("def_order").update(new BasicDBObject("order_id", orderId),
                        new BasicDBObject("$set", new BasicDBObject("is_active", "N").append("pay_status", "4")), false, false);

                // The order is read again as an entity to get its order_no, and every ProductStock
                // document with that order_no is marked inactive.
                Order order = mongoTemplate.findOne(Query.query(Criteria.where("order_id").is(orderId)), Order.class);
                if (null != order) {
                    //修改库存单生效状态:Y->N
                    mongoTemplate.updateMulti(Query.query(Criteria.where("order_no").is(order.getOrder_no())), Update.update("is_active", "N"), ProductStock.class);
                }

                DataRequest request = new DataRequest();
                JSONObject reqObj = new JSONObject();
                reqObj.put("type", "ADD");
                reqObj.put("productInfo", jsonArray);
                request.setData(reqObj);
                // The stock reduced in judgeAndReduceStock is returned through the same locked ADD
                // path.
                handleSeckillStock(request);//回滚锁定的库存
                // Removing the member's purchase records for this order stops them counting toward
                // the purchase limit.
                mongoTemplate.getCollection("rel_seckill_activity_vip").remove(new BasicDBObject("vip_id", vipId).append("order_id", orderId));
            }
            return true;
        }).orElseThrow(() -> new ServiceException("订单不存在"));
    }

    /**
     * Returns a product and, if one is running, the activity it takes part in.
     */
    @Override
    public DataResponse getActivityInfoByProductId(DataRequest dataRequest) {
        JSONObject result = new JSONObject();
        JSONObject requestData = dataRequest.getData();
        String productId = requestData.getString("product_id");
        DBObject productObj = mongoTemplate.getCollection("def_product").findOne(new BasicDBObject("_id", new ObjectId(productId)));
        if (productObj == null) throw new ServiceException("该商品不存在!");
        result.put("productInfo", productObj);
        String joinActivityCode = "";
        String joinActivityType = "";
        DBObject activityObj;
        // A product with promotion_activity_id is only checked against that promotion, which must
        // be running and active. A seckill activity is looked up only when that field is empty.
        if (StringUtils.isNotNull(productObj.get("promotion_activity_id"))) {
            String pActId = productObj.get("promotion_activity_id").toString();
            activityObj = mongoTemplate.getCollection("def_promotion_activity").findOne(new BasicDBObject("_id", pActId).append("status", ActivityStatus.EXECUTING).append("is_active", "Y"));
            if (activityObj != null) {
                joinActivityCode = pActId;
                joinActivityType = "PA";
            }
        } else {
            // Finds a running, active seckill activity whose product_id equals the requested id
            // string.
            activityObj = mongoTemplate.getCollection("def_seckill_activity").findOne(new BasicDBObject()
                    .append("status", ActivityStatus.EXECUTING)
                    .append("is_active", "Y")
                    .append("product_id", productId)
            );
            if (activityObj != null) {
                joinActivityCode = activityObj.get("_id").toString();
                joinActivityType = "SA";
            }
        }
        // The activity fields are attached only when a matching activity was found.
        if (StringUtils.isNotNull(joinActivityCode)) {
            result.put("join_activity_code", joinActivityCode);
            result.put("join_activity_type", joinActivityType);
            result.put("activityInfo", activityObj);
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("查询成功!").setData(result);
    }


    /**
     * 处理商品
     *
     * @param productInfo
     * @return
     */
    private JSONObject handleProductInfo(JSONObject productInfo) {
        // Adds product and SKU detail to a {product_id, skuArray} object and returns the same
        // object.
        String productId = productInfo.getString("product_id");
        // The product is matched on its product_id field, not on _id. If it is not found,
        // productInfo and skuInfo are simply not added.
        DBObject productObj = mongoTemplate.getCollection("def_product").findOne(new BasicDBObject("product_id", productId));
        if (productObj != null) {
            productObj.put("id", productObj.get("_id").toString());
            productObj.removeField("_id");
            if (StringUtils.isNotNull(productObj.get("first_image_url"))) {
                // first_image_url is replaced with the URL returned by aliCDNUrlAuth.getAuthURLA.
                productObj.put("first_image_url", aliCDNUrlAuth.getAuthURLA(productObj.get("first_image_url").toString()));//阿里云图片url加密
            }
            productInfo.put("productInfo", productObj);
            JSONArray skuArray = getSkuListByProductId(mongoTemplate, productId);
            productInfo.put("skuInfo", skuArray);
        }
        JSONArray skuJsonArray = new JSONArray();
        JSONArray skuArray = productInfo.getJSONArray("skuArray");
        // Each stock row is enriched with its def_sku document and lastStock. A row whose SKU
        // cannot be found is still kept, just without that detail.
        for (int i = 0; i < skuArray.size(); i++) {
            JSONObject skuObj = skuArray.getJSONObject(i);
            DBObject skuDbObj = mongoTemplate.getCollection("def_sku").findOne(new BasicDBObject("_id", new ObjectId(skuObj.getString("sku_id"))));
            if (skuDbObj != null) {
                String skuId = skuDbObj.get("_id").toString();
                skuDbObj.put("id", skuId);
                skuDbObj.removeField("_id");
                // The stored spec_array is round-tripped through fastjson so it can be edited as a
                // JSONArray. Each element costs two lookups, one for the spec name and one for the
                // item name.
                JSONArray specArray = JSONArray.parseArray(JSONObject.toJSONString(skuDbObj.get("spec_array")));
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
                }
                skuDbObj.put("spec_array", specArray);
                //商品多规格信息
                skuObj.put("skuInfo", skuDbObj);
                //商品的实际可用库存
                skuObj.put("lastStock", Integer.parseInt(getSkuLastStock(mongoTemplate, skuId, productId)));
            }
            // The rebuilt list replaces skuArray, so callers read the enriched rows from the same
            // key.
            skuJsonArray.add(skuObj);
        }
        productInfo.put("skuArray", skuJsonArray);
        return productInfo;
    }

    /**
     * Rejects the whole request if any item's num is missing or not positive.
     */
    private void checkProductNum(JSONArray newArray) {
        for (int i = 0; i < newArray.size(); i++) {
            Double productNum = newArray.getJSONObject(i).getDouble("num");
            // Written as !(num > 0), so NaN is rejected along with zero and negative values.
            if (productNum == null || !(productNum > 0)) {
                throw new ServiceException("购买数量必须大于0!");
            }
        }
    }

    /**
     * Applies each limited activity's per-member cap across all its SKUs: first to this request
     * alone, then to this request plus earlier recorded purchases.
     */
    private void judgeExceedPurchaseLimit(JSONArray newArray, String vipId) {
        // Items are grouped by activity, so quantities of different SKUs in one activity count
        // toward the same limit.
        Map<String, List<JSONObject>> productsGroup = ListUtil.listGroup(newArray, "join_activity_code");
        Set<String> activitySet = productsGroup.keySet();
        for (String activityId : activitySet) {
            DBObject actObj = mongoTemplate.getCollection("def_seckill_activity").findOne(new BasicDBObject("_id", activityId));
            // limitBuy is copied through fastjson into a JSONObject. Its is_limit and num fields
            // drive the check.
            JSONObject limitBuy = JSONObject.parseObject(JSONObject.toJSONString(actObj.get("limitBuy")));
            if ("Y".equals(limitBuy.getString("is_limit"))) {
                Double limitNum = limitBuy.getDouble("num");
                Double buyNum = 0d;
                List<JSONObject> productGroup = productsGroup.get(activityId);

                for (int i = 0; i < productGroup.size(); i++) {
                    JSONObject productObj = productGroup.get(i);
                    String productNum = productObj.getString("num");
                    buyNum = buyNum + Double.parseDouble(productNum);
                }
                // For example, a limit of 5 with 6 requested fails here, before the database is
                // queried.
                if (buyNum > limitNum) {//当前购买的数量判断
                    throw new ServiceException("超过购买限制!");
                }

                BasicDBObject query = new BasicDBObject()
                        .append("activity_id", activityId)
                        .append("vip_id", vipId);
                BasicDBObject match = new BasicDBObject("$match", query);

                BasicDBObject basicDBObject = new BasicDBObject();
                // Grouping by activity_id and vip_id yields at most one result: the sum of
                // product_num of this member's recorded purchases in this activity.
                basicDBObject.put("_id", new BasicDBObject("activity_id", "$activity_id").append("vip_id", "$vip_id"));
                basicDBObject.put("count", new BasicDBObject("$sum", "$product_num"));
                BasicDBObject group = new BasicDBObject("$group", basicDBObject);

                AggregationOutput aggregationOutput = mongoTemplate.getCollection("rel_seckill_activity_vip").aggregate(match, group);
                Iterable<DBObject> iterable = aggregationOutput.results();
                Iterator<DBObject> iterator = iterable.iterator();
                Double alreadyNum = 0d;
                // With no records the loop does not run and alreadyNum stays 0. For example, limit
                // 5 with 3 already bought allows 2 more, and 3 more fails.
                while (iterator.hasNext()) {
                    DBObject dbObject = iterator.next();
                    alreadyNum = Double.parseDouble(dbObject.get("count").toString());
                }
                if (buyNum + alreadyNum > limitNum) {//加上之前的已经购买的数量判断
                    throw new ServiceException("超过购买限制!");
                }
            }
        }

    }

    /**
     * Checks every item's surplus stock and then reduces all of them while holding one lock.
     */
    private void judgeAndReduceStock(JSONArray newArray) {
        // The class-level lock covers every call in this JVM, so no other check can run between
        // another request's check and its reduction.
        synchronized (SeckillActivityServiceImpl.class) {//库存检验到库存修改最好放在一起,防止超卖
            // All items are checked before any stock is reduced, so one short item rejects the
            // order with nothing reduced. For example, surplus 3 with num 4 throws.
            for (int i = 0; i < newArray.size(); i++) {
                JSONObject skuInfo = newArray.getJSONObject(i);
                String productId = skuInfo.getString("product_id");
                String skuId = skuInfo.getString("sku_id");
                Double productNum = skuInfo.getDouble("num");
                String activityId = skuInfo.getString("join_activity_code");
                DBObject skuObj = mongoTemplate.getCollection("rel_seckill_activity")
                        .findOne(
                                new BasicDBObject("activity_id", activityId)
                                        .append("product_id", productId)
                                        .append("sku_id", skuId));
                if (Double.parseDouble(skuObj.get("surplus_stock").toString()) - productNum < 0) {//当前秒杀活动库存判断
                    throw new ServiceException("库存不足!");
                }
            }
            // The reduction reuses handleSeckillStock, which also takes the per-pair lock inside
            // this class-level lock.
            DataRequest request = new DataRequest();
            JSONObject reqObj = new JSONObject();
            reqObj.put("type", "REDUCE");
            reqObj.put("productInfo", newArray);
            request.setData(reqObj);
            handleSeckillStock(request);//通过会员限购验证后,进行秒杀活动的库存锁定
        }
    }

    /**
     * Saves one rel_seckill_activity_vip record per item whose activity has a limit. Records of
     * unlimited activities are never written, since nothing reads them.
     */
    private void insertBuyInfoFromVip(JSONArray newArray, String orderId, String vipId) {
        for (int i = 0; i < newArray.size(); i++) {
            JSONObject skuInfo = newArray.getJSONObject(i);
            String productId = skuInfo.getString("product_id");
            String skuId = skuInfo.getString("sku_id");
            Double productNum = skuInfo.getDouble("num");
            String activityId = skuInfo.getString("join_activity_code");
            DBObject actObj = mongoTemplate.getCollection("def_seckill_activity").findOne(new BasicDBObject("_id", activityId));
            JSONObject limitBuy = JSONObject.parseObject(JSONObject.toJSONString(actObj.get("limitBuy")));
            if ("Y".equals(limitBuy.getString("is_limit"))) {//下单成功之后插入会员限购
                RelSeckillActivityVip relSeckillActivityVip = RelSeckillActivityVip.builder()
                        .activity_id(activityId)
                        .product_id(productId)
                        .sku_id(skuId)
                        .product_num(productNum)
                        .order_id(orderId)
                        .vip_id(vipId)
                        .build();
                mongoTemplate.save(relSeckillActivityVip);
            }
        }
    }

    /**
     * Schedules one job per order, named by the member id and grouped by the order id. Its cron
     * time comes from the order's created_date and the shortest cancel time among the items.
     */
    private void createScheduleJobByOrder(JSONArray newArray, String vipId, String orderId) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DBObject orderObj = mongoTemplate.getCollection("def_order").findOne(new BasicDBObject("order_id", orderId));
        // If created_date cannot be parsed, the stack trace is printed and the current time is
        // used.
        Date orderCreateTime = new Date();
        try {
            orderCreateTime = simpleDateFormat.parse(orderObj.get("created_date").toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Sorting ascending and taking the first element picks the smallest
        // seckill_cancle_order_time. For example, 15 and 30 give 15.
        List<JSONObject> seckillCancleoOrderTimeList = ListUtil.sortArrayByAsc(newArray, "seckill_cancle_order_time");
        log.info("{}", seckillCancleoOrderTimeList);
        Integer seckillCancleoOrderTime = seckillCancleoOrderTimeList.get(0).getInteger("seckill_cancle_order_time");
        Date cancleDate = TimeUtils.getLastMin(orderCreateTime, seckillCancleoOrderTime);

        JSONObject jobObj = new JSONObject();
        jobObj.put("module_code", "ACTIVITY_SECKILL_STOCK");
        jobObj.put("skuArray", newArray);

        // func carries module_code "ACTIVITY_SECKILL_STOCK" and the seckill items as JSON text,
        // which is the data the job receives.
        ScheduleJob scheduleJob = ScheduleJob.builder()
                .job_name(vipId)
                .job_group(orderId)
                .cron_expression(TimeUtils.getCron(cancleDate))
                .func(jobObj.toJSONString())
                .build();


        ScheduleUtils.createScheduleJob(scheduler, scheduleJob);
    }

    /**
     * Removes the paramMap lock entry of every SKU row of the activity. A later lockUpParam call
     * for such a key would create a new entry.
     */
    private void unLockParamWithEndActivity(String activityId) {
        DBCursor dbCursor = mongoTemplate.getCollection("rel_seckill_activity").find(new BasicDBObject("activity_id", activityId));
        while (dbCursor.hasNext()) {
            DBObject dbObject = dbCursor.next();
            paramMap.remove(activityId + dbObject.get("sku_id"));
        }
    }

    /**
     * Ensures a monitor object exists for the key. The check-then-put runs under a lock on
     * ActivityServiceImpl.class, so two first requests cannot install two different objects.
     */
    private void lockUpParam(String param) {
        synchronized (ActivityServiceImpl.class) {//防止首次请求时,map还没放入数据
            // An existing entry is never replaced, so threads already synchronized on it keep
            // locking the same object.
            if (!paramMap.containsKey(param)) {
                paramMap.put(param, new byte[]{});
            }
        }
    }

}
