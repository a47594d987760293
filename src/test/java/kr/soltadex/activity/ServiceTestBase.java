package kr.soltadex.activity;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import kr.soltadex.stubs.ShopServices;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Starts the whole application once, on an in-process MongoDB that each test empties first, with the agents
 * pointed at the shop-services stand-in (ShopServices) on a free port, working on the same MongoDB.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ServiceTestBase {
    static {
        MongoServer server = new MongoServer(new MemoryBackend());
        InetSocketAddress address = server.bind();
        System.setProperty("spring.data.mongodb.uri",
                "mongodb://" + address.getHostString() + ":" + address.getPort() + "/shop");
        try {
            ServerSocket free = new ServerSocket(0);
            int port = free.getLocalPort();
            free.close();
            new ShopServices(new MongoClient(address.getHostString(), address.getPort()).getDatabase("shop"), port).start();
            System.setProperty("agents.url", "http://127.0.0.1:" + port);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected MongoTemplate mongo;

    @Before
    public void emptyDatabase() {
        mongo.getDb().dropDatabase();
    }

    /** Inserts the documents of stubs/seed/NAME.json, the data the stand-in program loads. */
    protected void seed(String... names) throws Exception {
        for (String name : names) {
            String text = new String(Files.readAllBytes(Paths.get("stubs/seed/" + name + ".json")), StandardCharsets.UTF_8);
            for (Object doc : (BasicDBList) com.mongodb.util.JSON.parse(text)) {
                mongo.getCollection(name).insert((DBObject) doc);
            }
        }
    }

    /** POSTs {"data": data} to the path and answers the response envelope. */
    protected JSONObject post(String path, Object data) {
        JSONObject body = new JSONObject();
        body.put("data", data);
        return JSON.parseObject(rest.postForObject(path, body, String.class));
    }
}
