/*
 * Turns lists of front-end filter entries, each a screen_key and screen_value pair, into MongoDB
 * query documents. Some filters are first resolved against related collections (def_vip, def_user,
 * def_team, def_order, stores) and replaced by $in or $nin lists of ids. The changeCondition
 * family builds one flat $and of conditions, while the transCondition family combines include and
 * exclude groups with a fixed base query into $or and $and clauses. Free-text values are split on
 * separators into regex alternatives after El2Str1 escapes them. queryByPage runs a built query
 * with paging, exportFile writes JSON rows to a CSV uploaded through the OSS client, and smaller
 * helpers look up partner groups, corp codes and a derived order status.
 */
package kr.soltadex.activity.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.Store;
import kr.soltadex.business.entity.associate.Associate;
import kr.soltadex.business.entity.partner.PartnerGroup;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.util.oss.OssClient;

import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

/**
 * 公共工具类
 *
 */

@Component
public class MongodbUtils {

    /**
     * Used by changeCondition, changeConditionV2 and their range blocks to trace each key and
     * value as it is processed.
     */
    private static final Logger log = LoggerFactory.getLogger(MongodbUtils.class);

    /**
     * Spring-injected template behind the lookups and query builders here, used either through
     * typed Query and Criteria calls or through the raw DBCollection API for cursors.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * Used only by exportFile, to upload the generated CSV bytes.
     */
    @Autowired
    OssClient ossClient;

    /**
     * Base domain read from the oss.oss_domain property; exportFile joins it to the exports folder
     * and file name to form the address it returns.
     */
    @Value("${oss.oss_domain}")
    String OSS_DOMAIN;

    /**
     * 将筛选条件转换为订单查询条件
     */
    public  BasicDBObject changeConditionO(JSONArray array) {
        //vip表
        DBCollection collection_v = mongoTemplate.getCollection("def_vip");
        //user表
        DBCollection collection_u = mongoTemplate.getCollection("def_user");
        //team表
        DBCollection collection_t = mongoTemplate.getCollection("def_team");

        // Stays empty when no entry produces a condition, in which case the caller's query matches
        // every order.
        BasicDBObject queryCondition = new BasicDBObject();
        //最终查询条件集合
        BasicDBList values = new BasicDBList();

        // user_name, user_phone and store_id entries are not applied directly. They are gathered
        // here and resolved together against def_user after the loop, so a later user_name or
        // user_phone entry replaces an earlier one, while store ids accumulate.
        String user_name = "";
        String user_phone = "";
        BasicDBList store_ids = new BasicDBList();

        // Each element is turned back into text and parsed, so it may be a JSONObject or a JSON
        // string. screen_key and screen_value must both be present, because toString is called on
        // them directly.
        for (int i = 0; i < array.size(); i++) {
            String info = array.get(i).toString();
            JSONObject json = JSONObject.parseObject(info);
            String screen_key = json.get("screen_key").toString();
            String screen_value = json.get("screen_value").toString();
            System.out.println(screen_value + "---筛选条件----" + screen_key);
            // Text filters only: empty values are skipped, the four date keys are left for the
            // range block further down, and search_way and is_contains_child are ignored entirely.
            if (!screen_value.equals("") && !screen_key.equals("created_date") && !screen_key.equals("logistics_time") && !screen_key.equals("pay_date") && !screen_key.equals("order_time") && !screen_key.equals("search_way") && !screen_key.equals("is_contains_child")) {
                // || 必须处理   不处理 正则不能用
                if (screen_value.startsWith("|") || screen_value.startsWith(",") || screen_value.startsWith("，") || screen_value.startsWith(" ")) {
                    // One separator is trimmed from each end before commas become '|', because an
                    // edge '|' would leave an empty alternative, which matches every value. This
                    // builder also trims a leading or trailing space.
                    screen_value = screen_value.substring(1);
                }
                if (screen_value.endsWith("|") || screen_value.endsWith(",") || screen_value.endsWith("，") || screen_value.endsWith(" ")) {
                    screen_value = screen_value.substring(0, screen_value.length() - 1);
                }
                // Example: ',abc，d.e|' trims to 'abc，d.e', both comma forms become '|' to give
                // 'abc|d.e', and El2Str1 then yields 'abc|d\.e'. Each comma-separated piece
                // becomes its own alternative, with its metacharacters escaped.
                screen_value = screen_value.replaceAll(",", "|").replaceAll("，", "|");

                // Escaping runs after the separator swap because El2Str1 leaves '|' untouched. The
                // alternation survives, while dots, brackets and other metacharacters in the
                // user's text match literally.
                screen_value = El2Str1(screen_value);

                // A VIP matches on remark_name, or on nick_name only when its remark_name is
                // empty. The matching vip_id strings then filter orders through order_vip.vip_id.
                // If no VIP matches, the $in list is empty and no order can satisfy the filter.
                if (screen_key.equals("vip_name")) {
                    BasicDBList dbList2 = new BasicDBList();
                    dbList2.add(new BasicDBObject("remark_name", new BasicDBObject("$regex", screen_value)));

                    BasicDBList dbList1 = new BasicDBList();
                    dbList1.add(new BasicDBObject("nick_name", new BasicDBObject("$regex", screen_value)));
                    dbList1.add(new BasicDBObject("remark_name", ""));

                    dbList2.add(new BasicDBObject("$and", dbList1));
                    DBCursor cursor = collection_v.find(new BasicDBObject("$or", dbList2));
                    BasicDBList dbList = new BasicDBList();
                    while (cursor.hasNext()) {
                        dbList.add(cursor.next().get("vip_id").toString());
                    }
                    values.add(new BasicDBObject("order_vip.vip_id", new BasicDBObject("$in", dbList)));

                } else if (screen_key.equals("order_product_name")) {
                    //不区分大小写
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    // The product, SKU, receiver phone and logistics keys in this chain all use
                    // the same contains-style, case-insensitive pattern, each against its own
                    // nested order field.
                    values.add(new BasicDBObject("productList.product_name", pattern));

                } else if (screen_key.equals("order_sku_code")) {
                    //不区分大小写
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    values.add(new BasicDBObject("productList.sku_code", pattern));

                } else if (screen_key.equals("vip_phone")) {
                    //不区分大小写
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    // vip_phone is matched in def_vip, not on the order. Like vip_name, it is
                    // converted into a vip_id $in list.
                    DBCursor cursor = collection_v.find(new BasicDBObject("vip_phone", pattern));
                    BasicDBList dbList = new BasicDBList();
                    while (cursor.hasNext()) {
                        dbList.add(cursor.next().get("vip_id").toString());
                    }
                    values.add(new BasicDBObject("order_vip.vip_id", new BasicDBObject("$in", dbList)));

                } else if (screen_key.equals("receiver_phone")) {
                    //不区分大小写
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    values.add(new BasicDBObject("express_info.address.phone", pattern));

                } else if (screen_key.equals("logistics_code")) {
                    //不区分大小写
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    values.add(new BasicDBObject("logisticsList.logistics_code", pattern));

                } else if (screen_key.equals("logistics_name")) {
                    //不区分大小写
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    values.add(new BasicDBObject("logisticsList.logistics_name", pattern));

                } else if (screen_key.equals("user_name")) {
                    user_name = screen_value;

                } else if (screen_key.equals("user_phone")) {
                    user_phone = screen_value;

                } else if (screen_key.equals("store_id")) {
                    // The whole processed value is added as one exact member of the store_id $in
                    // list in the def_user lookup, not as a pattern.
                    store_ids.add(screen_value);
                } else if(screen_key.equals("team_id")) {
                    //team_id 不参与筛选
                }
                else if (screen_key.equals("product_name")) {

                    //不区分大小写
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    values.add(new BasicDBObject("productList.product_name", pattern));
                } else if (screen_key.equals("pay_status") && "2".equals(screen_value)) {
                    values.add(new BasicDBObject("pay_status", "0"));

                } else if (screen_key.equals("commission_status")) {
                    //commission_status 不参与筛选
                }


                else if (screen_key.equals("team_name")) {
                            //不区分大小写
                            Pattern pattern = Pattern.compile("^.*"+screen_value+".*$", Pattern.CASE_INSENSITIVE);
                            // team_name is resolved to def_team _id strings. An order matches when
                            // any entry in its productList carries one of those team ids.
                            DBCursor cursor = collection_t.find(new BasicDBObject("name", pattern));
                            BasicDBList dbList = new BasicDBList();
                            while (cursor.hasNext()) {
                                dbList.add(cursor.next().get("_id").toString());
                            }
                            values.add(new BasicDBObject("productList.team_id", new BasicDBObject("$in", dbList)));
                        } else if (screen_key.equals("receiver_type")) {
                            // 'KD' selects every order whose receiver_type is not 'ZT', including
                            // orders with no receiver_type field, because $ne also matches missing
                            // fields. Any other value must match exactly.
                            if ("KD".equals(screen_value)) {
                                values.add(new BasicDBObject("receiver_type", new BasicDBObject("$ne", "ZT")));
                            } else {
                                values.add(new BasicDBObject("receiver_type", screen_value));
                            }
                        } else {
                            //不区分大小写
                            Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                            // Fallback for any other key: the key itself is the field name,
                            // matched with a contains-style, case-insensitive pattern.
                            values.add(new BasicDBObject(screen_key, pattern));
                        }
                    }
                // Range keys: screen_value must be a JSON object carrying both start and end
                // members. A non-empty start adds an inclusive $gte and a non-empty end adds an
                // exclusive $lt on the same field, using the strings as given. For example,
                // {start: A, end: B} yields field >= A and field < B as two separate $and entries.
                if (!screen_value.equals("") && (screen_key.equals("created_date") || screen_key.equals("logistics_time") || screen_key.equals("pay_date") || screen_key.equals("order_time"))) {
                    JSONObject date = JSON.parseObject(screen_value);
                    String start = date.get("start").toString();
                    String end = date.get("end").toString();
                    if (!start.equals("") && start != null) {
                        values.add(new BasicDBObject(screen_key, new BasicDBObject("$gte", start)));
                    }
                    if (!end.equals("") && end != null) {
                        values.add(new BasicDBObject(screen_key, new BasicDBObject("$lt", end)));
                    }

                }
        }

        // Resolves the gathered user filters in one def_user query in which every supplied
        // condition must hold: a name regex, a regex on the phone field and store membership.
        // Orders are then restricted to the resulting user_id list.
        if ("".equals(user_name) == false || "".equals(user_phone) == false || store_ids.size() > 0) {

            BasicDBObject dbObject = new BasicDBObject();
            if ("".equals(user_name) == false) {
                dbObject.put("user_name", new BasicDBObject("$regex", user_name));
            }
            if ("".equals(user_phone) == false) {
                dbObject.put("phone", new BasicDBObject("$regex", user_phone));
            }
            if (store_ids.size() > 0) {
                dbObject.put("store_id", new BasicDBObject("$in", store_ids));
            }
            DBCursor cursor = collection_u.find(dbObject);
            BasicDBList dbList = new BasicDBList();
            while (cursor.hasNext()) {
                dbList.add(cursor.next().get("user_id").toString());
            }

            values.add(new BasicDBObject("user_id", new BasicDBObject("$in", dbList)));
        }

        // $and is set only when at least one condition exists, since MongoDB rejects an empty $and
        // array.
        if (values.size() > 0) queryCondition.put("$and", values);
        return queryCondition;
    }

    /**
     * 获取合伙人信息
     */
    public PartnerGroup getAssociate(String openId) {
        // Two-step lookup: the associate with this open_id and is_active 'Y' supplies group_id,
        // which selects the partner group. Returns null when no active associate exists or no
        // group has that id.
        PartnerGroup partnerGroup = null;

        Associate associate = mongoTemplate.findOne(Query.query(Criteria.where("open_id").is(openId).and("is_active").is("Y")), Associate.class);
        if (null != associate) {
            String group_id = associate.getGroup_id();

            partnerGroup = mongoTemplate.findOne(Query.query(Criteria.where("group_id").is(group_id)), PartnerGroup.class);

        }
        return partnerGroup;
    }

    /**
     * 获取合伙人信息
     */
    public PartnerGroup getAssociateIsActive(String openId) {
        PartnerGroup partnerGroup = null;

        // Same two-step lookup as getAssociate, but without the is_active filter, so an inactive
        // associate still yields its group.
        Associate associate = mongoTemplate.findOne(Query.query(Criteria.where("open_id").is(openId)), Associate.class);
        if (null != associate) {
            String group_id = associate.getGroup_id();

            partnerGroup = mongoTemplate.findOne(Query.query(Criteria.where("group_id").is(group_id)), PartnerGroup.class);

        }
        return partnerGroup;
    }

    /**
     * 根据小程序appid获取企业编号
     */
    public String getCorpCode(String miniAppId) {

        // Returns the empty string rather than null when no corp has the given mini_appid, so
        // callers can compare the result without a null check.
        String corp_code="";
        Corp corp =mongoTemplate.findOne(Query.query(Criteria.where("mini_appid").is(miniAppId)), Corp.class);

        if(null!=corp) {
            corp_code = corp.getCorp_code();
        }

        return corp_code;
    }

    /**
     * 将筛选条件转换为查询条件
     */

    public BasicDBObject changeConditionTMC(JSONArray array) {
        //user表
        DBCollection collection_u = mongoTemplate.getCollection("def_user");
        //team表
        DBCollection collection_t = mongoTemplate.getCollection("def_team");

        // Builds a flat $and like changeConditionO, but user_name and team_name are resolved
        // inside the loop instead of being gathered, and activity_time is kept out of the text
        // branch because it has its own range block.
        BasicDBObject queryCondition = new BasicDBObject();
        //最终查询条件集合
        BasicDBList values = new BasicDBList();

        for (int i = 0; i < array.size(); i++) {
            String info = array.get(i).toString();
            JSONObject json = JSONObject.parseObject(info);
            String screen_key = json.get("screen_key").toString();
            String screen_value = json.get("screen_value").toString();
            if (!screen_value.equals("") && !screen_key.equals("created_date") && !screen_key.equals("logistics_time") && !screen_key.equals("pay_date") && !screen_key.equals("order_time") && !screen_key.equals("search_way") && !screen_key.equals("is_contains_child") && !screen_key.equals("activity_time")) {
                System.out.println(screen_value + "---筛选条件----" + screen_key);
                // || 必须处理   不处理 正则不能用
                if (screen_value.startsWith("|") || screen_value.startsWith(",") || screen_value.startsWith("，")) {
                    // Unlike changeConditionO, spaces are not trimmed here; only '|' and the two
                    // comma forms are removed from each end.
                    screen_value = screen_value.substring(1);
                }
                if (screen_value.endsWith("|") || screen_value.endsWith(",") || screen_value.endsWith("，")) {
                    screen_value = screen_value.substring(0, screen_value.length() - 1);
                }
                screen_value = screen_value.replaceAll(",", "|").replaceAll("，", "|");
                screen_value = El2Str1(screen_value);
                // user_name is resolved per entry, so two user_name entries add two separate
                // user_id $in conditions, and both must hold.
                if (screen_key.equals("user_name")) {
                    BasicDBObject dbObject = new BasicDBObject();
                    dbObject.put("user_name", new BasicDBObject("$regex", screen_value));
                    DBCursor cursor = collection_u.find(dbObject);
                    BasicDBList dbList = new BasicDBList();
                    while (cursor.hasNext()) {
                        dbList.add(cursor.next().get("user_id").toString());
                    }
                    values.add(new BasicDBObject("user_id", new BasicDBObject("$in", dbList)));
                } else if (screen_key.equals("team_id")) {
                    // team_id and commission_status are exact matches. commission_status filters
                    // the stored field named status.
                    values.add(new BasicDBObject("team_id", screen_value));

                } else if (screen_key.equals("commission_status")) {
                    values.add(new BasicDBObject("status", screen_value));

                }
                else if (screen_key.equals("team_name")) {
                    //不区分大小写
                    Pattern pattern = Pattern.compile("^.*"+screen_value+".*$", Pattern.CASE_INSENSITIVE);
                    // team_name becomes a team_id $in list built from the _id strings of matching
                    // def_team documents. An empty list means no record passes this filter.
                    DBCursor cursor = collection_t.find(new BasicDBObject("name", pattern));
                    BasicDBList dbList = new BasicDBList();
                    while (cursor.hasNext()) {
                        dbList.add(cursor.next().get("_id").toString());
                    }
                    values.add(new BasicDBObject("team_id", new BasicDBObject("$in", dbList)));
                } else {
                    //不区分大小写
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    values.add(new BasicDBObject(screen_key, pattern));
                }
            }
            if (!screen_value.equals("") && (screen_key.equals("created_date") || screen_key.equals("logistics_time") || screen_key.equals("pay_date") || screen_key.equals("order_time"))) {
                // order_time ranges are applied to the order_datetime field. The other three date
                // keys keep their own names.
                if(screen_key.equals("order_time"))screen_key="order_datetime";
                JSONObject date = JSON.parseObject(screen_value);
                String start = date.get("start").toString();
                String end = date.get("end").toString();
                if (!start.equals("") && start != null) {
                    values.add(new BasicDBObject(screen_key, new BasicDBObject("$gte", start)));
                }
                if (!end.equals("") && end != null) {
                    values.add(new BasicDBObject(screen_key, new BasicDBObject("$lt", end)));
                }

            }
            // activity_time splits its range across two fields: start bounds start_time from below
            // (inclusive) and end bounds end_time from above (exclusive). A record qualifies when
            // it starts no earlier than start and ends before end.
            if (screen_key.equals("activity_time") && !screen_value.equals("")) {
                JSONObject date = JSON.parseObject(screen_value);
                String start = date.get("start").toString();
                String end = date.get("end").toString();
                if (!start.equals("") && start != null) {
                    values.add(new BasicDBObject("start_time", new BasicDBObject("$gte", start)));
                }
                if (!end.equals("") && end != null) {
                    values.add(new BasicDBObject("end_time", new BasicDBObject("$lt", end)));
                }

            }

        }
        if (values.size() > 0) queryCondition.put("$and", values);
        return queryCondition;
    }

    /**
     * 将筛选条件转换为查询条件
     */
    public  BasicDBObject changeCondition(JSONArray array){
        // Handles loosely formed entries: a missing screen_key or screen_value defaults to the
        // empty string, and an entry with an empty value adds nothing in any branch.
        BasicDBObject queryCondition = new BasicDBObject();
        //最终查询条件集合
        BasicDBList values = new BasicDBList();

        for (int i = 0; i < array.size(); i++) {
            String info = array.get(i).toString();
            JSONObject json = JSONObject.parseObject(info);
            String screen_key="";
            String screen_value ="";
            if(json.get("screen_key")!=null) {
             screen_key = json.get("screen_key").toString();
            }
            // Range keys (anything containing date or time, plus amt_trade and num_trade) and the
            // store, area, name and focus keys keep the raw text, because they are parsed as JSON,
            // split or compared exactly. Other values go through StringUtils.handleStr. This check
            // reads screen_key again directly, so an entry with a screen_value must also carry
            // screen_key.
            if(json.get("screen_value")!=null) {
                if(json.get("screen_key").toString().contains("date")||json.get("screen_key").toString().contains("time")||json.get("screen_key").toString().equals("amt_trade")||json.get("screen_key").toString().equals("num_trade")||"store_status".equals(screen_key)||"store_name".equals(screen_key)||"focus_public_account".equals(screen_key)||"area_id".equals(screen_key)||"name".equals(screen_key)){
                   screen_value = json.getString("screen_value");
                }else{
                screen_value = StringUtils.handleStr(json.get("screen_value").toString());
                }
            }
                log.info(screen_key +"--------"+screen_value);
            // Only keys without special handling reach the regex branch. Each excluded key has a
            // dedicated block below, and any key ending in date or time is treated as a range.
            if (!screen_value.equals("") && !screen_key.endsWith("date") && !screen_key.endsWith("time")&&!screen_key.endsWith("logistics_code")&&!"on_sale".equals(screen_key)&&!"is_bing".equals(screen_key)&&!"amt_trade".equals(screen_key)&&!"num_trade".equals(screen_key)&&!"store_status".equals(screen_key)&&!"store_name".equals(screen_key)&&!"focus_public_account".equals(screen_key)&&!"area_id".equals(screen_key)&&!"name".equals(screen_key)) {
                System.out.println(screen_value + "---筛选条件----" + screen_key);
                // || 必须处理   不处理 正则不能用
                if (screen_value.startsWith("|") || screen_value.startsWith(",") || screen_value.startsWith("，")) {
                    screen_value = screen_value.substring(1);
                }
                if (screen_value.endsWith("|") || screen_value.endsWith(",") || screen_value.endsWith("，")) {
                    screen_value = screen_value.substring(0, screen_value.length() - 1);
                }
                // Newlines and spaces are separators here too, so 'a b' followed by a newline and
                // 'c' becomes 'a|b|c', which matches values containing any of the three words.
                screen_value = screen_value.replaceAll(",", "|").replaceAll("，", "|").replaceAll("\n", "|").replaceAll(" ","|");

                screen_value = El2Str1(screen_value);

                //不区分大小写
                Pattern pattern = Pattern.compile("^.*"+screen_value+".*$", Pattern.CASE_INSENSITIVE);
                    values.add(new BasicDBObject(screen_key, pattern));
                }

            if("on_sale".equals(screen_key)&&StringUtils.isNotNull(screen_value)){
                // on_sale is an exact integer match; a non-numeric value makes Integer.parseInt
                // throw NumberFormatException.
                values.add(new BasicDBObject(screen_key, Integer.parseInt(screen_value)));
            }
            if("name".equals(screen_key)&&StringUtils.isNotNull(screen_value)){
                // name is split on single spaces, and the pieces are matched exactly with $in,
                // with no pattern or escaping. Because the raw value is used, commas are not
                // separators for this key.
                String[] strings = screen_value.split(" ");
                values.add(new BasicDBObject(screen_key, new BasicDBObject("$in",strings)));
            }
            if("focus_public_account".equals(screen_key)){
                // '2' matches documents whose focus_public_account is '2', null, missing or empty,
                // since a null member of $in also matches absent fields. '1' matches only '1'. Any
                // other value adds no condition.
                if("2".equals(screen_value)){
                    values.add(new BasicDBObject(screen_key, new BasicDBObject("$in",Arrays.asList("2",null,""))));
                }else if("1".equals(screen_value)){
                    values.add(new BasicDBObject(screen_key, "1"));
                }
            }
            if("area_id".equals(screen_key)&&StringUtils.isNotNull(screen_value)){
               // area_id is resolved through the active stores of that area, and the filter
               // becomes a store_id $in over their _id strings. When the area has no active store,
               // no condition is added, so this entry then narrows nothing.
               Query queryStore  = new Query(Criteria.where("area_id").is(screen_value).and("is_active").is("Y"));
               List<Store> stores = mongoTemplate.find(queryStore,Store.class);
               if(!ObjectUtils.isEmpty(stores)){
                   List<String> ids = new ArrayList<>();
                   for(Store s:stores){
                       ids.add(s.get_id().toString());
                   }
                   values.add(new BasicDBObject("store_id", new BasicDBObject("$in",ids)));
               }
            }
           if("is_bing".equals(screen_key)&&StringUtils.isNotNull(screen_value)){
                if("Y".equals(screen_value)){
                    // 'Y' keeps documents with a non-null open_id. Any other value keeps those
                    // whose open_id is null or absent, because a null equality match also matches
                    // missing fields.
                    values.add(new BasicDBObject("open_id", new BasicDBObject("$ne",null)));
                }else{
                    values.add(new BasicDBObject("open_id",null));
                }
            }
           if(screen_key.equals("logistics_code")&&StringUtils.isNotNull(screen_value)){
               // logistics_code matches the nested logistics_info field with an escaped,
               // case-sensitive $regex. Commas are not turned into alternatives for this key.
               values.add(new BasicDBObject("logistics_info.logistics_code", new BasicDBObject("$regex",El2Str1(screen_value))));
            }
            // Any key ending in date or time is a range: start gives $gte and end gives an
            // exclusive $lt. The JSON must carry both start and end members, even if one of them
            // is empty.
            if(screen_key.endsWith("date")||screen_key.endsWith("time")){
                log.info(screen_key +"--------"+screen_value);
                if(StringUtils.isNotNull(screen_value)){
                    log.info(screen_key +"---isnotnull-----"+screen_value);
                    JSONObject date = JSON.parseObject(screen_value);
                    String start = date.get("start").toString();
                    String end = date.get("end").toString();
                    if (!start.equals("") && start != null) {
                        values.add(new BasicDBObject(screen_key, new BasicDBObject("$gte", start)));
                    }
                    if (!end.equals("") && end != null) {
                        values.add(new BasicDBObject(screen_key, new BasicDBObject("$lt", end)));
                    }
                }
            }
            // amt_trade and num_trade use the same JSON range shape, but the upper bound is an
            // inclusive $lte. Both bounds are passed as the strings given, not parsed as numbers.
            if(("amt_trade").equals(screen_key)||("num_trade").equals(screen_key)){
                log.info(screen_key +"--------"+screen_value);
                if(StringUtils.isNotNull(screen_value)){
                    log.info(screen_key +"---isnotnull-----"+screen_value);
                    JSONObject date = JSON.parseObject(screen_value);
                    String start = date.get("start").toString();
                    String end = date.get("end").toString();
                    if (!start.equals("") && start != null) {
                        values.add(new BasicDBObject(screen_key, new BasicDBObject("$gte", start)));
                    }
                    if (!end.equals("") && end != null) {
                        values.add(new BasicDBObject(screen_key, new BasicDBObject("$lte", end)));
                    }
                }
            }
            if(("store_status").equals(screen_key)&& StringUtils.isNotNull(screen_value)){
                // store_status and store_name both arrive as comma-separated store ids and both
                // filter store_id with $in. Two such entries add two conditions, and both must
                // hold.
                values.add(new BasicDBObject("store_id", new BasicDBObject("$in", screen_value.split(","))));
            }
            if(("store_name").equals(screen_key)&& StringUtils.isNotNull(screen_value)){
                values.add(new BasicDBObject("store_id", new BasicDBObject("$in", screen_value.split(","))));
            }

        }
        if(values.size()>0) queryCondition.put("$and",values);
        return queryCondition;
    }

    /**
     * 将筛选条件转换为查询条件
     */
    public BasicDBObject changeConditionV2(JSONArray array) {
        // Same pipeline as changeCondition, with fewer special keys: store_status, store_name,
        // focus_public_account, area_id and name get no dedicated handling here, so they are
        // matched as contains patterns like any other text key.
        BasicDBObject queryCondition = new BasicDBObject();
        //最终查询条件集合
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
                // Only the range keys bypass StringUtils.handleStr in this builder.
                if (json.get("screen_key").toString().contains("date") || json.get("screen_key").toString().contains("time") || json.get("screen_key").toString().equals("amt_trade") || json.get("screen_key").toString().equals("num_trade")) {
                    screen_value = json.getString("screen_value");
                } else {
                    screen_value = StringUtils.handleStr(json.get("screen_value").toString());
                }
            }
            log.info(screen_key + "--------" + screen_value);
            if (!screen_value.equals("") && !screen_key.endsWith("date") && !screen_key.endsWith("time") && !screen_key.endsWith("logistics_code") && !"on_sale".equals(screen_key) && !"is_bing".equals(screen_key) && !"amt_trade".equals(screen_key) && !"num_trade".equals(screen_key)) {
                System.out.println(screen_value + "---筛选条件----" + screen_key);
                // || 必须处理   不处理 正则不能用
                if (screen_value.startsWith("|") || screen_value.startsWith(",") || screen_value.startsWith("，")) {
                    screen_value = screen_value.substring(1);
                }
                if (screen_value.endsWith("|") || screen_value.endsWith(",") || screen_value.endsWith("，")) {
                    screen_value = screen_value.substring(0, screen_value.length() - 1);
                }
                screen_value = screen_value.replaceAll(",", "|").replaceAll("，", "|").replaceAll("\n", "|").replaceAll(" ", "|");

                screen_value = El2Str1(screen_value);

                //不区分大小写
                Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                values.add(new BasicDBObject(screen_key, pattern));
            }

            if ("on_sale".equals(screen_key) && StringUtils.isNotNull(screen_value)) {
                values.add(new BasicDBObject(screen_key, Integer.parseInt(screen_value)));
            }
            if ("is_bing".equals(screen_key) && StringUtils.isNotNull(screen_value)) {
                if ("Y".equals(screen_value)) {
                    values.add(new BasicDBObject("open_id", new BasicDBObject("$ne", null)));
                } else {
                    values.add(new BasicDBObject("open_id", null));
                }
            }
            if (screen_key.equals("logistics_code") && StringUtils.isNotNull(screen_value)) {
                values.add(new BasicDBObject("logistics_info.logistics_code", new BasicDBObject("$regex", El2Str1(screen_value))));
            }
            if (screen_key.endsWith("date") || screen_key.endsWith("time")) {
                log.info(screen_key + "--------" + screen_value);
                if (StringUtils.isNotNull(screen_value)) {
                    log.info(screen_key + "---isnotnull-----" + screen_value);
                    JSONObject date = JSON.parseObject(screen_value);
                    String start = date.get("start").toString();
                    String end = date.get("end").toString();
                    if (!start.equals("") && start != null) {
                        values.add(new BasicDBObject(screen_key, new BasicDBObject("$gte", start)));
                    }
                    if (!end.equals("") && end != null) {
                        values.add(new BasicDBObject(screen_key, new BasicDBObject("$lt", end)));
                    }
                }
            }
            if((("amt_trade").equals(screen_key)||("num_trade").equals(screen_key))){
                log.info(screen_key +"--------"+screen_value);
                if(StringUtils.isNotNull(screen_value)){
                    log.info(screen_key +"---isnotnull-----"+screen_value);
                    JSONObject date = JSON.parseObject(screen_value);
                    String start = date.get("start").toString();
                    String end = date.get("end").toString();
                    if (!start.equals("") && start != null) {
                        values.add(new BasicDBObject(screen_key, new BasicDBObject("$gte", start)));
                    }
                    if (!end.equals("") && end != null) {
                        values.add(new BasicDBObject(screen_key, new BasicDBObject("$lte", end)));
                    }
                }
            }

        }
        if (values.size() > 0) queryCondition.put("$and", values);
        return queryCondition;
    }

    /**
     * 将筛选条件转换为会员查询条件
     */
    public BasicDBObject changeConditionTargetVip(JSONArray array, String corp_code){

        // Three keys are pulled out before delegating: order_no and product_id are resolved
        // through def_order and user_name through def_user. Every other non-empty entry is passed
        // to changeCondition as it is. A later entry for one of the three keys replaces an earlier
        // one.
        String order_no="";
        String product_id="";
        String user_name="";

        JSONArray new_array = new JSONArray();
        for(int i=0;i<array.size();i++){
            JSONObject json = array.getJSONObject(i);
            String screen_key = json.get("screen_key").toString();
            String screen_value = json.get("screen_value").toString();
            if(!screen_value.equals("")){
                if("order_no".equals(screen_key)){
                    order_no=screen_value;
                }else if("product_id".equals(screen_key)){
                    product_id=screen_value;
                }else if("user_name".equals(screen_key)&& StringUtils.isNotNull(screen_value)){
                    user_name=screen_value;
                }else{
                    new_array.add(json);
                }
            }
        }

        // The changeCondition result holds at most a $and key, so the keys added below sit beside
        // it at top level and are combined with it as an implicit AND.
        BasicDBObject queryCondition = changeCondition(new_array);
        queryCondition.put("is_active","Y");


        // order_no must match exactly, while product_id becomes a case-insensitive contains
        // pattern with comma alternatives. Only orders that carry an order_vip contribute, and
        // their vip ids restrict the VIPs returned.
        if(StringUtils.isNotNull(order_no)|| StringUtils.isNotNull(product_id)){
            BasicDBObject query_order=new BasicDBObject();
            if(StringUtils.isNotNull(order_no))query_order.put("order_no",order_no);
            if(StringUtils.isNotNull(product_id)){
                product_id = product_id.replaceAll(",", "|").replaceAll("，", "|");

                product_id = El2Str1(product_id);
                //不区分大小写
                Pattern pattern = Pattern.compile("^.*"+product_id+".*$", Pattern.CASE_INSENSITIVE);
                query_order.put("productList.product_id",pattern);
            }
            query_order.put("order_vip",new BasicDBObject("$ne",null));
            DBCursor cursor = mongoTemplate.getCollection("def_order").find(query_order);
            BasicDBList dbList = new BasicDBList();
            while (cursor.hasNext()) {
                DBObject object = cursor.next();
                // order_vip is turned into JSON text and reparsed to read vip_id. A VIP appears
                // once per matching order, which does not change the $in result.
                String vip_id = JSONObject.parseObject(object.get("order_vip").toString()).getString("vip_id");
                dbList.add(vip_id);
            }
            queryCondition.put("vip_id", new BasicDBObject("$in",dbList));
        }
        BasicDBList list_u = new BasicDBList();
        BasicDBObject dbObject = new BasicDBObject();
        if(StringUtils.isNotNull(user_name)){
            // The user name is escaped but not split on commas, and this $regex match is
            // case-sensitive. The matching user ids restrict VIPs by their user_id.
            dbObject.put("user_name", new BasicDBObject("$regex",El2Str1(user_name)));
            DBCursor cursor_u = mongoTemplate.getCollection("def_user").find(dbObject);
            while (cursor_u.hasNext()) {
                list_u.add(cursor_u.next().get("user_id").toString());
            }
            queryCondition.put("user_id", new BasicDBObject("$in",list_u));
        }
        // Set last, so the result is always scoped to the given corp_code.
        queryCondition.put("corp_code",corp_code);
        return queryCondition;
    }


    /**
     * Makes user text safe to embed in a regex while keeping '|' as the alternation operator. '$'
     * is deleted outright; backslash, '*', parentheses, square and curly brackets, '+', '?', '.'
     * and '^' are backslash-escaped. The backslash is handled first, because doing it later would
     * double the backslashes just added for the other characters. Example: 'a.b(c)$' becomes
     * 'a\.b\(c\)'.
     */
    public  static String El2Str1(String el) {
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
     * Drains the iterator into a new raw ArrayList in iteration order. The iterator is exhausted
     * afterwards, and an empty iterator gives an empty list.
     */
    public static ArrayList iteratorToArray(Iterator iterator) {
        ArrayList arrayList = new ArrayList();
        while (iterator.hasNext()) {
            arrayList.add(iterator.next());
        }
        return arrayList;
    }

    /**
     * Map keys are the column titles and map values are the JSON field names read from each row.
     * The header and every row walk the same keySet, so column order follows the map's iteration
     * order. Every cell is quoted and followed by a comma, a newline is written before each data
     * row, and an empty array produces a header-only file.
     */
    public String exportFile(JSONArray array, Map<String,String> map, String name) throws Exception {
        StringBuilder sb =new StringBuilder();
        for (String key : map.keySet()) {
            sb.append("\"").append(key).append("\"").append(",");
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            sb.append("\n");
            for (String key : map.keySet()) {
                String map_value = map.get(key);

                // A missing field becomes an empty cell; getString also renders non-string values
                // such as numbers as text.
                String value = object.getString(map_value)!=null?object.getString(map_value):"";
                // Known codes for trade_type, order_status and pay_status are replaced by display
                // labels. Codes not listed pass through unchanged: for example, pay_status '0.5'
                // gets its own label while '4' stays '4'.
                if (map_value.equals("trade_type")) {
                    if (value.equals("online")) {
                        value = "在线交易";
                    } else if (value.equals("offline_1")) {
                        value = "现货交易（邮寄）";
                    } else if (value.equals("offline_2")) {
                        value = "现货交易（自提）";
                    }else if (value.equals("bankroll")) {
                        value = "押金代发";
                    }
                }
                if (map_value.equals("order_status")) {
                    if (value.equals("0")) {
                        value = "未发货";
                    } else if (value.equals("1")) {
                        value = "已发货";
                    } else if (value.equals("2")) {
                        value = "已收货";
                    }
                }
                if (map_value.equals("pay_status")) {
                    if (value.equals("0")) {
                        value = "未支付";
                    } else if (value.equals("0.5")) {
                        value = "待付尾款";
                    }else if (value.equals("1")) {
                        value = "已支付";
                    }else if (value.equals("2")) {
                        value = "支付过期";
                    }else if (value.equals("3")) {
                        value = "已退款";
                    }
                }
                if (map_value.equals("is_active")) {
                    if (value.equals("Y")) {
                        value = "否";
                    } else {
                        value = "是";
                    }
                }
                // Embedded double quotes are doubled, the CSV escape inside a quoted cell, so a
                // value holding one quote character is written with two.
                value = value.replace("\"", "\"\"");
                // For these three fields a tab is appended inside the quotes, so the cell is not a
                // bare digit string. This keeps spreadsheet tools from reformatting long codes
                // such as transaction ids.
                if(map_value.equals("transaction_id")||map_value.equals("logistics_code")||map_value.equals("vip_name")){
                    sb.append("\"").append(value+"\t").append("\"").append(",");
                }else{
                    sb.append("\"").append(value).append("\"").append(",");
                }
            }
        }
        long current_sys = System.currentTimeMillis();
        // The file name joins the export name, the current time formatted with
        // TimeUtils.DATETIME_FORMAT_DATE_NO and five random upper-case letters or digits. Repeated
        // exports of one name within the same time unit therefore still differ in most cases.
        String file_name = new StringBuffer(name).append("_").append(TimeUtils.getTime(current_sys, TimeUtils.DATETIME_FORMAT_DATE_NO))
                .append("_").append(RandomStringUtils.randomAlphanumeric(5).toUpperCase()).append(".csv")
                .toString();
        // The whole CSV is held in memory, encoded as GB18030 bytes, and streamed to the exports
        // folder named after the export.
        ByteArrayInputStream is = new ByteArrayInputStream(sb.toString().getBytes("gb18030"));
        ossClient.passFileStrem(file_name, "exports/" + name + "/", is);
        // The returned address repeats the folder and file name used for the upload, prefixed with
        // OSS_DOMAIN.
        return new StringBuilder().append(OSS_DOMAIN).append("/").append("exports/").append(name).append("/")
                .append(file_name).toString();

    }

    /**
     * Each array element is a group with is_exclude and a condition list. A group whose is_exclude
     * is 'N' becomes $and of its conditions plus fix_query and joins an $or of include groups. Any
     * other is_exclude value, including a missing one, negates each condition, adds $nor of
     * fix_query and becomes one $or entry of the top-level $and; by De Morgan that $or equals
     * NOT(all conditions AND fix_query).
     */
    public BasicDBObject transCondition(JSONArray array,BasicDBObject fix_query,String collection_name){
        BasicDBList list_and = new BasicDBList();
        BasicDBList list_or = new BasicDBList();

        for(int i=0;i<array.size();i++){
                JSONObject condition = array.getJSONObject(i);
                String is_exclude = condition.getString("is_exclude");
                JSONArray condition_array = condition.getJSONArray("condition");
                BasicDBList values = new BasicDBList();
                for(int j=0;j<condition_array.size();j++) {
                    String key = condition_array.getJSONObject(j).getString("screen_key");
                    String screen_value = condition_array.getJSONObject(j).getString("screen_value");
                    // con starts empty and is added only when a branch fills it. Each entry must
                    // carry screen_key and screen_value, since both are used directly.
                    BasicDBObject con = new BasicDBObject();
                    if (!screen_value.equals("") && !key.endsWith("date") && !key.endsWith("time")) {
                        // || 必须处理   不处理 正则不能用
                        if (screen_value.startsWith("|") || screen_value.startsWith(",") || screen_value.startsWith("，")) {
                            screen_value = screen_value.substring(1);
                        }
                        if (screen_value.endsWith("|") || screen_value.endsWith(",") || screen_value.endsWith("，")) {
                            screen_value = screen_value.substring(0, screen_value.length() - 1);
                        }
                        screen_value = screen_value.replaceAll(",", "|").replaceAll("，", "|").replaceAll("\n", "|").replaceAll(" ", "|");
                        screen_value = El2Str1(screen_value);

                        //不区分大小写
                        Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                        // user_name is resolved through def_user with the case-insensitive
                        // pattern. Include groups keep the matched user ids with $in; exclude
                        // groups reject them with $nin.
                        if ("user_name".equals(key)) {
                            BasicDBList list_u = new BasicDBList();
                            BasicDBObject dbObject = new BasicDBObject();
                            dbObject.put(key, pattern);
                            DBCursor cursor_u = mongoTemplate.getCollection("def_user").find(dbObject);
                            while (cursor_u.hasNext()) {
                                list_u.add(cursor_u.next().get("user_id").toString());
                            }
                            if ("N".equals(is_exclude)) {
                                con = new BasicDBObject("user_id", new BasicDBObject("$in", list_u));
                            } else {
                                con = new BasicDBObject("user_id", new BasicDBObject("$nin", list_u));
                            }
                        }else if("order_no".equals(key)&&collection_name.equals("def_vip")){
                            //区分大小写
                            BasicDBObject query_order=new BasicDBObject();
                            query_order.put("order_no",new BasicDBObject("$regex",screen_value));
                            query_order.put("order_vip",new BasicDBObject("$ne",null));
                            DBCursor cursor = mongoTemplate.getCollection("def_order").find(query_order);
                            BasicDBList dbList = new BasicDBList();
                            while (cursor.hasNext()) {
                                DBObject object = cursor.next();
                                String vip_id = JSONObject.parseObject(object.get("order_vip").toString()).getString("vip_id");
                                dbList.add(vip_id);
                            }
                            if ("N".equals(is_exclude)) {
                                con = new BasicDBObject("vip_id", new BasicDBObject("$in", dbList));
                            } else {
                                con = new BasicDBObject("vip_id", new BasicDBObject("$nin", dbList));
                            }
                        }else if("product_name".equals(key)&&collection_name.equals("def_vip")){
                            BasicDBObject query_order=new BasicDBObject();
                            query_order.put("productList.product_name",pattern);
                            query_order.put("order_vip",new BasicDBObject("$ne",null));
                            DBCursor cursor = mongoTemplate.getCollection("def_order").find(query_order);
                            BasicDBList dbList = new BasicDBList();
                            while (cursor.hasNext()) {
                                DBObject object = cursor.next();
                                String vip_id = JSONObject.parseObject(object.get("order_vip").toString()).getString("vip_id");
                                dbList.add(vip_id);
                            }
                            if ("N".equals(is_exclude)) {
                                con = new BasicDBObject("vip_id", new BasicDBObject("$in", dbList));
                            } else {
                                con = new BasicDBObject("vip_id", new BasicDBObject("$nin", dbList));
                            }
                        } else if ("N".equals(is_exclude)) {
                            con = new BasicDBObject(key, pattern);
                        } else {
                            BasicDBList dbList = new BasicDBList();
                            dbList.add(new BasicDBObject(key, pattern));
                            con = new BasicDBObject("$nor", dbList);
                        }
                    } else if (!screen_value.equals("") && (key.endsWith("date") || key.endsWith("time"))) {
                        // The range value is a JSON object with start and end. Start and end
                        // produce separate conditions on the same key.
                        JSONObject date = JSONObject.parseObject(screen_value);
                        String start = date.get("start").toString();
                        String end = date.get("end").toString();
                        if (!start.equals("") && start != null) {
                            if ("N".equals(is_exclude)) {
                                con = new BasicDBObject(key, new BasicDBObject("$gte", start));
                            } else {
                                con = new BasicDBObject(key, new BasicDBObject("$not", new BasicDBObject("$gte", start)));
                            }
                        }
                        if (!end.equals("") && end != null) {
                            // When both bounds exist, the start condition is pushed here before
                            // con is replaced by the end condition, which the shared add after
                            // this block picks up. In an exclude group each bound is wrapped in
                            // $not, so the group's $or accepts values below start or at or after
                            // end, that is, outside the range.
                            if (!con.isEmpty()) values.add(con);
                            if ("N".equals(is_exclude)) {
                                con = new BasicDBObject(key, new BasicDBObject("$lt", end));
                            } else {
                                con = new BasicDBObject(key, new BasicDBObject("$not", new BasicDBObject("$lt", end)));
                            }
                        }
                    }
                    if (!con.isEmpty()) values.add(con);
                }
                // Example: an include group {store_id contains A} and an exclude group {vip_sex
                // contains M} give $or:[ $and:[store_id~A, fix_query] ] and $and:[ $or:[
                // $nor:[vip_sex~M], $nor:[fix_query] ] ]. That keeps documents in store A that
                // satisfy fix_query, minus those whose sex matches M.
                if ("N".equals(is_exclude)) {
                    values.add(fix_query);
                    list_or.add(new BasicDBObject("$and", values));

                } else {
                    BasicDBList dbList = new BasicDBList();
                    dbList.add(fix_query);
                    values.add(new BasicDBObject("$nor",dbList));
                    list_and.add(new BasicDBObject("$or", values));
                }

        }
        // An empty array leaves both lists empty and returns an empty query, which matches every
        // document.
        BasicDBObject query = new BasicDBObject();
        if(list_or.size()>0)query.put("$or",list_or);
        if(list_and.size()>0)query.put("$and",list_and);

        return query;
    }


    /**
     * Same include and exclude grouping as transCondition, with two differences: keys ending in
     * trade join the date and time keys as JSON ranges, and vip_sex, user_id, vip_phone, vip_name,
     * store_id and vip_id are matched directly on the document.
     */
    public BasicDBObject transConditionV3(JSONArray array,BasicDBObject fix_query,String collection_name){
        BasicDBList list_and = new BasicDBList();
        BasicDBList list_or = new BasicDBList();

        for(int i=0;i<array.size();i++){
            JSONObject condition = array.getJSONObject(i);
            String is_exclude = condition.getString("is_exclude");
            JSONArray condition_array = condition.getJSONArray("condition");
            BasicDBList values = new BasicDBList();
            for(int j=0;j<condition_array.size();j++) {
                String key = condition_array.getJSONObject(j).getString("screen_key");
                String screen_value = condition_array.getJSONObject(j).getString("screen_value");
                BasicDBObject con = new BasicDBObject();
                if (!screen_value.equals("") && !key.endsWith("date") && !key.endsWith("time")&&!key.endsWith("trade")) {
                    // || 必须处理   不处理 正则不能用
                    if (screen_value.startsWith("|") || screen_value.startsWith(",") || screen_value.startsWith("，")) {
                        screen_value = screen_value.substring(1);
                    }
                    if (screen_value.endsWith("|") || screen_value.endsWith(",") || screen_value.endsWith("，")) {
                        screen_value = screen_value.substring(0, screen_value.length() - 1);
                    }
                    screen_value = screen_value.replaceAll(",", "|").replaceAll("，", "|").replaceAll("\n", "|").replaceAll(" ", "|");
                    screen_value = El2Str1(screen_value);

                    //不区分大小写
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    // For these direct fields an include group uses the contains pattern, but an
                    // exclude group compares the processed text with $ne instead of negating the
                    // pattern.
                    if ("vip_sex".equals(key)||"user_id".equals(key)||"vip_phone".equals(key)||"vip_name".equals(key)||"store_id".equals(key)||"vip_id".equals(key)) {
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject(key, pattern);
                        } else {
                            con = new BasicDBObject(key, new BasicDBObject("$ne",screen_value));
                        }
                        // Each branch in this chain adds its own condition as soon as it is built,
                        // so no shared add follows the if chain.
                        if (!con.isEmpty()) values.add(con);
                    }
                    else if ("user_name".equals(key)) {
                        BasicDBList list_u = new BasicDBList();
                        BasicDBObject dbObject = new BasicDBObject();
                        dbObject.put(key, pattern);
                        DBCursor cursor_u = mongoTemplate.getCollection("def_user").find(dbObject);
                        while (cursor_u.hasNext()) {
                            list_u.add(cursor_u.next().get("user_id").toString());
                        }
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject("user_id", new BasicDBObject("$in", list_u));
                        } else {
                            con = new BasicDBObject("user_id", new BasicDBObject("$nin", list_u));
                        }
                        if (!con.isEmpty()) values.add(con);
                    }else if("order_no".equals(key)&&collection_name.equals("def_vip")){
                        //区分大小写
                        BasicDBObject query_order=new BasicDBObject();
                        query_order.put("order_no",new BasicDBObject("$regex",screen_value));
                        query_order.put("order_vip",new BasicDBObject("$ne",null));
                        DBCursor cursor = mongoTemplate.getCollection("def_order").find(query_order);
                        BasicDBList dbList = new BasicDBList();
                        while (cursor.hasNext()) {
                            DBObject object = cursor.next();
                            String vip_id = JSONObject.parseObject(object.get("order_vip").toString()).getString("vip_id");
                            dbList.add(vip_id);
                        }
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject("vip_id", new BasicDBObject("$in", dbList));
                        } else {
                            con = new BasicDBObject("vip_id", new BasicDBObject("$nin", dbList));
                        }
                        if (!con.isEmpty()) values.add(con);
                    }else if("product_name".equals(key)&&collection_name.equals("def_vip")){
                        BasicDBObject query_order=new BasicDBObject();
                        query_order.put("productList.product_name",pattern);
                        query_order.put("order_vip",new BasicDBObject("$ne",null));
                        DBCursor cursor = mongoTemplate.getCollection("def_order").find(query_order);
                        BasicDBList dbList = new BasicDBList();
                        while (cursor.hasNext()) {
                            DBObject object = cursor.next();
                            String vip_id = JSONObject.parseObject(object.get("order_vip").toString()).getString("vip_id");
                            dbList.add(vip_id);
                        }
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject("vip_id", new BasicDBObject("$in", dbList));
                        } else {
                            con = new BasicDBObject("vip_id", new BasicDBObject("$nin", dbList));
                        }
                        if (!con.isEmpty()) values.add(con);
                    } else if ("N".equals(is_exclude)) {
                        con = new BasicDBObject(key, pattern);
                        if (!con.isEmpty()) values.add(con);
                    } else {
                        BasicDBList dbList = new BasicDBList();
                        dbList.add(new BasicDBObject(key, pattern));
                        con = new BasicDBObject("$nor", dbList);
                        if (!con.isEmpty()) values.add(con);
                    }
                } else if (!screen_value.equals("") && (key.endsWith("date") || key.endsWith("time")||key.endsWith("trade"))) {
                    JSONObject date = JSONObject.parseObject(screen_value);
                    String start = date.get("start").toString();
                    String end = date.get("end").toString();
                    // Each bound is added as soon as it is built, so with both bounds present the
                    // group receives two conditions. In an exclude group they become $not
                    // conditions inside the group's $or.
                    if (!start.equals("") && start != null) {
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject(key, new BasicDBObject("$gte", start));
                        } else {
                            con = new BasicDBObject(key, new BasicDBObject("$not", new BasicDBObject("$gte", start)));
                        }
                        if (!con.isEmpty()) values.add(con);
                    }
                    if (!end.equals("") && end != null) {
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject(key, new BasicDBObject("$lt", end));
                        } else {
                            con = new BasicDBObject(key, new BasicDBObject("$not", new BasicDBObject("$lt", end)));
                        }
                        if (!con.isEmpty()) values.add(con);
                    }
                }
            }
            // fix_query is the same object reference in every group, so changing it after this
            // call changes every group in the returned query.
            if ("N".equals(is_exclude)) {
                values.add(fix_query);
                list_or.add(new BasicDBObject("$and", values));

            } else {
                BasicDBList dbList = new BasicDBList();
                dbList.add(fix_query);
                values.add(new BasicDBObject("$nor",dbList));
                list_and.add(new BasicDBObject("$or", values));
            }

        }
        BasicDBObject query = new BasicDBObject();
        if(list_or.size()>0)query.put("$or",list_or);
        if(list_and.size()>0)query.put("$and",list_and);

        return query;
    }

    /**
     * page_num is zero-based: page 0 skips nothing, and page 2 with size 10 skips 20 documents.
     * page_size must not be zero, since the page count below divides by it.
     */
    public JSONObject queryByPage(int page_size, int page_num, BasicDBObject query, BasicDBObject sort,String collection_name){
        DBCursor cursor = mongoTemplate.getCollection(collection_name).find(query).sort(sort).skip(page_num*page_size).limit(page_size);
        // DBCursor.count ignores skip and limit, so count is the total number of matching
        // documents, not the size of this page.
        int count = cursor.count();
        int pages = 0;
        // Ceiling division: 45 matches with page_size 10 give 4 full pages plus a remainder of 5,
        // so pages is 5, while 40 matches give exactly 4.
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = count / page_size + 1;
        }
        JSONArray array =new JSONArray();
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            // The document's _id is replaced by an id field holding its string form, so returned
            // rows carry id instead of the ObjectId.
            String id = object.get("_id").toString();
            object.removeField("_id");
            object.put("id",id);
            array.add(object);
        }
        JSONObject jsonObject=new JSONObject();
        // All paging numbers are returned as strings, with page_num echoed back unchanged, still
        // zero-based.
        jsonObject.put("page_num",page_num+"");
        jsonObject.put("page_size",page_size+"");
        jsonObject.put("pages",pages+"");
        jsonObject.put("count",count+"");
        jsonObject.put("list",array);
        return jsonObject;
    }

    /**
     * Same include and exclude grouping as transCondition, extended with store_id as exact id
     * lists and on_sale as an integer for def_product.
     */
    public BasicDBObject transConditionV2(JSONArray array,BasicDBObject fix_query,String collection_name){
        BasicDBList list_and = new BasicDBList();
        BasicDBList list_or = new BasicDBList();

        for(int i=0;i<array.size();i++){
            JSONObject condition = array.getJSONObject(i);
            String is_exclude = condition.getString("is_exclude");
            JSONArray condition_array = condition.getJSONArray("condition");
            BasicDBList values = new BasicDBList();
            for(int j=0;j<condition_array.size();j++) {
                String key = condition_array.getJSONObject(j).getString("screen_key");
                String screen_value = condition_array.getJSONObject(j).getString("screen_value");
                // Values that fail StringUtils.isNotNull are normalised to the empty string, so
                // both branches below skip such entries.
                screen_value = StringUtils.isNotNull(screen_value)?screen_value:"";
                BasicDBObject con = new BasicDBObject();
                if (!screen_value.equals("") && !key.endsWith("date") && !key.endsWith("time")) {
                    // || 必须处理   不处理 正则不能用
                    if (screen_value.startsWith("|") || screen_value.startsWith(",") || screen_value.startsWith("，")) {
                        screen_value = screen_value.substring(1);
                    }
                    if (screen_value.endsWith("|") || screen_value.endsWith(",") || screen_value.endsWith("，")) {
                        screen_value = screen_value.substring(0, screen_value.length() - 1);
                    }
                    screen_value = screen_value.replaceAll(",", "|").replaceAll("，", "|").replaceAll("\n", "|").replaceAll(" ", "|");
                    screen_value = El2Str1(screen_value);

                    //不区分大小写
                    Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
                    if ("user_name".equals(key)) {
                        BasicDBList list_u = new BasicDBList();
                        BasicDBObject dbObject = new BasicDBObject();
                        dbObject.put(key, pattern);
                        DBCursor cursor_u = mongoTemplate.getCollection("def_user").find(dbObject);
                        while (cursor_u.hasNext()) {
                            list_u.add(cursor_u.next().get("user_id").toString());
                        }
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject("user_id", new BasicDBObject("$in", list_u));
                        } else {
                            con = new BasicDBObject("user_id", new BasicDBObject("$nin", list_u));
                        }
                    }else if("order_no".equals(key)&&collection_name.equals("def_vip")){
                        //区分大小写
                        BasicDBObject query_order=new BasicDBObject();
                        query_order.put("order_no",new BasicDBObject("$regex",screen_value));
                        query_order.put("order_vip",new BasicDBObject("$ne",null));
                        DBCursor cursor = mongoTemplate.getCollection("def_order").find(query_order);
                        BasicDBList dbList = new BasicDBList();
                        while (cursor.hasNext()) {
                            DBObject object = cursor.next();
                            String vip_id = JSONObject.parseObject(object.get("order_vip").toString()).getString("vip_id");
                            dbList.add(vip_id);
                        }
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject("vip_id", new BasicDBObject("$in", dbList));
                        } else {
                            con = new BasicDBObject("vip_id", new BasicDBObject("$nin", dbList));
                        }
                    }else if("product_name".equals(key)&&collection_name.equals("def_vip")){
                        BasicDBObject query_order=new BasicDBObject();
                        query_order.put("productList.product_name",pattern);
                        query_order.put("order_vip",new BasicDBObject("$ne",null));
                        DBCursor cursor = mongoTemplate.getCollection("def_order").find(query_order);
                        BasicDBList dbList = new BasicDBList();
                        while (cursor.hasNext()) {
                            DBObject object = cursor.next();
                            String vip_id = JSONObject.parseObject(object.get("order_vip").toString()).getString("vip_id");
                            dbList.add(vip_id);
                        }
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject("vip_id", new BasicDBObject("$in", dbList));
                        } else {
                            con = new BasicDBObject("vip_id", new BasicDBObject("$nin", dbList));
                        }
                    }else if("store_id".equals(key)){
                        // store_id is split on '|' after commas, newlines and spaces have become
                        // '|', and the pieces are matched exactly. For example, 'S1,S2' becomes
                        // ['S1','S2'] and is used with $in or $nin.
                        String[] ids=screen_value.split("\\|");
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject("store_id", new BasicDBObject("$in", ids));
                        } else {
                            con = new BasicDBObject("store_id", new BasicDBObject("$nin", ids));
                        }
                    }else if("on_sale".equals(key)&&collection_name.equals("def_product")) {
                        // on_sale gets integer handling only for def_product; for other
                        // collections it falls to the generic pattern. A non-numeric value makes
                        // Integer.parseInt throw.
                        Integer onSale = Integer.parseInt(screen_value);
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject(key, onSale);
                        } else {
                            BasicDBList dbList = new BasicDBList();
                            dbList.add(new BasicDBObject(key, onSale));
                            con = new BasicDBObject("$nor", dbList);
                        }
                    }else if ("N".equals(is_exclude)) {
                        con = new BasicDBObject(key, pattern);
                    } else {
                        BasicDBList dbList = new BasicDBList();
                        dbList.add(new BasicDBObject(key, pattern));
                        con = new BasicDBObject("$nor", dbList);
                    }
                } else if (!screen_value.equals("") && (key.endsWith("date") || key.endsWith("time"))) {
                    JSONObject date = JSONObject.parseObject(screen_value);
                    String start = date.get("start").toString();
                    String end = date.get("end").toString();
                    // Same two-bound handling as transCondition: the start condition is pushed
                    // early whenever an end bound follows.
                    if (StringUtils.isNotNull(start)) {
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject(key, new BasicDBObject("$gte", start));
                        } else {
                            con = new BasicDBObject(key, new BasicDBObject("$not", new BasicDBObject("$gte", start)));
                        }
                    }
                    if (StringUtils.isNotNull(end)) {
                        if (!con.isEmpty()) values.add(con);
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject(key, new BasicDBObject("$lt", end));
                        } else {
                            con = new BasicDBObject(key, new BasicDBObject("$not", new BasicDBObject("$lt", end)));
                        }
                    }
                }
                if (!con.isEmpty()) values.add(con);
            }
            if ("N".equals(is_exclude)) {
                values.add(fix_query);
                list_or.add(new BasicDBObject("$and", values));

            } else {
                BasicDBList dbList = new BasicDBList();
                dbList.add(fix_query);
                values.add(new BasicDBObject("$nor",dbList));
                list_and.add(new BasicDBObject("$or", values));
            }

        }
        BasicDBObject query = new BasicDBObject();
        if(list_or.size()>0)query.put("$or",list_or);
        if(list_and.size()>0)query.put("$and",list_and);

        return query;
    }

    /**
     * Derives one status code from order_status, pay_status and pay_info.pay_status. The checks
     * run in sequence and each match overwrites status, so later checks win: pay_status '3'
     * (giving '8') beats everything, then order_status '0' with pay_status '4' (giving '6'), then
     * a pay_info status of '0' (giving '0'), then the shipped, received and other combinations.
     */
    public String getNewOrderStatus(Order order){
        String order_status = order.getOrder_status();
        String pay_status = order.getPay_status();
        Map<String,Object> pay_info = order.getPay_info();
        // pay_info must not be null, and its pay_status entry must be a String or absent, since it
        // is cast directly.
        String pay_info_pay_status = (String)pay_info.get("pay_status");
        String status = "0";
        // '7' survives only when no later check matches; a pay_info status of '0', for instance,
        // resets it to '0'.
        if("0".equals(order_status)&&"2".equals(pay_status)){
            status = "7";
        }
        // Example: order_status '1', pay_status '1' and pay_info status '1' first set '1' here,
        // then '2' at the next check. Nothing later matches, so '2' is returned.
        if("1".equals(pay_info_pay_status)){
            status = "1";
        }
        if("1".equals(order_status)&&"1".equals(pay_info_pay_status)){
            status = "2";
        }
        if("3".equals(order_status)&&"1".equals(pay_info_pay_status)){
            status = "3";
        }
        if("2".equals(order_status)&&"1".equals(pay_info_pay_status)){
            status = "5";
        }
        if("0".equals(pay_info_pay_status)){
            status = "0";
        }
        if("0".equals(order_status)&&"4".equals(pay_status)){
            status = "6";
        }
        // Last check, so pay_status '3' yields '8' whatever the other fields hold.
        if("3".equals(pay_status)){
            status = "8";
        }
        return status;
    }
}
