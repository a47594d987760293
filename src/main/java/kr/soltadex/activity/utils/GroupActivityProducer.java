/*
 * Registers a timer-type producer on the same topic, group id and tag that GroupActivityConsumer
 * listens on. Sending comes from the inherited MessageBaseProducer.
 */
package kr.soltadex.activity.utils;

import kr.soltadex.starter.util.ons.MessageBaseProducer;
import kr.soltadex.starter.util.ons.MessageProducerService;
import kr.soltadex.starter.util.ons.annotation.MessageProducer;
import kr.soltadex.starter.util.ons.constants.ProducerType;

import org.springframework.stereotype.Component;

@Component
@MessageProducer(topic = "mq_group_activity",
        groupId = "GID_GROUP_ACTIVITY",
        producerType = ProducerType.TIMER,
        tag = "groupActivity")
public class GroupActivityProducer extends MessageBaseProducer implements MessageProducerService {

}
