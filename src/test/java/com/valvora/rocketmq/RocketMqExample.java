/*
 * Demonstrates the producer and consumer against the embedded server, using the default group
 * example_group. Each argument is sent as a general message with the SEND_USER_DTO tag and key
 * key-i, then one ordered message is sent with the USER_UPDATE_ONE tag. Every send prints the
 * returned code and message. A consumer then subscribes to both tags and prints what arrives, and
 * the program exits after all messages arrive or 30 s pass.
 */
package com.valvora.rocketmq;

import com.valvora.base.common.AjaxResult;
import com.valvora.rocketmq.enums.TagTwoPlatExchangeEnum;
import com.valvora.rocketmq.enums.TopicEnum;
import com.valvora.rocketmq.utils.CallBackService;
import com.valvora.rocketmq.utils.RocketMqConsumerDefault;
import com.valvora.rocketmq.utils.RocketMqProducerDefault;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.common.message.MessageExt;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Description: 示例：启动本进程内的RocketMQ服务，把每个命令行参数作为普通消息发送，再发送一条顺序消息，消费者打印收到的消息
 */
public class RocketMqExample {

    public static void main(String[] args) throws Exception {
        new EmbeddedRocketMq().start();
        AnnotationConfigApplicationContext context = EmbeddedRocketMq.context("example_group");
        String topic = TopicEnum.TWO_PLAT_EXCHANGE.getCode();
        String sendUserDto = TagTwoPlatExchangeEnum.SEND_USER_DTO.getCode();
        String userUpdateOne = TagTwoPlatExchangeEnum.USER_UPDATE_ONE.getCode();

        //先发送消息建出topic，再订阅
        for (int i = 0; i < args.length; i++) {
            print(RocketMqProducerDefault.sendMsgGeneral(topic, sendUserDto, "key-" + i, args[i], null));
        }
        print(RocketMqProducerDefault.sendMsgOrder(topic, userUpdateOne, "key-order", "顺序消息"));

        // One count per argument plus one for the ordered message, so two arguments give a count
        // of 3.
        CountDownLatch latch = new CountDownLatch(args.length + 1);
        // The tag expression joins both tags with ||, so this subscription receives the general
        // and the ordered messages.
        new RocketMqConsumerDefault<CallBackService>().consumer(new CallBackService() {
            @Override
            public void exec(MessageExt messageExt) {
                System.out.println("received tag:" + messageExt.getTags() + ", key:" + messageExt.getKeys()
                        + ", body:" + new String(messageExt.getBody(), StandardCharsets.UTF_8));
                latch.countDown();
            }
        }, topic, sendUserDto + "||" + userUpdateOne, false);

        // The result of await is ignored, so after 30 s the program closes and exits even if some
        // messages never arrived.
        latch.await(30, TimeUnit.SECONDS);
        //关闭容器时producer随之关闭；消费者和服务随进程退出
        context.close();
        System.exit(0);
    }

    private static void print(AjaxResult result) {
        System.out.println("send code:" + result.getCode() + ", msg:" + result.getMsg());
    }
}
