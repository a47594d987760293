// Stand-in for the maker's unpublished starter library (kr.soltadex.starter): nothing in this
// service uses Redis, so this annotation only marks the application.
package kr.soltadex.starter.util.redis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableRedisClient {
}
