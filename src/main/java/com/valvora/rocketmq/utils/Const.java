/*
 * Holds the RocketMQ settings. Spring injects the name-server address and the default group name
 * through private instance setters into static fields, so the static getters return null until
 * this bean has been created. The remaining constants fix the VIP flag, the send timeout, the
 * retry count and a delay level.
 */
package com.valvora.rocketmq.utils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Description: rocketMq配置信息取值
 */
@Component
public class Const {

    private  static  String serverAddress;

    /**
     * Writing to a static field from an instance setter lets static code, such as the producer's
     * static initializer, read values that Spring injected.
     */
    @Value("${rocket.mq.server.address}")
    private void setServerAddress(String serverAddress){
        this.serverAddress = serverAddress;
    }

    public static String getServerAddress() {
        return serverAddress;
    }

    private static String groupNameDefault;

    @Value("${rocket.mq.group.name.default}")
    private void setGroupNameDefault(String groupNameDefault){
        this.groupNameDefault = groupNameDefault;
    }

    public static String getGroupNameDefault() {
        return groupNameDefault;
    }

    public final static Boolean VIP = false;

    /**
     * Send timeout in milliseconds, passed to each producer.send call.
     */
    public final static int SEND_TIME_OUT = 1000;

    public final static int SEND_RETRY_TIMES = 3;

    public final static int SEND_DELAY_TIME_LEVEL = 4;

}
