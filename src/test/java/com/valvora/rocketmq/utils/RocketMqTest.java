/*
 * Runs the producer and consumer against the embedded server, sharing one server, one context with
 * group test_group and one subscription for the whole class. Setup creates the topic with a tag-C
 * message, then subscribes RecordCallBack to tags A and B. Each test sends messages and polls the
 * shared received map by body until they arrive. The tests run in @Order sequence because they
 * share that map, the consumers and the static producer.
 */
package com.valvora.rocketmq.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvora.base.common.AjaxResult;
import com.valvora.rocketmq.EmbeddedRocketMq;
import com.valvora.rocketmq.enums.TopicTestEnum;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Description: 生产者和消费者对本进程内真实RocketMQ服务的测试；producer是静态的，关闭后不能再启动，关闭的测试排在最后
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RocketMqTest {

    private static final String TOPIC = TopicTestEnum.TEST.getCode();

    private static final EmbeddedRocketMq server = new EmbeddedRocketMq();

    /** 消费者收到的消息，以消息内容为键 */
    private static final Map<String, MessageExt> received = new ConcurrentHashMap<>();

    private static AnnotationConfigApplicationContext context;

    /**
     * 记录收到的消息，内容以retry开头的消息第一次消费时抛出异常
     */
    static class RecordCallBack extends CallBackService {
        @Override
        public void exec(MessageExt messageExt) {
            String body = new String(messageExt.getBody(), StandardCharsets.UTF_8);
            // Only the first delivery of a retry message fails; the broker redelivers it with
            // reconsume times of at least 1, and that delivery passes and is recorded.
            if (body.startsWith("retry") && messageExt.getReconsumeTimes() == 0) {
                throw new IllegalStateException("消费失败：" + body);
            }
            // putIfAbsent keeps the first copy, so repeated deliveries of the same body, such as
            // the resent broadcast messages, do not replace it.
            received.putIfAbsent(body, messageExt);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        server.start();
        context = EmbeddedRocketMq.context("test_group");
        //消费者启动时topic须已存在，先发送一条建出topic
        assertEquals("200", RocketMqProducerDefault.sendMsgGeneral(TOPIC, "C", null, "create", null).getCode());
        // The topic-creating message has tag C, which is outside A||B, so it never reaches
        // received.
        new RocketMqConsumerDefault<RecordCallBack>().consumer(new RecordCallBack(), TOPIC, "A||B", false);
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }

    /**
     * Returns the recorded message for the body, or null if it has not arrived by the deadline;
     * with 20 seconds the deadline is 20000 ms from the call.
     */
    private static MessageExt await(String body, int seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!received.containsKey(body) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        return received.get(body);
    }

    @Test
    @Order(1)
    void sendMsgGeneral() throws Exception {
        assertEquals("200", RocketMqProducerDefault.sendMsgGeneral(TOPIC, "A", "key-1", "general with key", null).getCode());
        assertEquals("200", RocketMqProducerDefault.sendMsgGeneral(TOPIC, "B", null, "general without key", null).getCode());

        MessageExt withKey = await("general with key", 20);
        assertNotNull(withKey);
        assertEquals("A", withKey.getTags());
        assertEquals("key-1", withKey.getKeys());
        MessageExt withoutKey = await("general without key", 20);
        assertNotNull(withoutKey);
        assertEquals("B", withoutKey.getTags());
        // A general message sent with a null key carries no keys.
        assertNull(withoutKey.getKeys());
    }

    @Test
    @Order(2)
    void sendMsgGeneralDelayed() throws Exception {
        // The last argument is delay level 1, which the assertion below expects to hold the
        // message for at least one second.
        assertEquals("200", RocketMqProducerDefault.sendMsgGeneral(TOPIC, "A", null, "delayed", 1).getCode());

        MessageExt delayed = await("delayed", 20);
        assertNotNull(delayed);
        //延时等级1为1秒，到期后broker才把消息写入原topic
        assertTrue(delayed.getStoreTimestamp() - delayed.getBornTimestamp() >= 1000);
    }

    @Test
    @Order(3)
    void sendMsgOrder() throws Exception {
        assertEquals("200", RocketMqProducerDefault.sendMsgOrder(TOPIC, "A", "key-order", "order").getCode());

        MessageExt order = await("order", 20);
        assertNotNull(order);
        // The ordered send is expected to place this message in queue 0.
        assertEquals(0, order.getQueueId());
        assertEquals("key-order", order.getKeys());
    }

    @Test
    @Order(4)
    void consumer() throws Exception {
        //同一队列内，tag不在A||B中的消息不投递，其后的消息照常投递
        assertEquals("200", RocketMqProducerDefault.sendMsgOrder(TOPIC, "C", null, "filtered").getCode());
        assertEquals("200", RocketMqProducerDefault.sendMsgOrder(TOPIC, "B", null, "after filtered").getCode());
        assertNotNull(await("after filtered", 20));
        assertFalse(received.containsKey("filtered"));

        //exec抛出异常时稍后重新消费
        assertEquals("200", RocketMqProducerDefault.sendMsgGeneral(TOPIC, "A", null, "retry", null).getCode());
        // Waits longer than the other cases because the failed first delivery is retried only
        // after a delay.
        MessageExt retried = await("retry", 90);
        assertNotNull(retried);
        assertTrue(retried.getReconsumeTimes() >= 1);

        //同一进程内再订阅另一个topic，广播消费
        String broadcastTopic = TopicTestEnum.TEST1.getCode();
        assertEquals("200", RocketMqProducerDefault.sendMsgGeneral(broadcastTopic, "A", null, "create broadcast", null).getCode());
        // Tag "*" takes every tag on the second topic, and true selects broadcast consumption.
        new RocketMqConsumerDefault<RecordCallBack>().consumer(new RecordCallBack(), broadcastTopic, "*", true);
        //广播消费从订阅后的最新位置开始，重复发送直到收到
        for (int i = 0; i < 30 && await("broadcast", 1) == null; i++) {
            RocketMqProducerDefault.sendMsgGeneral(broadcastTopic, "A", null, "broadcast", null);
        }
        assertNotNull(received.get("broadcast"));
        // Reads the broker's record for the group registered under test_group_TEST1_ and expects
        // broadcast mode.
        assertEquals(MessageModel.BROADCASTING, server.getBrokerController().getConsumerManager()
                .getConsumerGroupInfo("test_group_TEST1_").getMessageModel());
        //第一个订阅照常消费每个队列的消息
        for (int i = 0; i < 4; i++) {
            // Four more general messages on the first topic must all still arrive after the second
            // subscription has started in the same process.
            assertEquals("200", RocketMqProducerDefault.sendMsgGeneral(TOPIC, "A", null, "after second " + i, null).getCode());
        }
        for (int i = 0; i < 4; i++) {
            assertNotNull(await("after second " + i, 20), "after second " + i);
        }
    }

    @Test
    @Order(5)
    void sendFailed() {
        // A null body makes the send fail, and the failure comes back as code 500 with this
        // message instead of an exception.
        AjaxResult general = RocketMqProducerDefault.sendMsgGeneral(TOPIC, "A", null, null, null);
        assertEquals("500", general.getCode());
        assertEquals("推送mq消息异常！", general.getMsg());
        assertEquals("500", RocketMqProducerDefault.sendMsgOrder(TOPIC, "A", null, null).getCode());
    }

    @Test
    @Order(6)
    void contextClosedShutsProducerDown() {
        // Closing the context shuts down the static producer, so the send after it returns 500;
        // this is why the test runs last.
        context.close();

        assertEquals("500", RocketMqProducerDefault.sendMsgGeneral(TOPIC, "A", null, "after close", null).getCode());
    }
}
