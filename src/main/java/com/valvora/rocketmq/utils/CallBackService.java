/*
 * No-op CallBack; subclasses override exec to handle consumed messages.
 */
package com.valvora.rocketmq.utils;

import org.apache.rocketmq.common.message.MessageExt;

public class CallBackService implements CallBack {
    @Override
    public void exec(MessageExt messageExt) {
        //空实现
    }
}
