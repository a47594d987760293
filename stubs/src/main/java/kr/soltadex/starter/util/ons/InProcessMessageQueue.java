// Stand-in for the maker's unpublished starter library (kr.soltadex.starter). This is an in-process
// stand-in for the Aliyun ONS queue: no broker; messages live in memory and are lost at restart.
// At start it subscribes each MessageConsumerService bean annotated @MessageConsumer to its topic and
// tag. MessageBaseProducer hands it every message, which it delivers once, at the message's
// startDeliverTime, to each consumer whose topic matches and whose tag is the message's or "*".
package kr.soltadex.starter.util.ons;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

import kr.soltadex.starter.util.ons.annotation.MessageConsumer;

@Component
public class InProcessMessageQueue implements ApplicationContextAware, SmartInitializingSingleton, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(InProcessMessageQueue.class);

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        this.context = context;
    }

    /** Subscribes the consumer beans once all singletons exist. */
    @Override
    public void afterSingletonsInstantiated() {
        Map<String, MessageConsumerService> beans = context.getBeansOfType(MessageConsumerService.class);
        for (MessageConsumerService consumer : beans.values()) {
            // The bean may be a proxy: read the annotation from the class behind it.
            Class<?> type = AopProxyUtils.ultimateTargetClass(consumer);
            MessageConsumer annotation = AnnotationUtils.findAnnotation(type, MessageConsumer.class);
            if (annotation != null) {
                subscriptions.add(new Subscription(annotation.topic(), annotation.tag(), consumer));
                log.info("message queue stand-in: {} subscribed to topic={}, tag={}", type.getSimpleName(),
                        annotation.topic(), annotation.tag());
            }
        }
    }

    /**
     * Queues a message for delivery at startDeliverTime (epoch ms; at once if past or 0) and returns its
     * new message id.
     */
    public String send(final String topic, final String tag, final String body, long startDeliverTime) {
        final String messageId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        long delay = Math.max(0L, startDeliverTime - System.currentTimeMillis());
        log.info("message queue stand-in: sent message {} topic={}, tag={}, deliver in {} ms, body={}",
                messageId, topic, tag, delay, body);
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                for (Subscription subscription : subscriptions) {
                    if (subscription.matches(topic, tag)) {
                        try {
                            Object answer = subscription.consumer.receiveMessage(body);
                            log.info("message queue stand-in: message {} delivered, answer {}", messageId, answer);
                        } catch (Exception e) {
                            log.warn("message queue stand-in: consumer failed on message " + messageId, e);
                        }
                    }
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
        return messageId;
    }

    /** Stops delivering; messages still waiting are lost. */
    @Override
    public void destroy() {
        executor.shutdownNow();
    }

    private static final class Subscription {
        final String topic;
        final String tag;
        final MessageConsumerService consumer;

        Subscription(String topic, String tag, MessageConsumerService consumer) {
            this.topic = topic;
            this.tag = tag;
            this.consumer = consumer;
        }

        boolean matches(String messageTopic, String messageTag) {
            return topic.equals(messageTopic) && ("*".equals(tag) || tag.equals(messageTag));
        }
    }
}
