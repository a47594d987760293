/*
 * Sends a JSON envelope to another system's HTTP API through a shared static HttpClient and
 * returns the raw response body. The envelope wraps param as body, adds id and timestamp from the
 * current milliseconds, and signs it with the MD5 of the body's JSON text.
 */
package kr.soltadex.activity.utils;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.common.util.HttpClient;
import kr.soltadex.common.util.MD5Util;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetWorkCommon {

    private static final Logger log = LoggerFactory.getLogger(NetWorkCommon.class);
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static HttpClient httpClient = new HttpClient();

    /**
     * 请求其他系统的接口
     */
    public static String weitaokrToCrm(JSONObject param, String localApi, String method, String domainUri) throws Exception {
        JSONObject postInfo = new JSONObject();
        postInfo.put("body", param);
        postInfo.put("id", System.currentTimeMillis() + "");
        postInfo.put("timestamp", System.currentTimeMillis() + "");
        postInfo.put("sign", MD5Util.getMD5Str32(param.toJSONString()));
        String url = domainUri+"/"+localApi;
        log.info("--WTK---"+url+">>>>>>>"+postInfo.toString());
        Response response = null;
        // method must be exactly POST, PUT, GET or DELETE; any other value leaves response null,
        // and reading the body then throws. GET sends no envelope, while PUT and DELETE send it
        // through the client's own helpers.
        if ("POST".equals(method) || "PUT".equals(method)) {
            RequestBody body = RequestBody.create(JSON, postInfo.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .post(body)
                    .build();
            if ("POST".equals(method)) {
                response = httpClient.post(request);
            } else {
                response = httpClient.put(url, postInfo.toJSONString());
            }
        }
        if ("GET".equals(method)) {
            response = httpClient.get(url);
        }
        if ("DELETE".equals(method)) {
            response = httpClient.delete(url, postInfo.toJSONString());
        }
        String returns = response.body().string();
        return returns;
    }

}
