/*
 * Callback contract the consumer calls once for each delivered RocketMQ message.
 */
package com.valvora.rocketmq.utils;

import org.apache.rocketmq.common.message.MessageExt;

/**
 * Description: 传递回调函数，处理业务功能
 */
public interface CallBack {

    void exec(MessageExt messageExt);
}
