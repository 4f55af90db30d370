/*
 * Maps a RocketMQ topic code to its constant and description. getByCode checks each constant's
 * code with equals and returns null when none matches, which includes a null argument.
 */
package com.valvora.rocketmq.enums;

public enum  TopicEnum {
    TWO_PLAT_EXCHANGE("TWO_PLAT_EXCHANGE","平台交互");

    private String code;
    private String desc;

    TopicEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public static TopicEnum getByCode(String code) {

        for (TopicEnum enums : values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        return null;
    }


    public String getDesc() {
        return desc;
    }

    public String getCode() {
        return code;
    }
}
