// Stand-in for the maker's unpublished starter library (kr.soltadex.starter). This is an in-process
// stand-in for the Aliyun ONS queue: no broker; messages live in memory and are lost at restart.
// At start it subscribes each MessageConsumerService bean annotated @MessageConsumer to its topic and
// tag. MessageBaseProducer hands it every message, which it delivers at the message's startDeliverTime
// to each consumer whose topic matches and whose tag is the message's, "*" or lists it ("a||b"). A
// consumer answering anything but Action.CommitMessage (ReconsumeLater, say) or throwing gets the
// message again RETRY_DELAY_MS later, at most MAX_RETRIES more times.
package kr.soltadex.starter.util.ons;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

import com.aliyun.openservices.ons.api.Action;

import kr.soltadex.starter.util.ons.annotation.MessageConsumer;

@Component
public class InProcessMessageQueue implements ApplicationContextAware, SmartInitializingSingleton, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(InProcessMessageQueue.class);

    /** How long after a delivery that was not committed the message is delivered again. */
    static final long RETRY_DELAY_MS = 3000;
    /** How many times a message not committed is delivered again before it is dropped. */
    static final int MAX_RETRIES = 3;

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "message-queue-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });
    private ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        this.context = context;
    }

    /** Subscribes the consumer beans once all singletons exist. */
    @Override
    public void afterSingletonsInstantiated() {
        Map<String, MessageConsumerService> beans = context.getBeansOfType(MessageConsumerService.class);
        for (Map.Entry<String, MessageConsumerService> bean : beans.entrySet()) {
            // The bean may be a proxy: read the annotation from the class behind it.
            Class<?> type = AopProxyUtils.ultimateTargetClass(bean.getValue());
            MessageConsumer annotation = AnnotationUtils.findAnnotation(type, MessageConsumer.class);
            if (annotation != null) {
                subscribe(bean.getKey(), annotation.topic(), annotation.tag(), annotation.groupId(), bean.getValue());
            }
        }
    }

    /** Subscribes a consumer to a topic and tag expression ("*", a tag, or tags joined by "||"). */
    private void subscribe(String name, String topic, String tag, String groupId, MessageConsumerService consumer) {
        subscriptions.add(new Subscription(name, topic, tag, groupId, consumer));
        log.info("message queue stand-in: {} subscribed to topic={}, tag={}, groupId={}", name, topic, tag, groupId);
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
        schedule(new Runnable() {
            @Override
            public void run() {
                dispatch(messageId, topic, tag, body);
            }
        }, delay, messageId);
        return messageId;
    }

    private void dispatch(final String messageId, String topic, String tag, final String body) {
        List<Subscription> matching = new ArrayList<>();
        for (Subscription subscription : subscriptions) {
            if (subscription.matches(topic, tag)) {
                matching.add(subscription);
            }
        }
        if (matching.isEmpty()) {
            log.info("message queue stand-in: no consumer for topic={}, tag={}; message {} dropped", topic, tag,
                    messageId);
        }
        // Each consumer gets its own delivery, so a slow or failing one does not hold up the others.
        for (final Subscription subscription : matching) {
            schedule(new Runnable() {
                @Override
                public void run() {
                    deliver(messageId, body, subscription, 0);
                }
            }, 0L, messageId);
        }
    }

    private void deliver(final String messageId, final String body, final Subscription subscription,
            final int retries) {
        log.info("message queue stand-in: delivering message {} to {} (delivery {}), body={}", messageId,
                subscription.name, retries + 1, body);
        Object answer;
        try {
            answer = subscription.consumer.receiveMessage(body);
        } catch (Throwable e) {
            log.warn("message queue stand-in: " + subscription.name + " failed on message " + messageId, e);
            answer = e.toString();
        }
        if (answer == Action.CommitMessage) {
            log.info("message queue stand-in: message {} committed by {}", messageId, subscription.name);
            return;
        }
        if (retries >= MAX_RETRIES) {
            log.warn("message queue stand-in: message {} not committed by {} after {} deliveries ({}); dropped",
                    messageId, subscription.name, retries + 1, answer);
            return;
        }
        log.info("message queue stand-in: message {} not committed by {} ({}); delivering again in {} ms",
                messageId, subscription.name, answer, RETRY_DELAY_MS);
        schedule(new Runnable() {
            @Override
            public void run() {
                deliver(messageId, body, subscription, retries + 1);
            }
        }, RETRY_DELAY_MS, messageId);
    }

    private void schedule(Runnable task, long delayMs, String messageId) {
        try {
            executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            log.warn("message queue stand-in: shut down; message {} dropped", messageId);
        }
    }

    /** Stops delivering; messages still waiting are lost. */
    @Override
    public void destroy() {
        int pending = executor.shutdownNow().size();
        log.info("message queue stand-in: stopped, {} pending deliveries dropped", pending);
    }

    private static final class Subscription {
        final String name;
        final String topic;
        final String tag;
        final String groupId;
        final MessageConsumerService consumer;

        Subscription(String name, String topic, String tag, String groupId, MessageConsumerService consumer) {
            this.name = name;
            this.topic = topic;
            this.tag = tag;
            this.groupId = groupId;
            this.consumer = consumer;
        }

        boolean matches(String messageTopic, String messageTag) {
            if (messageTopic == null || !messageTopic.equals(topic)) {
                return false;
            }
            if (tag == null || tag.trim().isEmpty() || "*".equals(tag.trim())) {
                return true;
            }
            for (String one : tag.split("\\|\\|")) {
                if (one.trim().equals(messageTag)) {
                    return true;
                }
            }
            return false;
        }
    }
}
