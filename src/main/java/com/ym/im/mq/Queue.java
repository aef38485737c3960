/*
 * Builds delayed delivery on RabbitMQ from plain queues. send publishes through the default
 * exchange to a "<name>.buffer" queue with a per-message expiration. When the message expires, the
 * buffer queue dead-letters it, again through the default exchange, to the named queue. There are
 * two delays: the retry delay for unacknowledged chat messages and the staff-offline delay. The
 * class also declares the queues the consumer listens on and limits which classes Java
 * deserialization may produce.
 */
package com.ym.im.mq;

import com.ym.im.entity.MsgBody;
import com.ym.im.entity.StaffSocketInfo;

import java.util.Arrays;

import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.SimpleMessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * 延时队列：消息先进入缓冲队列，过期后转入处理队列（delayQueue、staffOfflineQueue），由Receiver消费
 */
@Component
public class Queue {

    private static final String DELAY_QUEUE_NAME = "im.delay";

    private static final String STAFF_OFFLINE_QUEUE_NAME = "im.staff.offline";

    private static final String BUFFER_SUFFIX = ".buffer";

    @Autowired
    private RabbitTemplate rabbitTemplate;

    /**
     * Both delays are in milliseconds, since RabbitMQ reads the expiration property in ms; the
     * tests set each to 1000.
     */
    @Value("${im.delay.retry}")
    private long retryDelay;

    @Value("${im.delay.staff-offline}")
    private long staffOfflineDelay;

    /**
     * 未回执消息的重试延时
     */
    public void delaysQueue(MsgBody msgBody) {
        send(DELAY_QUEUE_NAME, msgBody, retryDelay);
    }

    /**
     * 客服离线后延时分配其用户
     */
    public void staffOfflineQueue(StaffSocketInfo staffSocketInfo) {
        send(STAFF_OFFLINE_QUEUE_NAME, staffSocketInfo, staffOfflineDelay);
    }

    private void send(String queueName, Object message, long delay) {
        // An empty exchange name means the default exchange, which routes by queue name, so the
        // routing key is simply the buffer queue's name.
        rabbitTemplate.convertAndSend("", queueName + BUFFER_SUFFIX, message, msg -> {
            // Per-message TTL. With a delay of 1000, a retry sits in im.delay.buffer for one
            // second and then moves to im.delay.
            msg.getMessageProperties().setExpiration(String.valueOf(delay));
            return msg;
        });
    }

    /**
     * 消息以Java序列化传输，只接受本服务的实体与JDK的基本类型
     */
    @Bean
    public SimpleMessageConverter simpleMessageConverter() {
        SimpleMessageConverter converter = new SimpleMessageConverter();
        // Class names being deserialized are matched against these patterns, and a received
        // payload of any other class is rejected.
        converter.setAllowedListPatterns(Arrays.asList("com.ym.im.entity.*", "java.lang.*", "java.util.*"));
        return converter;
    }

    @Bean
    public org.springframework.amqp.core.Queue delayQueue() {
        // Durable queues survive a broker restart. Each delayed queue and its buffer are declared
        // as a pair.
        return QueueBuilder.durable(DELAY_QUEUE_NAME).build();
    }

    @Bean
    public org.springframework.amqp.core.Queue delayBufferQueue() {
        return bufferFor(DELAY_QUEUE_NAME);
    }

    @Bean
    public org.springframework.amqp.core.Queue staffOfflineQueue() {
        return QueueBuilder.durable(STAFF_OFFLINE_QUEUE_NAME).build();
    }

    @Bean
    public org.springframework.amqp.core.Queue staffOfflineBufferQueue() {
        return bufferFor(STAFF_OFFLINE_QUEUE_NAME);
    }

    @Bean
    public org.springframework.amqp.core.Queue disableUserQueue() {
        // The queues for external events, disable.user and push.order, take their names from
        // Receiver, so sender and listener agree.
        return QueueBuilder.durable(Receiver.USER_QUEUE_NAME).build();
    }

    @Bean
    public org.springframework.amqp.core.Queue pushOrderQueue() {
        return QueueBuilder.durable(Receiver.ORDER_QUEUE_NAME).build();
    }

    /**
     * 缓冲队列：消息过期后经默认交换机转入目标队列
     */
    private static org.springframework.amqp.core.Queue bufferFor(String queueName) {
        // No consumer reads a buffer queue, so expiring is the only way out.
        // deadLetterExchange("") together with the routing key sends expired messages to
        // queueName; for example, im.staff.offline.buffer feeds im.staff.offline.
        return QueueBuilder.durable(queueName + BUFFER_SUFFIX).deadLetterExchange("")
                .deadLetterRoutingKey(queueName).build();
    }
}
