// Stand-in for the maker's unpublished starter library (kr.soltadex.starter), part of the in-process
// stand-in for the Aliyun ONS queue (no broker; messages live in memory and are lost at restart): the
// topic, group and tag a MessageConsumerService bean consumes. InProcessMessageQueue subscribes each
// bean so annotated at start.
package kr.soltadex.starter.util.ons.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kr.soltadex.starter.util.ons.constants.ConsumerType;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageConsumer {
    String topic();

    String groupId();

    String tag();

    ConsumerType consumerType();
}
