// Stand-in for the shop's other services that this service calls through its agents: the vip/points
// service (member points), the coupon service (sending coupons) and the WeChat service (mini program
// codes, template messages). One HTTP server on 127.0.0.1; every path takes a POST of the request
// envelope {"data": {...}, "sign", "id", "access_key"} and answers {"status", "code", "msg", "data"}.
// It works on the MongoDB stand-in's database, the way the shop's services share one database.
// WeChat is a plain stand-in: no code image is made and no message is sent, the calls are only recorded.
package kr.soltadex.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kr.soltadex.common.util.TimeUtils;

import org.bson.Document;
import org.springframework.util.StreamUtils;

public class ShopServices {
    private final MongoDatabase db;
    private final int port;

    public ShopServices(MongoDatabase db, int port) {
        this.db = db;
        this.port = port;
    }

    public void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start(); // no executor: one thread, so the points updates don't race
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject data = JSON.parseObject(StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8))
                    .getJSONObject("data");
            JSONObject answer;
            switch (path) {
                case "/vip/queryVipInfo": answer = queryVipInfo(data); break;
                case "/management/vipIntegral/editVipIntegral": answer = editVipIntegral(data); break;
                case "/coupon/batchSendCoupon": answer = batchSendCoupon(data); break;
                case "/wechat/mini/getWXACodeUnlimitImage": answer = wxaCode(data); break;
                case "/group/activity/failSendMess": answer = templateMessage(data); break;
                default: send(exchange, 404, failed("no such path: " + path)); return;
            }
            send(exchange, 200, answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, failed(e.toString()));
        } finally {
            exchange.close();
        }
    }

    // data {phone} -> data.vips[0].INTEGRAL, the member's points
    private JSONObject queryVipInfo(JSONObject data) {
        Document vip = db.getCollection("def_vip").find(Filters.eq("vip_phone", data.getString("phone"))).first();
        if (vip == null) {
            return failed("no member with phone " + data.getString("phone"));
        }
        JSONObject one = new JSONObject();
        one.put("INTEGRAL", toNumber(vip.get("points")));
        JSONArray vips = new JSONArray();
        vips.add(one);
        JSONObject out = new JSONObject();
        out.put("vips", vips);
        return success(out);
    }

    // data {corp_code, user_id, vip_id, integral_value (signed), integral_source, integral_remark}
    private JSONObject editVipIntegral(JSONObject data) {
        String vipId = data.getString("vip_id");
        BigDecimal change = data.getBigDecimal("integral_value");
        Document vip = db.getCollection("def_vip").find(Filters.eq("vip_id", vipId)).first();
        if (vip == null) {
            return failed("no member with vip_id " + vipId);
        }
        BigDecimal points = toNumber(vip.get("points"));
        BigDecimal balance = points.add(change);
        if (balance.signum() < 0) {
            return failed("积分不足 (not enough points): balance " + points.toPlainString()
                    + ", change " + change.toPlainString());
        }
        db.getCollection("def_vip").updateOne(Filters.eq("_id", vip.get("_id")), Updates.set("points", balance.doubleValue()));
        JSONObject out = new JSONObject();
        out.put("vip_id", vipId);
        out.put("integral_value", change);
        out.put("points", balance);
        return success(out);
    }

    // data {send_info {user_id, vip_array [vip ids], channel_code, remarks, activity_id}, coupon_type_array [{id, count}]}
    private JSONObject batchSendCoupon(JSONObject data) {
        JSONObject sendInfo = data.getJSONObject("send_info");
        JSONArray vips = sendInfo.getJSONArray("vip_array");
        JSONArray types = data.getJSONArray("coupon_type_array");
        String now = TimeUtils.getCurrentTimeInString();
        List<Document> coupons = new ArrayList<>();
        for (Object vipId : vips) {
            for (int i = 0; i < types.size(); i++) {
                JSONObject type = types.getJSONObject(i);
                int count = type.get("count") == null ? 1 : type.getIntValue("count");
                for (int n = 0; n < count; n++) {
                    coupons.add(new Document("vip_id", vipId)
                            .append("coupon_type_id", type.getString("id"))
                            .append("activity_id", sendInfo.getString("activity_id"))
                            .append("channel_code", sendInfo.getString("channel_code"))
                            .append("remarks", sendInfo.getString("remarks"))
                            .append("user_id", sendInfo.getString("user_id"))
                            .append("created_date", now));
                }
            }
        }
        if (!coupons.isEmpty()) {
            db.getCollection("def_coupon").insertMany(coupons);
        }
        JSONObject out = new JSONObject();
        out.put("sent", coupons.size());
        return success(out);
    }

    // data {scene_param, page, mini_appid} -> data.url (WeChat's mini program code: a plain stand-in)
    private JSONObject wxaCode(JSONObject data) {
        StringBuilder url = new StringBuilder("http://127.0.0.1:" + port + "/wxacode/")
                .append(encode(data.getString("mini_appid")));
        for (String segment : String.valueOf(data.getString("page")).split("/")) {
            if (!segment.isEmpty()) {
                url.append('/').append(encode(segment));
            }
        }
        url.append("?scene=").append(encode(data.getString("scene_param")));
        JSONObject out = new JSONObject();
        out.put("url", url.toString());
        return success(out);
    }

    // WeChat's template message (group buying failed): a plain stand-in, the message is only recorded
    private JSONObject templateMessage(JSONObject data) {
        Document message = Document.parse(data.toJSONString()).append("created_date", TimeUtils.getCurrentTimeInString());
        db.getCollection("def_template_message").insertOne(message);
        JSONObject out = new JSONObject();
        out.put("message_id", message.getObjectId("_id").toHexString());
        return success(out);
    }

    private static BigDecimal toNumber(Object value) {
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(String.valueOf(value).trim());
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject success(JSONObject data) {
        JSONObject answer = new JSONObject(true);
        answer.put("status", "SUCCESS");
        answer.put("code", "0");
        answer.put("msg", "success");
        answer.put("data", data);
        return answer;
    }

    private static JSONObject failed(String msg) {
        JSONObject answer = new JSONObject(true);
        answer.put("status", "FAILED");
        answer.put("code", "-1");
        answer.put("msg", msg);
        answer.put("data", new JSONObject());
        return answer;
    }

    private static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
