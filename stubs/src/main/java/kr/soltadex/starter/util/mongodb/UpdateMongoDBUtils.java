// Stand-in for the maker's unpublished starter library (kr.soltadex.starter): applies a list of
// updates to one collection.
package kr.soltadex.starter.util.mongodb;

import java.util.List;

import org.springframework.data.mongodb.core.MongoTemplate;

public class UpdateMongoDBUtils {

    /**
     * Applies each update to the first matching document of the collection, in order, and returns the
     * number of documents matched. The service passes neither upsert nor multi.
     */
    public static int bathUpdate(MongoTemplate mongoTemplate, String collection, List<BathUpdateOptions> options) {
        int count = 0;
        for (BathUpdateOptions o : options) {
            count += mongoTemplate.updateFirst(o.getQuery(), o.getUpdate(), collection).getN();
        }
        return count;
    }
}
