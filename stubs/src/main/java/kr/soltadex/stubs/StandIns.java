// The stand-in program: runs on this machine what the service needs from outside and can't be had
// here. It starts an in-memory MongoDB (de.bwaldvogel mongo-java-server) on 127.0.0.1:27017 and
// loads stubs/seed/<collection>.json (a JSON array of documents, MongoDB extended JSON) into the
// shop's database, the data that the shop's other services own and this service reads. It also
// serves the shop's other services that this service calls (ShopServices) over HTTP on 127.0.0.1,
// on the port set by standins.http-port in application.yml.
package kr.soltadex.stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.bson.Document;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.io.ClassPathResource;

public class StandIns {
    public static final String DATABASE = "shop";

    public static void main(String[] args) throws Exception {
        ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME))
                .setLevel(ch.qos.logback.classic.Level.INFO);
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", 27017);
        MongoClient client = new MongoClient("127.0.0.1", 27017);
        loadSeed(client.getDatabase(DATABASE), new File("stubs/seed").listFiles((d, name) -> name.endsWith(".json")));
        int httpPort = httpPort();
        new ShopServices(client.getDatabase(DATABASE), httpPort).start();
        System.out.println("stand-ins ready: mongodb on 127.0.0.1:27017"
                + ", shop services on http://127.0.0.1:" + httpPort);
        Thread.currentThread().join();
    }

    // standins.http-port from application.yml on the classpath, read with SnakeYAML (through Spring's
    // YamlPropertiesFactoryBean: SnakeYAML is on the runtime classpath only)
    static int httpPort() {
        YamlPropertiesFactoryBean yaml = new YamlPropertiesFactoryBean();
        yaml.setResources(new ClassPathResource("application.yml"));
        return Integer.parseInt(yaml.getObject().getProperty("standins.http-port"));
    }

    /** Loads each file, a JSON array of documents, into the collection of the file's name. */
    public static void loadSeed(MongoDatabase db, File... files) throws Exception {
        for (File file : files) {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            List<Document> docs = new ArrayList<>();
            for (Object doc : Document.parse("{\"docs\": " + json + "}").get("docs", List.class)) {
                docs.add((Document) doc);
            }
            String collection = file.getName().substring(0, file.getName().length() - ".json".length());
            db.getCollection(collection).insertMany(docs);
            System.out.println("seeded " + collection + ": " + docs.size());
        }
    }
}
