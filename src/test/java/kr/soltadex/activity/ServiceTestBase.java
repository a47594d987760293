package kr.soltadex.activity;

import java.net.InetSocketAddress;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Starts the whole application once, on an in-process MongoDB that each test empties first.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ServiceTestBase {
    static {
        MongoServer server = new MongoServer(new MemoryBackend());
        InetSocketAddress address = server.bind();
        System.setProperty("spring.data.mongodb.uri",
                "mongodb://" + address.getHostString() + ":" + address.getPort() + "/shop");
    }

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected MongoTemplate mongo;

    @Before
    public void emptyDatabase() {
        mongo.getDb().dropDatabase();
    }

    /** POSTs {"data": data} to the path and answers the response envelope. */
    protected JSONObject post(String path, Object data) {
        JSONObject body = new JSONObject();
        body.put("data", data);
        return JSON.parseObject(rest.postForObject(path, body, String.class));
    }
}
