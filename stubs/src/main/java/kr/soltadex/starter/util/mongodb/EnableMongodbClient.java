// Stand-in for the maker's unpublished starter library (kr.soltadex.starter): Boot's own Mongo
// configuration gives the MongoTemplate, so this annotation only marks the application.
package kr.soltadex.starter.util.mongodb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableMongodbClient {
}
