package kr.soltadex.activity.controller;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ServerSocket;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;

import kr.soltadex.activity.ServiceTestBase;
import kr.soltadex.stubs.ShopServices;

import org.junit.Test;
import org.springframework.boot.test.util.EnvironmentTestUtils;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.ContextConfiguration;

/**
 * The message test goes through the WeChat agent to the shop-services stand-in, started here on a free port.
 */
@ContextConfiguration(initializers = GroupActivityWeiXinMessageTest.ShopServicesOnAFreePort.class)
public class GroupActivityWeiXinMessageTest extends ServiceTestBase {

    public static class ShopServicesOnAFreePort implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext context) {
            try (ServerSocket socket = new ServerSocket(0)) {
                int port = socket.getLocalPort();
                socket.close();
                MongoDatabase db = new MongoClient(new MongoClientURI(System.getProperty("spring.data.mongodb.uri"))).getDatabase("shop");
                Constructor<ShopServices> create = ShopServices.class.getDeclaredConstructor(MongoDatabase.class, int.class);
                Method start = ShopServices.class.getDeclaredMethod("start");
                create.setAccessible(true);
                start.setAccessible(true);
                start.invoke(create.newInstance(db, port));
                EnvironmentTestUtils.addEnvironment(context, "agents.url=http://127.0.0.1:" + port);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void testWeiXinMessageSendsTheMessageThroughTheWeChatAgent() {
        JSONObject answer = post("/activityGroup/testWeiXinMessage", new JSONObject());
        assertEquals("SUCCESS", answer.getString("status"));
        DBObject message = mongo.getCollection("def_template_message").findOne();
        assertEquals("5f22c2597e1cc20001cb832e", message.get("order_id"));
    }
}
