// Stand-in for the maker's unpublished starter library (kr.soltadex.starter): turns on springfox's
// Swagger 2 documentation of the controllers (/v2/api-docs).
package kr.soltadex.starter.util.swagger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(SwaggerAutoConfig.class)
public @interface EnableSwaggerAutoConfig {
}
