/*
 * Handles the delayed message that ends a group-buy activity. The message is "activityId,endTime",
 * and work happens only when the stored activity still has that end time. Each active group of the
 * activity that is still in_group becomes success_group or fail_group, depending on whether its
 * member count reaches the product's least group number. Each of its in_group members then gets
 * the same status update. For each such member with an order, a new thread builds notification
 * data when notices are enabled and sets the order's group status. A null message returns
 * ReconsumeLater; every other path returns CommitMessage.
 */
package kr.soltadex.activity.utils;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.openservices.ons.api.Action;
import com.mongodb.WriteResult;

import java.util.List;

import kr.soltadex.business.common.agent.WechatAgent;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.activity.GroupActivity;
import kr.soltadex.business.entity.activity.GroupActivityBody;
import kr.soltadex.business.entity.activity.GroupActivityGoods;
import kr.soltadex.business.entity.activity.GroupActivityMember;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.util.ons.MessageConsumerService;
import kr.soltadex.starter.util.ons.annotation.MessageConsumer;
import kr.soltadex.starter.util.ons.constants.ConsumerType;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

@Component
@MessageConsumer( topic = "mq_group_activity",
        groupId = "GID_GROUP_ACTIVITY",
        consumerType = ConsumerType.TIMER,
        tag = "groupActivity")
public class GroupActivityConsumer implements MessageConsumerService {

    private static final Logger log = LoggerFactory.getLogger(GroupActivityConsumer.class);
    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    MongodbUtilsGroup mongodbUtilsGroup;

    @Autowired
    WechatAgent wechatAgent;

    @Override
    public Object receiveMessage( Object message ){
        // Read once, so every status update made for this message carries the same modified_date.
        String current = TimeUtils.getCurrentTimeInString();
        log.info("开始进入拼团活动结束时间Consumer,当前时间:{}",TimeUtils.getCurrentTimeInString());
        // Not acknowledging a null message makes the broker deliver it again later.
        if(message == null){
            return Action.ReconsumeLater;
        }
        String mes = String.valueOf(message);
        log.info("开始进入拼团活动mes,入参:{}",mes);
        // Needs at least two comma-separated parts, the activity id first and the end time second.
        // With fewer parts, the indexing below throws.
        String[] split = mes.split(",");
        String activity_id = split[0];
        String end_time = split[1];
        //判断延迟消息和活动关联
        GroupActivity one = mongoTemplate.findOne(new Query(Criteria.where("group_activity_id").is(activity_id)), GroupActivity.class);
        // A message whose end time no longer matches the activity's stored end_time does nothing
        // and is still committed. Only the message carrying the current end time closes the
        // groups.
        if(one!= null && one.getEnd_time().equals(end_time)){
            // Both flags are read once per message. The notification step treats only the exact
            // string "yes" as enabled.
            String faliEnable = mongodbUtilsGroup.queryActivityMessEnable("拼团失败通知");
            String succEnable = mongodbUtilsGroup.queryActivityMessEnable("拼团成功通知");
            log.info("结束活动查询拼团消息是否启用fali:{},succ:{}",faliEnable,succEnable);
            // Only active groups (is_active "Y") linked to this activity are considered.
            Query queryBody = new Query(Criteria.where("is_active").is("Y").and("rel_activity_id").is(activity_id));
            List<GroupActivityBody> bodies = mongoTemplate.find(queryBody, GroupActivityBody.class);
            if(!ObjectUtils.isEmpty(bodies)){
                for(GroupActivityBody body:bodies){
                    //到时间还处于拼团中的
                    if("in_group".equals(body.getGroup_status())){
                        Query queryOneBody = new Query(Criteria.where("group_activity_body_id").is(body.getGroup_activity_body_id()));
                        // Defaults to failure. The same Update object is reused below for the
                        // group and for each of its members, so all of them share the status,
                        // timestamp and reason.
                        Update updateStatus = new Update().set("group_status","fail_group").set("modified_date",current).set("reason_group_status","activity_over_mq");
                        //查询商品的成团最少人数
                        Query queryGoodLeast = new Query(Criteria.where("product_id").is(body.getProduct_id()).and("is_active").is("Y").and("rel_group_activity_id").is(activity_id));
                        GroupActivityGoods one1 = mongoTemplate.findOne(queryGoodLeast, GroupActivityGoods.class);
                        Query queryOneMem = new Query(Criteria.where("rel_body_id").is(body.getGroup_activity_body_id()));
                        long memCount = 0;
                        memCount = mongoTemplate.count(queryOneMem,GroupActivityMember.class);
                        // A one-element array, so the anonymous Runnable can read the outcome: 1
                        // means failed, 2 means succeeded.
                        int[] flag = {1};
                        //拼团成功
                        if(one1 != null && one1.getLeast_group_num() <= memCount){
                            // Overwrites the fail_group value set above. reason_group_status stays
                            // activity_over_mq either way.
                            updateStatus.set("group_status","success_group");
                            flag[0] = 2;
                        }
                        WriteResult bodyResult = mongoTemplate.updateMulti(queryOneBody, updateStatus, GroupActivityBody.class);
                        // Members are handled only when the group update matched at least one
                        // document.
                        if(bodyResult.getN()>0){
                            List<GroupActivityMember> members = mongoTemplate.find(queryOneMem, GroupActivityMember.class);
                            //有拼单,则处理拼单
                            if(!ObjectUtils.isEmpty(members)){
                                for(GroupActivityMember mem:members){
                                    // Members already out of in_group are skipped and keep their
                                    // current status.
                                    if("in_group".equals(mem.getGroup_status())){
                                        Query queryOneMemb = new Query(Criteria.where("group_activity_member_id").is(mem.getGroup_activity_member_id()));
                                        WriteResult memResult = mongoTemplate.updateMulti(queryOneMemb, updateStatus, GroupActivityMember.class);
                                        // The order step runs only when the member update matched
                                        // and the member has an order id.
                                        if(memResult.getN()>0 && StringUtils.isNotNull(mem.getOrder_id())){
                                            // Runs on a new, unpooled thread per member, so this
                                            // method can return before the order updates finish.
                                            // The captured mem, body, members, flag and current
                                            // values are effectively final.
                                            Runnable member = new Runnable() {
                                                @Override
                                                public void run() {
                                                    if("yes".equals(faliEnable) || "yes".equals(succEnable)){
                                                        String corp_code = "C10022";
                                                        log.info("---------拼团成功或者失败发模板消息--MQ结束-------");
                                                        DataRequest dataRequestFailSuc = new DataRequest();
                                                        JSONObject jsonData = new JSONObject();
                                                        jsonData.put("corp_code",corp_code);
                                                        jsonData.put("vip_id",mem.getVip_id_member());
                                                        jsonData.put("store_id",body.getGroup_store_id());
                                                        jsonData.put("group_activity_body_id",body.getGroup_activity_body_id());
                                                        Query queryPro = new Query(Criteria.where("product_id").is(mem.getProduct_id()));
                                                        queryPro.fields().include("_id").include("product_id").include("product_name");
                                                        // Loads only the id, product id and name. If no
                                                        // product matches, the next line throws and this
                                                        // thread ends before the order update below.
                                                        Product one1 = mongoTemplate.findOne(queryPro, Product.class);
                                                        String proName = one1.getProduct_name();
                                                        Double group_price = mem.getGroup_price();
                                                        String orderId = mem.getOrder_id();
                                                        jsonData.put("product_name",proName);
                                                        jsonData.put("group_price",group_price);
                                                        jsonData.put("order_id",orderId);
                                                        if(flag[0] == 1){
                                                            //拼团失败
                                                            if("yes".equals(faliEnable)){
                                                                Query queryOrder = new Query(Criteria.where("order_id").is(orderId).and("is_active").is("Y"));
                                                                queryOrder.fields().include("order_id").include("order_amount_pay").include("order_freight");
                                                                Order order = mongoTemplate.findOne(queryOrder, Order.class);
                                                                if(order != null){
                                                                    // The refund is freight plus the paid amount: 10.0
                                                                    // freight and 89.0 paid gives 99.0. It is left out
                                                                    // of the data when no active order matches.
                                                                    double refund_pay = order.getOrder_freight() + order.getOrder_amount_pay();
                                                                    jsonData.put("refund_pay",refund_pay);
                                                                }
                                                                dataRequestFailSuc.setData(jsonData);
                                                                log.info("拼团失败发模板消息,memId:{},入参:data{}-------",mem.getGroup_activity_member_id(),jsonData);
                                                            }
                                                        }else{
                                                            //拼团成功
                                                            if("yes".equals(succEnable)){
                                                                // group_date is the group's modified_date as it was
                                                                // read before this message's update.
                                                                String group_date = body.getModified_date();
                                                                // group_size is the number of member records in the
                                                                // group, including members not in in_group.
                                                                int group_size = members.size();
                                                                jsonData.put("group_date",group_date);
                                                                jsonData.put("group_size",group_size);
                                                                dataRequestFailSuc.setData(jsonData);
                                                                log.info("拼团成功发模板消息,memId:{},入参:data{}-------",mem.getGroup_activity_member_id(),jsonData);
                                                            }
                                                        }
                                                        log.info("结束活动MQ修改订单的拼团状态===========orderid:"+mem.getOrder_id());
                                                    }
                                                    // Runs whether or not notifications are enabled.
                                                    // order_id must be a valid ObjectId hex string;
                                                    // otherwise the constructor throws and the order is
                                                    // left unchanged.
                                                    Query queryOrder = new Query(Criteria.where("_id").is(new ObjectId(mem.getOrder_id())));
                                                    // Copies the group outcome onto the order:
                                                    // fail_group by default, or success_group when the
                                                    // flag is 2.
                                                    Update updateOrder = new Update().set("group_activity_order_status", "fail_group").set("modified_date",current);
                                                    if(flag[0] == 2){
                                                        updateOrder.set("group_activity_order_status", "success_group");
                                                    }
                                                    mongoTemplate.updateMulti(queryOrder, updateOrder, Order.class);
                                                    if(flag[0] == 1){
                                                    }
                                                }
                                            };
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
        // Also committed when the activity is missing or its end time is stale, so such messages
        // are not redelivered.
        return Action.CommitMessage;
    }


}
