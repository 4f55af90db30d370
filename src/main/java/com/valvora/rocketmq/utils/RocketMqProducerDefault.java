/*
 * Wraps one shared, statically started RocketMQ producer and offers static methods that send a
 * string message and turn the outcome into an AjaxResult. The static initializer reads Const when
 * this class is first initialised, so Const must already hold its injected values;
 * @DependsOn("const") makes Spring create that bean first. sendMsgGeneral sends synchronously with
 * an optional delay level. sendMsgOrder sends every message to queue index 0 of the topic. Both
 * map the SendResult through detailResult, and a ContextClosedEvent shuts the producer down.
 */
package com.valvora.rocketmq.utils;

import com.valvora.base.common.AjaxResult;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MessageQueueSelector;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;

/**
 * Description: rocketMq生产者实列，静态块读取Const配置，需在Const之后创建；Spring容器关闭时关闭producer
 */
@Component
@DependsOn("const")
public class RocketMqProducerDefault implements ApplicationListener<ContextClosedEvent> {

    private static final Logger log = LoggerFactory.getLogger(RocketMqProducerDefault.class);

    /**
     * Built with the default group name at class initialisation; if Const has not been populated
     * by then, the group name and address are null.
     */
    private static DefaultMQProducer producer = new DefaultMQProducer(Const.getGroupNameDefault());

    static {
        //设置name server地址
        producer.setNamesrvAddr(Const.getServerAddress());
        // VIP is a constant false, so the VIP channel keeps the client default.
        if (Const.VIP) {
            producer.setVipChannelEnabled(true);
        }
        //设置消息重试次数，retryTimesWhenSendFailed只在同步模式的时候有效
        // 如果采用异步模式，需要用户手动重试
        producer.setRetryTimesWhenSendFailed(Const.SEND_RETRY_TIMES);

        // The producer is started once for each class load and is then shared by every static send
        // call on every thread.
        try {
            //调用start()方法启动一个producer实列
            producer.start();
            log.error("producer start groupName :{}, address :{}", Const.getGroupNameDefault(),Const.getServerAddress());
        } catch (MQClientException e) {
            // A start failure is only printed, so the class still initialises and the send methods
            // keep using this same producer instance.
            e.printStackTrace();
        }
    }

    @Override
    public void onApplicationEvent(ContextClosedEvent contextClosedEvent) {
        // Shuts down the single static producer that both send methods use; Spring calls this on
        // each ContextClosedEvent.
        producer.shutdown();
        log.error("producer shutdown groupName :{}, address :{}", Const.getGroupNameDefault(),Const.getServerAddress());
    }

    /**
     * @param topic :消息topic
     * @param tags  :消息tag
     * @param keys  :消息唯一索引
     * @param message :消息内容
     * @param level 延迟消息 null 不设置 ；非null 并且 非0  延时消息
     * @return com.valvora.base.common.AjaxResult
     */
    public static AjaxResult sendMsgGeneral(String topic, String tags, String keys, String message, Integer level) {
        Message msg = null;
        try {
            //构建Message对象
            if (StringUtils.isNotBlank(keys)) {
                // A non-blank key is attached as the message key so the message can be looked up
                // by it. A blank or null key uses the constructor without keys.
                msg = new Message(topic, tags, keys, message.getBytes("UTF-8"));
            } else {
                msg = new Message(topic, tags, message.getBytes("UTF-8"));
            }
            //设置延时等级
            if (level != null) {
                // Any non-null level is set, 0 included; this method never applies
                // Const.SEND_DELAY_TIME_LEVEL, so callers pass the level themselves.
                msg.setDelayTimeLevel(level);
            }
            //producer调用send发送消息，对发送结果进行判断
            SendResult sendResult = producer.send(msg, Const.SEND_TIME_OUT);
            log.info("sendResult :{}", sendResult);
            // send blocks for up to SEND_TIME_OUT (1000 ms). Only a returned SendResult reaches
            // detailResult, while a timeout or a client error is thrown and caught below.
            return detailResult(sendResult);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Every exception, including a null message body or a client error, ends in the same
            // code 500 failure; the detail is only in the printed stack trace.
            return new AjaxResult().fail("500", "推送mq消息异常！");
        }
    }

    /**
     * @param topic :消息topic
     * @param tags  :消息tag
     * @param keys  :消息唯一索引
     * @param message :消息内容
     * @return com.valvora.base.common.AjaxResult
     */
    public static AjaxResult sendMsgOrder(String topic, String tags, String keys, String message) {
        Message msg = null;
        try {
            //构建Message对象
            if (StringUtils.isNotBlank(keys)) {
                msg = new Message(topic, tags, keys, message.getBytes("UTF-8"));
            } else {
                msg = new Message(topic, tags, message.getBytes("UTF-8"));
            }
            //顺序发送，发往指定下标的队列
            SendResult sendResult = producer.send(msg, new MessageQueueSelector() {
                /**
                 * 按传入的参数作为下标选择队列
                 **/
                @Override
                public MessageQueue select(List<MessageQueue> list, Message message, Object obj) {
                    // obj is the literal 0 passed after the selector, so every ordered message
                    // goes to the first queue of the topic. This keeps a single total order but
                    // puts all the load on that one queue.
                    Integer index = (Integer) obj;
                    return list.get(index);
                }
            }, 0, Const.SEND_TIME_OUT);
            log.info("sendResult :{}", sendResult);
            return detailResult(sendResult);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new AjaxResult().fail("500", "推送mq消息异常！");
        }
    }

    /**
     * Maps the send status to a result. SEND_OK and any status not listed give success.
     * SLAVE_NOT_AVAILABLE, FLUSH_DISK_TIMEOUT and FLUSH_SLAVE_TIMEOUT give code 300 with a
     * message; for example, FLUSH_DISK_TIMEOUT yields fail("300", ...).
     */
    private static AjaxResult detailResult(SendResult sendResult) {
        if (SendStatus.SEND_OK.equals(sendResult.getSendStatus())) {
            //注意，即使sendResult.getSendStatus()=SEND_OK,如果消息服务器开启了SYNCHRONOUS_MASTER服务，也有可能出现存在丢消息的情况。
            return new AjaxResult().success();
        } else if (SendStatus.SLAVE_NOT_AVAILABLE.equals(sendResult.getSendStatus())) {
            return new AjaxResult().fail("300", "slave不可用！");
        } else if (SendStatus.FLUSH_DISK_TIMEOUT.equals(sendResult.getSendStatus())) {
            return new AjaxResult().fail("300", "服务器刷盘超时！");
        } else if (SendStatus.FLUSH_SLAVE_TIMEOUT.equals(sendResult.getSendStatus())) {
            return new AjaxResult().fail("300", "服务器同步到Slave时超时！");
        } else {
            // Any status not matched above falls back to success.
            return new AjaxResult().success();
        }


    }

}
