/*
 * Checks that getByCode on each of four enums returns the constant with the given code, and
 * returns null for a code no constant has.
 */
package com.valvora.rocketmq.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class EnumTest {

    @Test
    void getByCode() {
        // In each case the code being looked up is the same text as the constant's name.
        assertEquals(TopicEnum.TWO_PLAT_EXCHANGE, TopicEnum.getByCode("TWO_PLAT_EXCHANGE"));
        assertNull(TopicEnum.getByCode("UNKNOWN"));
        assertEquals(TopicTestEnum.TEST1, TopicTestEnum.getByCode("TEST1"));
        assertNull(TopicTestEnum.getByCode("UNKNOWN"));
        assertEquals(TagTestEnum.TEST, TagTestEnum.getByCode("TEST"));
        assertNull(TagTestEnum.getByCode("UNKNOWN"));
        assertEquals(TagTwoPlatExchangeEnum.USER_UPDATE_TWO, TagTwoPlatExchangeEnum.getByCode("USER_UPDATE_TWO"));
        assertNull(TagTwoPlatExchangeEnum.getByCode("UNKNOWN"));
    }
}
