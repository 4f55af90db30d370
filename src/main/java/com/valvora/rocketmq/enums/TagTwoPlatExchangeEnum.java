/*
 * Lists the RocketMQ tags used for the platform-exchange messages, each with a code and a readable
 * description. getByCode is the only lookup from a code string back to a constant.
 */
package com.valvora.rocketmq.enums;

/**
 * Description: rocketMqTag枚举类
 */
public enum TagTwoPlatExchangeEnum {
    SEND_USER_DTO("SEND_USER_DTO","发送用户信息"),
    USER_UPDATE_ONE("USER_UPDATE_ONE","用户信息修改_2.0"),
    USER_UPDATE_TWO("USER_UPDATE_TWO","用户信息修改_风控");

    private String code;
    private String desc;

    TagTwoPlatExchangeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Scans the three constants in declaration order. A null or unknown code returns null, so
     * callers must check for null before switching on the result.
     */
    public static TagTwoPlatExchangeEnum getByCode(String code) {

        for (TagTwoPlatExchangeEnum enums : values()) {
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
