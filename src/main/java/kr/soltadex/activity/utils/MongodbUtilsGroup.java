/*
 * Builds MongoDB filters from a front-end list of screening conditions, pages through a named
 * collection, starts refunds for group-buy orders and reads group-activity message switches.
 * changeCondition turns each screen_key/screen_value pair into one or more clauses, using El2Str1
 * to escape free text and one store lookup for area filters; its result is meant to be passed to
 * queryByPage with a sort. activityRefund reads a single order and hands a refund request to the
 * order service through OrderAgent. Both injected beans are shared by all methods, and the only
 * other state is the logger.
 */
package kr.soltadex.activity.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import kr.soltadex.business.common.agent.OrderAgent;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.Store;
import kr.soltadex.business.entity.activity.GroupActivityMessage;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.model.DataRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

/**
 * 拼团的数据和订单查询工具类
 */

@Component
public class MongodbUtilsGroup {

    private static final Logger log = LoggerFactory.getLogger(MongodbUtilsGroup.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    OrderAgent orderAgent;

    /**
     * Each array element is re-parsed as JSON and may add zero, one or two clauses to values, so
     * one bad entry (for example a non-numeric on_sale) throws and aborts the whole filter. Keys
     * handled by a dedicated branch below are kept out of the generic regex branch by the long
     * exclusion test.
     */
    public BasicDBObject changeCondition(JSONArray array) {
        BasicDBObject queryCondition = new BasicDBObject();
        BasicDBList values = new BasicDBList();
        for (int i = 0; i < array.size(); i++) {
            String info = array.get(i).toString();
            JSONObject json = JSONObject.parseObject(info);
            String screen_key = "";
            String screen_value = "";
            if (json.get("screen_key") != null) {
                screen_key = json.get("screen_key").toString();
            }
            if (json.get("screen_value") != null) {
                // Keys holding JSON ranges, numbers, statuses or ids keep their raw string; every
                // other value goes through StringUtils.handleStr first. This test reads screen_key
                // straight from the JSON again, so it assumes screen_key is present whenever
                // screen_value is.
                if (json.get("screen_key").toString().contains("date") || json.get("screen_key").toString().contains("time") || json.get("screen_key").toString().equals("amt_trade") || json.get("screen_key").toString().equals("num_trade") || "store_status".equals(screen_key) || "store_name".equals(screen_key) || "focus_public_account".equals(screen_key) || "area_id".equals(screen_key)|| "activity_group_status".equals(screen_key)) {
                    screen_value = json.getString("screen_value");
                } else {
                    screen_value = StringUtils.handleStr(json.get("screen_value").toString());
                }
            }
            log.info(screen_key + "--------" + screen_value);

            // Generic case: any non-empty value whose key has no dedicated branch becomes a
            // case-insensitive "contains" regex on that key.
            if (!screen_value.equals("") && !screen_key.endsWith("date") && !screen_key.endsWith("time") && !screen_key.endsWith("logistics_code") && !"on_sale".equals(screen_key) && !"is_bing".equals(screen_key) && !"amt_trade".equals(screen_key) && !"num_trade".equals(screen_key) && !"store_status".equals(screen_key) && !"store_name".equals(screen_key) && !"focus_public_account".equals(screen_key) && !"area_id".equals(screen_key) && !"activity_group_status".equals(screen_key) && !"name".equals(screen_key)) {
                System.out.println(screen_value + "---筛选条件----" + screen_key);
                // Only one leading and one trailing separator are removed, so ",,a" still leaves
                // ",a" before the replacements below.
                if (screen_value.startsWith("|") || screen_value.startsWith(",") || screen_value.startsWith("，")) {
                    screen_value = screen_value.substring(1);
                }
                if (screen_value.endsWith("|") || screen_value.endsWith(",") || screen_value.endsWith("，")) {
                    screen_value = screen_value.substring(0, screen_value.length() - 1);
                }
                // Commas, full-width commas, newlines and spaces all become "|", so "red, blue"
                // turns into "red||blue" and then acts as regex alternation.
                screen_value = screen_value.replaceAll(",", "|").replaceAll("，", "|").replaceAll("\n", "|").replaceAll(" ", "|");
                // El2Str1 leaves "|" unescaped on purpose, so the alternation built above survives
                // while other metacharacters become literal; because MongoDB regexes search
                // anywhere in the field, a document matches when it contains any one of the terms.
                screen_value = El2Str1(screen_value);
                Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);//忽略大小写
                BasicDBObject infoList = new BasicDBObject(screen_key, pattern);
                values.add(infoList);
            }

            if ("on_sale".equals(screen_key) && StringUtils.isNotNull(screen_value)) {
                // on_sale is compared as an integer; "1" matches the number 1, and a value like
                // "Y" throws NumberFormatException.
                BasicDBObject infoList = new BasicDBObject(screen_key, Integer.parseInt(screen_value));
                values.add(infoList);
            }
            if ("name".equals(screen_key) && StringUtils.isNotNull(screen_value)) {
                // name is an exact match on any space-separated token, not a regex, so "Kim Lee"
                // matches only documents whose name is exactly "Kim" or exactly "Lee".
                String[] strings = screen_value.split(" ");
                BasicDBObject infoList = new BasicDBObject(screen_key, new BasicDBObject("$in", strings));
                values.add(infoList);
            }
            //是否关注公众号的查询
            if ("focus_public_account".equals(screen_key)) {
                // "2" matches "2", empty strings and documents where the field is null or missing;
                // "1" is an exact match, and any other value adds no clause.
                if ("2".equals(screen_value)) {
                    BasicDBObject infoList = new BasicDBObject(screen_key, new BasicDBObject("$in", Arrays.asList("2", null, "")));
                    values.add(infoList);
                }
                else if ("1".equals(screen_value)) {
                    BasicDBObject infoList = new BasicDBObject(screen_key, "1");
                    values.add(infoList);
                }
            }
            //区域信息查询
            if ("area_id".equals(screen_key) && StringUtils.isNotNull(screen_value)) {
                // An area filter becomes a store_id filter: active stores in the area are found
                // and their ids compared as strings. If the area has no active stores, no clause
                // is added and the area filter has no effect.
                Query queryStore = new Query(Criteria.where("area_id").is(screen_value).and("is_active").is("Y"));
                List<Store> stores = mongoTemplate.find(queryStore, Store.class);
                if (!ObjectUtils.isEmpty(stores)) {
                    List<String> ids = new ArrayList<>();
                    for (Store s : stores) {
                        ids.add(s.get_id().toString());
                    }
                    BasicDBObject infoList = new BasicDBObject("store_id", new BasicDBObject("$in", ids));
                    values.add(infoList);
                }
            }

            // "Y" keeps documents with a non-null open_id; any other non-empty value keeps those
            // whose open_id is null or missing.
            if ("is_bing".equals(screen_key) && StringUtils.isNotNull(screen_value)) {
                if ("Y".equals(screen_value)) {
                    BasicDBObject infoList = new BasicDBObject("open_id", new BasicDBObject("$ne", null));
                    values.add(infoList);
                } else {
                    BasicDBObject infoList = new BasicDBObject("open_id", null);
                    values.add(infoList);
                }
            }
            // Only the exact key logistics_code reaches this branch and searches the nested
            // logistics_info field; its value is used as a raw, unescaped regex.
            if (screen_key.equals("logistics_code") && StringUtils.isNotNull(screen_value)) {
                BasicDBObject infoList = new BasicDBObject("logistics_info.logistics_code", new BasicDBObject("$regex", screen_value));
                values.add(infoList);
            }
            if (screen_key.endsWith("date") || screen_key.endsWith("time")) {
                log.info(screen_key + "--------" + screen_value);
                if (StringUtils.isNotNull(screen_value)) {
                    log.info(screen_key + "---isnotnull-----" + screen_value);

                    // The value must be a JSON object with both start and end keys, such as
                    // {"start":"A","end":""}, which adds only the $gte clause. Bounds are compared
                    // as strings, and the end bound is exclusive.
                    JSONObject date = JSON.parseObject(screen_value);
                    String start = date.get("start").toString();
                    String end = date.get("end").toString();
                    if (!start.equals("") && start != null) {
                        BasicDBObject startCondition = new BasicDBObject(screen_key, new BasicDBObject("$gte", start));
                        values.add(startCondition);
                    }
                    if (!end.equals("") && end != null) {
                        BasicDBObject endCondition = new BasicDBObject(screen_key, new BasicDBObject("$lt", end));
                        values.add(endCondition);
                    }
                }
            }


            // Same range parsing as dates, but both bounds are inclusive and still compared as
            // strings, so "9" sorts after "10".
            if ("amt_trade".equals(screen_key) || "num_trade".equals(screen_key)) {
                log.info(screen_key + "--------" + screen_value);
                if (StringUtils.isNotNull(screen_value)) {
                    log.info(screen_key + "---isnotnull-----" + screen_value);

                    JSONObject date = JSON.parseObject(screen_value);
                    String start = date.get("start").toString();
                    String end = date.get("end").toString();
                    if (!start.equals("") && start != null) {
                        BasicDBObject startCondition = new BasicDBObject(screen_key, new BasicDBObject("$gte", start));
                        values.add(startCondition);
                    }
                    if (!end.equals("") && end != null) {
                        BasicDBObject endCondition = new BasicDBObject(screen_key, new BasicDBObject("$lte", end));
                        values.add(endCondition);
                    }
                }
            }
            //活动拼团的状态筛选
            if ("activity_group_status".equals(screen_key) && StringUtils.isNotNull(screen_value)) {
                // Status is derived from the current time string: 1 is before preheat, 2 is
                // preheat started but not yet begun, 3 is running, and 4 is ended. Each result is
                // compared as a string against the stored time fields.
                String currert = kr.soltadex.common.util.TimeUtils.getCurrentTimeInString();
                log.info(screen_key + "---isnotnull-----" + screen_value);
                if ("1".equals(screen_value)) {
                    BasicDBObject infoList = new BasicDBObject("pre_heat_time", new BasicDBObject("$gte", currert));
                    values.add(infoList);
                } else if ("2".equals(screen_value)) {
                    BasicDBObject infoList = new BasicDBObject("pre_heat_time", new BasicDBObject("$lt", currert));
                    values.add(infoList);
                    BasicDBObject infoList2 = new BasicDBObject("begin_time", new BasicDBObject("$gt", currert));
                    values.add(infoList2);
                } else if ("3".equals(screen_value)) {
                    BasicDBObject infoList = new BasicDBObject("begin_time", new BasicDBObject("$lt", currert));
                    values.add(infoList);
                    BasicDBObject infoList2 = new BasicDBObject("end_time", new BasicDBObject("$gt", currert));
                    values.add(infoList2);
                } else if ("4".equals(screen_value)) {
                    BasicDBObject infoList2 = new BasicDBObject("end_time", new BasicDBObject("$lte", currert));
                    values.add(infoList2);
                }
            }

        }
        // Clauses are combined with $and only when at least one exists; an empty array or
        // all-empty values gives an empty query that matches every document.
        if (values.size() > 0)
            queryCondition.put("$and", values);
        return queryCondition;
    }

    /**
     * Strips every "$", then escapes backslash first so the escapes added afterwards are not
     * doubled, then escapes the other regex metacharacters except "|". For example, "a.b(c)"
     * becomes "a\.b\(c\)".
     */
    public static String El2Str1(String el) {
        String str = "";
        str = el.replace("$", "");
        str = str.replace("\\", "\\\\");
        str = str.replace("*", "\\*");
        str = str.replace("(", "\\(");
        str = str.replace(")", "\\)");
        str = str.replace("[", "\\[");
        str = str.replace("]", "\\]");
        str = str.replace("+", "\\+");
        str = str.replace("?", "\\?");
        str = str.replace(".", "\\.");
        str = str.replace("{", "\\{");
        str = str.replace("}", "\\}");
        str = str.replace("^", "\\^");
        return str;
    }

    /**
     * page_num is zero-based, so page_num 2 with page_size 10 skips 20 documents. page_size must
     * be positive, because it is used as a divisor below.
     */
    public JSONObject queryByPage(int page_size, int page_num, BasicDBObject query, BasicDBObject sort, String collection_name) {
        DBCursor cursor = mongoTemplate.getCollection(collection_name)
                .find(query)
                .sort(sort)
                .skip(page_num * page_size)
                .limit(page_size);

        // The legacy DBCursor.count() ignores skip and limit, so count is the total number of
        // matches, not the size of this page.
        int count = cursor.count();
        int pages = 0;
        // Rounds up: 25 matches with page_size 10 gives 2 full pages plus 1, for 3 pages.
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = count / page_size + 1;
        }
        JSONArray array = new JSONArray();
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            // Each document's _id is replaced by a string id field, and the paging numbers are
            // returned as strings.
            String id = object.get("_id").toString();
            object.removeField("_id");
            object.put("id", id);
            array.add(object);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("page_num", page_num + "");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");
        jsonObject.put("list", array);
        return jsonObject;
    }


    //退出活动，执行退款
    public void activityRefund(String orderId) {
        log.info("==============进入活动退款========orderId============:" + orderId);
        // Only order_id and productList are loaded, and the order must be active. If there is no
        // match, nothing is sent and only the entry and exit logs are written.
        Query query = new Query(Criteria.where("order_id").is(orderId).and("is_active").is("Y"));
        query.fields().include("order_id").include("productList");
        Order order = mongoTemplate.findOne(query, Order.class);
        log.info("活动结束退款activityRefund,入参orderId:{},返参order:{}", orderId, order);
        if (order != null) {
            DataRequest dataRequest = new DataRequest();
            com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
            // Amount, product and SKU come from the first product entry only, so productList must
            // hold at least one entry or this line throws.
            String amount = order.getProductList().getJSONObject(0).getString("product_amount");
            String product_id = order.getProductList().getJSONObject(0).getString("product_id");
            String sku_id = order.getProductList().getJSONObject(0).getString("sku_id");
            String refund_reason = "拼团活动结束";
            String refund_remark = "拼团活动结束";
            String refund_from = "Y";
            data.put("amount", amount);
            data.put("order_id", orderId);
            data.put("product_id", product_id);
            data.put("sku_id", sku_id);
            data.put("refund_reason", refund_reason);
            data.put("refund_remark", refund_remark);
            data.put("refund_from", refund_from);
            log.info("==============活动退款=======入参:data============{}", data);
            dataRequest.setData(data);
            // refund_from "Y" and the fixed reason and remark mark the request as an activity-end
            // refund for the order service; the response is not checked.
            orderAgent.callRest(dataRequest, "/orderRefund/refund/v2");

        }
        log.info("==============退出活动退款========orderId============:" + orderId);

    }


    /**
     * Returns "no" when no message has the given title. Otherwise it returns the enable value, and
     * for the start-reminder title it returns "enable,remind_time" joined by a comma.
     */
    public String queryActivityMessEnable(String flag) {
        String enable = "no";
        Query query = new Query(Criteria.where("title").is(flag));
        GroupActivityMessage one = mongoTemplate.findOne(query, GroupActivityMessage.class);
        if (one != null) {
            if("拼团开始提醒".equals(flag)){
                enable = one.getEnable() + "," + one.getRemind_time();
            }else{
                enable = one.getEnable();
            }
        }
        return enable;
    }
}
