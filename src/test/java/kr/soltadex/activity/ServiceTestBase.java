package kr.soltadex.activity;

import java.net.InetSocketAddress;
import java.io.File;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import kr.soltadex.stubs.ShopServices;
import kr.soltadex.stubs.StandIns;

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
    /** The application's database, as the stand-ins reach it. */
    private static final MongoDatabase DATABASE;

    static {
        MongoServer server = new MongoServer(new MemoryBackend());
        InetSocketAddress address = server.bind();
        System.setProperty("spring.data.mongodb.uri",
                "mongodb://" + address.getHostString() + ":" + address.getPort() + "/shop");
        try {
            ServerSocket free = new ServerSocket(0);
            int port = free.getLocalPort();
            free.close();
            DATABASE = new MongoClient(address.getHostString(), address.getPort()).getDatabase("shop");
            new ShopServices(DATABASE, port).start();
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
            StandIns.loadSeed(DATABASE, new File("stubs/seed/" + name + ".json"));
        }
    }

    /** Inserts each document, given as (extended) JSON, into the collection. */
    protected void insert(String collection, String... docs) {
        for (String doc : docs) {
            mongo.getCollection(collection).insert(BasicDBObject.parse(doc));
        }
    }

    /** The time the given seconds from now, as the service writes times. */
    protected static String at(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + seconds * 1000));
    }

    /** POSTs {"data": data} to the path and answers the response envelope. */
    protected JSONObject post(String path, Object data) {
        JSONObject body = new JSONObject();
        body.put("data", data);
        return JSON.parseObject(rest.postForObject(path, body, String.class));
    }
}
