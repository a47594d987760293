// Stand-in for the maker's unpublished starter library (kr.soltadex.starter): marks a controller
// method whose calls WebLogAspect logs.
package kr.soltadex.starter.config.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface WebLog {
    String description() default "";
}
