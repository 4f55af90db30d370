/*
 * Test topic codes with descriptions. getByCode compares each code with equals, so matching is
 * exact and case-sensitive: "test" or null returns null rather than TEST.
 */
package com.valvora.rocketmq.enums;

public enum  TopicTestEnum {
    TEST("TEST", "平台交互"),
    TEST1("TEST1", "平台交互1");

    private String code;
    private String desc;

    TopicTestEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public static TopicTestEnum getByCode(String code) {

        for (TopicTestEnum enums : values()) {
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
