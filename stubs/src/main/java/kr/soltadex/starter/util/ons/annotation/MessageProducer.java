// Stand-in for the maker's unpublished starter library (kr.soltadex.starter), part of the in-process
// stand-in for the Aliyun ONS queue (no broker; messages live in memory and are lost at restart): the
// topic, group and tag a MessageBaseProducer bean sends to.
package kr.soltadex.starter.util.ons.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kr.soltadex.starter.util.ons.constants.ProducerType;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageProducer {
    String topic();

    String groupId();

    String tag();

    ProducerType producerType();
}
