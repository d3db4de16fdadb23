/*
 * Checks two byte helpers: a key built from separate high and low address bytes must equal the key
 * built from the whole address, and hex parsing must accept digit pairs but refuse input that is
 * not hex.
 */
package org.calnevan.springbidib.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class CalnevanByteUtilsTest {

    /**
     * The low byte 0x80 has its top bit set, so the two keys match only if that byte is read as
     * 128 and not as -128.
     */
    @SuppressWarnings("deprecation")
    @Test
    void aLowAddressByteCountsUnsigned() {
        // DCC address 0x0180, aspect 1
        assertThat(CalnevanByteUtils.toIntKey((byte) 0x01, (byte) 0x80, (byte) 1))
            .isEqualTo(CalnevanByteUtils.toIntKey(0x180, (byte) 1));
    }

    @Test
    void hexThatIsNoHexIsRefused() {
        assertThat(CalnevanByteUtils.parseHex("0A1B")).containsExactly(0x0A, 0x1B);
        // "0A1" has an odd number of digits and "0G" has a character that is no hex digit, so both
        // must throw.
        assertThatThrownBy(() -> CalnevanByteUtils.parseHex("0A1")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> CalnevanByteUtils.parseHex("0G")).isInstanceOf(IllegalArgumentException.class);
    }
}
