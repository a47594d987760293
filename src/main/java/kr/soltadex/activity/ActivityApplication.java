/*
 * Boots the activity service as a Spring Boot application, with component scanning and Feign
 * clients over the whole kr.soltadex package tree, plus Eureka registration, Swagger, MongoDB and
 * Redis support switched on by annotations.
 */
package kr.soltadex.activity;

import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.starter.util.mongodb.EnableMongodbClient;
import kr.soltadex.starter.util.redis.EnableRedisClient;
import kr.soltadex.starter.util.swagger.EnableSwaggerAutoConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;
import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;

@EnableFeignClients(basePackages = "kr.soltadex")
@ComponentScan(basePackages = {"kr.soltadex"})
@EnableSwaggerAutoConfig
@EnableMongodbClient
@EnableRedisClient
@SpringBootApplication
@EnableEurekaClient
@RefreshScope
public class ActivityApplication {

	public static void main(String[] args) {
		ConfigurableApplicationContext context = SpringApplication.run(ActivityApplication.class, args);
		// This runs only after run has finished starting the context, so SpringUtils receives the
		// context once startup is complete.
		SpringUtils.setApplicationContext(context);
	}
}
