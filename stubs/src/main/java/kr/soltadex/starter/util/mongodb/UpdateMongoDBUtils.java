// Stand-in for the maker's unpublished starter library (kr.soltadex.starter): applies a list of
// updates to one collection.
package kr.soltadex.starter.util.mongodb;

import java.util.List;

import org.springframework.data.mongodb.core.BulkOperations.BulkMode;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.mongodb.BulkWriteResult;

public class UpdateMongoDBUtils {

    /**
     * Applies each update to the collection in order, honouring its upsert and multi flags, and
     * returns the number of documents matched or upserted.
     */
    public static int bathUpdate(MongoTemplate mongoTemplate, String collection, List<BathUpdateOptions> options) {
        int count = 0;
        for (BathUpdateOptions o : options) {
            if (o.isUpsert() && o.isMulti()) {
                BulkWriteResult result = mongoTemplate.bulkOps(BulkMode.ORDERED, collection)
                        .upsert(o.getQuery(), o.getUpdate()).execute();
                count += result.getMatchedCount() + result.getUpserts().size();
            } else if (o.isUpsert()) {
                count += mongoTemplate.upsert(o.getQuery(), o.getUpdate(), collection).getN();
            } else if (o.isMulti()) {
                count += mongoTemplate.updateMulti(o.getQuery(), o.getUpdate(), collection).getN();
            } else {
                count += mongoTemplate.updateFirst(o.getQuery(), o.getUpdate(), collection).getN();
            }
        }
        return count;
    }
}
