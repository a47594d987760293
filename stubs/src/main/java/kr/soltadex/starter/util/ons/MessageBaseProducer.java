// Stand-in for the maker's unpublished starter library (kr.soltadex.starter): base class of the message
// queue producers, part of the in-process stand-in for the Aliyun ONS queue (no broker; messages live
// in memory and are lost at restart). sendMessage reads the topic and tag from the subclass's
// @MessageProducer and hands the message body to InProcessMessageQueue, which delivers it to the
// matching consumers at startDeliverTime.
package kr.soltadex.starter.util.ons;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

import com.aliyun.openservices.ons.api.SendResult;

import kr.soltadex.starter.util.ons.annotation.MessageProducer;
import kr.soltadex.starter.util.ons.message.MessageBase;

public class MessageBaseProducer {
    @Autowired
    private InProcessMessageQueue messageQueue;

    /**
     * Sends messageBase.getMessage() to this producer's topic and tag, to be delivered at
     * messageBase.getStartDeliverTime() (epoch ms; at once if past or 0). Answers the new message id and the topic.
     */
    public SendResult sendMessage(MessageBase messageBase) {
        MessageProducer producer = AnnotationUtils.findAnnotation(ClassUtils.getUserClass(getClass()), MessageProducer.class);
        SendResult result = new SendResult();
        result.setTopic(producer.topic());
        result.setMessageId(messageQueue.send(producer.topic(), producer.tag(), messageBase.getMessage(),
                messageBase.getStartDeliverTime()));
        return result;
    }
}
