/*
 * Starts a RocketMQ push consumer for one topic and tag subscription and passes each delivered
 * message to a CallBackService subclass. consumer() builds a group name from the configured
 * default group, the topic and the tags, then subscribes, registers a concurrent listener and
 * starts the client, so Const must already hold its values. The listener runs exec on each message
 * of a batch of up to 8. Start failures are only logged, and the method returns normally.
 */
package com.valvora.rocketmq.utils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: rocketMq消费者实列，再进行部署的时候，可能会出现重复消费问题，必须要加上一个业务唯一键 <br>
 *     Extends:CallBackService 这个就是执行具体的业务功能，需要执行的功能逻辑重写CallBackService
 */
public class RocketMqConsumerDefault<T extends CallBackService> {

    private static final Logger log = LoggerFactory.getLogger(RocketMqConsumerDefault.class);



    /**
     * rocketMq消费者
     * @param t  接口实现类，由消费者在触发消费时，处理业务。
     * @param topic  需要接受的topic
     * @param tags   需要接受的tag 可以一条消息对应多个Tag,多个Tag以“||”分隔
     * @param broadcasting  true：广播消费， false：集群消费
     * @return void
     */
    public void consumer(T t, String topic ,String tags, boolean broadcasting) {
        //每个订阅使用各自的group，同一group的消费者须订阅相同的topic和tags，否则broker上的订阅互相覆盖而丢消息；去掉group名不允许的字符
        String groupName = Const.getGroupNameDefault() + "_" + topic + "_" + StringUtils.defaultString(tags).replaceAll("[^%|a-zA-Z0-9_-]", "");
        // Example: default group G, topic T and tags "A || B" give G_T_A||B, because spaces are
        // stripped. Tags "*" or null give G_T_.
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(groupName);
        consumer.setNamesrvAddr(Const.getServerAddress());

        try {
            //设置批量消费消息的大小
            consumer.setConsumeMessageBatchMaxSize(8);
            //设置消费模式，广播时设置成广播消费
            if(broadcasting){
                // Without this line the client keeps RocketMQ's default clustering model, where
                // each message goes to one consumer of the group.
                consumer.setMessageModel(MessageModel.BROADCASTING);
            }
            // 订阅指定topic下tags，参数一 订阅的rocketMq的topic，参数二，消息标签，用来过滤topic中信息；如果为*，那么全部获取，如果同时订阅多个tag，中间可以用||连接
            consumer.subscribe(topic, tags);
            // 注册消息监听
            consumer.registerMessageListener(new MessageListenerConcurrently() {
                @Override
                public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                    try {
                        log.info("msg.size():{}", msgs.size());
                        // exec runs in sequence on the listener thread. An exception thrown by
                        // exec leaves forEach at once, so the remaining messages of the batch are
                        // not handled on this pass.
                        msgs.forEach(messageExt -> {
                            log.info("consumer message:{}", messageExt);
                            t.exec(messageExt);
                        });
                    } catch (Exception e) {
                        //消费异常，表示此次消费失败，稍后重试
                        log.error("consumer exec error, groupName:{},topic:{},tags:{}", groupName,topic,tags);
                        // RECONSUME_LATER applies to the whole batch, so messages that exec
                        // already handled earlier in the same batch are delivered again as well.
                        return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                    }
                    //代表消费成功
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                }
            });
            //调用start()方法启动consumer
            consumer.start();
        } catch (MQClientException e) {
            // A failed subscribe or start is only printed and logged, and the caller gets no
            // exception.
            e.printStackTrace();
            log.error("consumer listener error, groupName:{},topic:{},tags:{}", groupName,topic,tags);
        }
    }

}
