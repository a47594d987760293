/*
 * Sends HTTP GET, form POST, multipart upload, JSON POST, DELETE and PUT requests through one
 * shared OkHttp client built in the static initializer. The client keeps cookies in memory, keyed
 * by host, and uses 10-second connect, read and write timeouts. Each method copies the given
 * headers onto the request and executes it synchronously. It returns the body only for a
 * successful 2xx response. For any other status, or on any exception, it returns null (an empty
 * byte array for the byte variant), and exceptions are printed and logged.
 */
package kr.soltadex.activity.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用OkHttp发送HTTP请求
 *
 */
public class HttpClientUtils {

        /**
         * Built once in the static block and shared by every call, so connections and cookies are
         * reused across requests.
         */
        private static OkHttpClient client = null;
        /**
         * A concurrent map, because calls on different threads can save and load cookies at the
         * same time. Keying by host alone means all paths and ports of a host share one cookie
         * list.
         */
        private static Map<String, List<Cookie>> cookieStore = new ConcurrentHashMap<String, List<Cookie>>();
    private static Logger logger = LoggerFactory.getLogger(HttpClientUtils.class);
        /**
         * Content type for every JSON body sent by the POST, DELETE and PUT methods.
         */
        public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        public static final MediaType XML = MediaType.parse("application/xml; charset=utf-8");

        static{

            client = new OkHttpClient.Builder()
                    .cookieJar(new CookieJar() {						//处理COOKIE-----------------------------------
                        @Override
                        public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                            // Replaces the host's whole list, so cookies saved from an earlier
                            // response of that host are dropped.
                            cookieStore.put(httpUrl.host(), list);
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                            List<Cookie> cookies = cookieStore.get(httpUrl.host());
                            // Returns an empty list rather than null for a host with no saved
                            // cookies.
                            return cookies!=null?cookies: new ArrayList<Cookie>();
                        }
                    })
                    .connectTimeout(10, TimeUnit.SECONDS)		//设置各种超时时间------------------------------
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();
        }

        /**
         * get请求,返回正文字符串
         *
         * @param url	请求的URL
         * @param head	头信息
         * @return 请求成功时的正文,否则为null
         */
        public static String executeeGet(String url,Map<String,String> head){
            String bodyStr = null;
            Response response;
            try {
                // url() throws for a malformed URL. The catch below turns that into a null result.
                Request.Builder build = new Request.Builder().url(url);
                if(head!=null){										//设定header参数-------------------------------
                    Set<String> set = head.keySet();
                    for(String key:set){
                        // header() replaces any earlier value with the same name.
                        build.header(key, head.get(key));
                    }
                }
                Request request = build.build();
                response = null;
                response = client.newCall(request).execute();		// 发送请求

                // A non-2xx status returns null just as a failure does, so a caller cannot tell an
                // error status from a timeout.
                if (response.isSuccessful()) {						// 取回正文-----------------------------------
                    // string() reads the whole body into memory and decodes it by the response
                    // charset, defaulting to UTF-8.
                    bodyStr = response.body().string();
                }
                // Releases the connection so the shared client can reuse it.
                response.close();
            }catch(Exception e){
                e.printStackTrace();
                StringTool.printLog(e);
            }	
            return bodyStr;
        }

    /**
     * POST表单提交
     *
     * @param url	请求的URL
     * @param head	头信息
     * @param param	表单参数
     * @return 请求成功时的正文,否则为null
     */
    public static String executePostFromMap(String url, Map<String,String> head, Map<String,String> param){
        String bodyStr = null;
        Response response;
        try {
            Request.Builder build = new Request.Builder().url(url);
            if(head!=null){										//设定header参数-------------------------------
                Set<String> headSet = head.keySet();
                for(String key:headSet){
                    build.header(key, head.get(key));
                }
            }
            // Built even when param is null, which sends an empty form body.
            FormBody.Builder formBody = new FormBody.Builder(); 
            if(param!=null){
                Set<String> paramSet = param.keySet();
                for(String key:paramSet){						//设定提交的FORM参数---------------------------
                    // FormBody URL-encodes each key and value into an
                    // application/x-www-form-urlencoded body.
                    formBody.add(key, param.get(key));
                }
            }
            Request request = build.post(formBody.build()).build();
            response = null;
            response = client.newCall(request).execute();		// 发送请求

            if (response.isSuccessful()) {						// 取回正文-----------------------------------
                bodyStr = response.body().string();
            }
            response.close();
        }catch(Exception e){
            e.printStackTrace();
            StringTool.printLog(e);
        }        
        return bodyStr;
    }

        /**
         * 上传文件
         * @param url	请求的URL
         * @param head  头部信息
         * @param files	上传的附件集合
         * @param param 附带的表单参数
         * @return 请求成功时的正文,否则为null
         */
        public static String executeUploadFileAndParam(String url, Map<String,String> head,List<File> files,Map<String,String> param){
            String bodyStr = null;
            Response response;
            try {
                Request.Builder build = new Request.Builder().url(url);
                if(head!=null){										//设定header参数-------------------------------
                    Set<String> headSet = head.keySet();
                    for(String key:headSet){
                        build.header(key, head.get(key));
                    }
                }
                MultipartBody.Builder multiBuild = new MultipartBody.Builder();
                // FORM type sends multipart/form-data with a generated boundary.
                multiBuild.setType(MultipartBody.FORM);
                // With no files and no params the multipart builder has no parts and build()
                // throws, so the method returns null.
                if(files!=null){
                    for (int i=0; i < files.size();i++){
                        // Every file is sent under the same part name "file" with its own file
                        // name. The null media type means the part carries no Content-Type header.
                        multiBuild.addFormDataPart("file", files.get(i).getName(),
                            RequestBody.create(null, files.get(i)));
                    }
                }
                if(param!=null){
                    Set<String> paramSet = param.keySet();
                    for(String key:paramSet){						//设定提交的FORM参数---------------------------
                        multiBuild.addFormDataPart(key, param.get(key));
                    }
                }
                Request request = build.post(multiBuild.build()).build();
                response = null;
                response = client.newCall(request).execute();		// 发送请求

                if (response.isSuccessful()) {						// 取回正文-----------------------------------
                    bodyStr = response.body().string();
                }
                response.close();
            }catch(Exception e){
                e.printStackTrace();
                StringTool.printLog(e);
            }
            return bodyStr;
        }
        
        /**
	     * json串形式提交
	     * @param url	请求的URL
	     * @param json	提交的json串
	     * @param head	头信息
	     * @return 请求成功时的正文,否则为null
	     */
		public static String executePostFromJSON(String url, String json, Map<String,String> head) {
	    	String bodyStr = null;
	    	Response response;
	        try {
	        	Request.Builder build = new Request.Builder().url(url);
	            if(head!=null){										//设定header参数-------------------------------
	            	Set<String> headSet = head.keySet();
	            	for(String key:headSet){
	            		build.header(key, head.get(key));
	            	}
	            }
	            // Sent as UTF-8 with application/json. A null json throws here, and the method
	            // returns null.
	            RequestBody body = RequestBody.create(JSON, json);
	            Request request = build.post(body).build(); 
	            response = client.newCall(request).execute(); 
	            if (response.isSuccessful()) {						// 取回正文-----------------------------------
                    bodyStr = response.body().string();
                }
	            response.close();
			} catch (Exception e) {
				e.printStackTrace();
				StringTool.printLog(e);
			}
	        return bodyStr;
	    }

	    public static byte[] executePostFromJson(String url, String json, Map<String,String> head) {
	        // Starts as an empty array, so a failure or non-2xx status returns zero bytes instead
	        // of null.
	        byte[] bodyBytes = new byte[0];
	        Response response;
	        try {
	            Request.Builder build = new Request.Builder().url(url);
	            if(head!=null){										//设定header参数-------------------------------
	            	Set<String> headSet = head.keySet();
	            	for(String key:headSet){
	            		build.header(key, head.get(key));
	            	}
	            }
	            RequestBody body = RequestBody.create(JSON, json);
	            Request request = build.post(body).build();
	            response = client.newCall(request).execute();
	            if (response.isSuccessful()) {						// 取回正文-----------------------------------
                    // bytes() returns the raw body without charset decoding.
                    bodyBytes = response.body().bytes();
                }
	            response.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	            StringTool.printLog(e);
	        }
	        return bodyBytes;
	    }

	    public static String executeDelete(String url,String json,Map<String,String> head) {
	    	String bodyStr = null;
	    	Response response;
	        try {
	        	Request.Builder build = new Request.Builder().url(url);
	            if(head!=null){										//设定header参数-------------------------------
	            	Set<String> headSet = head.keySet();
	            	for(String key:headSet){
	            		build.header(key, head.get(key));
	            	}
	            }
	            RequestBody body = RequestBody.create(JSON, json);
	            // delete(body) sends the JSON as the body of the DELETE request.
	            Request request = build.delete(body).build();
	            response = client.newCall(request).execute();
	            if (response.isSuccessful()) {						// 取回正文-----------------------------------
                    bodyStr = response.body().string();
                }
	            response.close();
			} catch (Exception e) {
				e.printStackTrace();
                StringTool.printLog(e);
			}
	        return bodyStr;
	    }
	    
	    public static String executePut(String url,String json,Map<String,String> head) {
	    	String bodyStr = null;
	    	Response response;
	        try {
	        	Request.Builder build = new Request.Builder().url(url);
	            if(head!=null){										//设定header参数-------------------------------
	            	Set<String> headSet = head.keySet();
	            	for(String key:headSet){
	            		build.header(key, head.get(key));
	            	}
	            }
	            RequestBody body = RequestBody.create(JSON, json);
	            // Same flow as the JSON POST, but with the PUT method.
	            Request request = build.put(body).build();
	            response = client.newCall(request).execute();
	            if (response.isSuccessful()) {						// 取回正文-----------------------------------
                    bodyStr = response.body().string();
                }
	            response.close();
			} catch (Exception e) {
				e.printStackTrace();
                StringTool.printLog(e);
			}
	        return bodyStr;
	    }
        /**
         * Runs one GET against the WeChat token URL with no headers and discards the result.
         */
        public static void main( String[] args ){
            // GET微信access_token
            executeeGet("https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=APPID&secret=APPSECRET",null);
        }
}
