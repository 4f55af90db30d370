/*
 * Maps a RocketMQ tag code string to its constant and a readable description; getByCode scans
 * values() in order and returns null for an unknown or null code, because equals(null) is false.
 */
package com.valvora.rocketmq.enums;

/**
 * Description: rocketMqTag枚举类
 */
public enum TagTestEnum {
    TEST("TEST","平台交互");

    private String code;
    private String desc;

    TagTestEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public static TagTestEnum getByCode(String code) {

        for (TagTestEnum enums : values()) {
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
