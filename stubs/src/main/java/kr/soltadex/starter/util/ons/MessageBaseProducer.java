// Stand-in for the maker's unpublished starter library (kr.soltadex.starter): base class of the message
// queue producers, part of the in-process stand-in for the Aliyun ONS queue (no broker; messages live
// in memory and are lost at restart). sendMessage reads the topic and tag from the subclass's
// @MessageProducer and hands the message body to InProcessMessageQueue, which delivers it to the
// matching consumers at startDeliverTime.
package kr.soltadex.starter.util.ons;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

import com.aliyun.openservices.ons.api.SendResult;

import kr.soltadex.starter.util.ons.annotation.MessageProducer;
import kr.soltadex.starter.util.ons.message.MessageBase;

public class MessageBaseProducer {
    private static final Logger log = LoggerFactory.getLogger(MessageBaseProducer.class);

    private InProcessMessageQueue messageQueue;

    @Autowired(required = false)
    public void setMessageQueue(InProcessMessageQueue messageQueue) {
        this.messageQueue = messageQueue;
    }

    /**
     * Sends messageBase.getMessage() (an empty body if null) to this producer's topic and tag, to be
     * delivered at messageBase.getStartDeliverTime() (epoch ms; at once if past or 0). Answers the new
     * message id and the topic.
     */
    public SendResult sendMessage(MessageBase messageBase) {
        Class<?> type = ClassUtils.getUserClass(getClass());
        MessageProducer producer = AnnotationUtils.findAnnotation(type, MessageProducer.class);
        String topic = producer == null ? null : producer.topic();
        String tag = producer == null ? null : producer.tag();
        if (producer == null) {
            log.warn("{} has no @MessageProducer; its message reaches no consumer", type.getName());
        }
        String body = messageBase == null || messageBase.getMessage() == null ? "" : messageBase.getMessage();
        long startDeliverTime = messageBase == null ? 0L : messageBase.getStartDeliverTime();
        String messageId;
        if (messageQueue != null) {
            messageId = messageQueue.send(topic, tag, body, startDeliverTime);
        } else {
            // Not a Spring bean (made with new), so no queue was wired in: nothing can be delivered.
            messageId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            log.warn("{} has no message queue; message {} not delivered: topic={}, {}", type.getName(),
                    messageId, topic, messageBase);
        }
        SendResult result = new SendResult();
        result.setMessageId(messageId);
        result.setTopic(topic);
        return result;
    }
}
