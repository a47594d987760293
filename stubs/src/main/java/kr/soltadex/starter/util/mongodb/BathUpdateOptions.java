// Stand-in for the maker's unpublished starter library (kr.soltadex.starter): one update of a bulk
// update ("Bath" is the library's spelling).
package kr.soltadex.starter.util.mongodb;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BathUpdateOptions {
    private Query query;
    private Update update;
    private boolean upsert;
    private boolean multi;
}
