/*
 * Checks single rules of several incoming validators against hand-built messages. Each test feeds
 * a validator data that sits just inside or just outside its rule.
 */
package org.calnevan.springbidib.calnevan.in.validator;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import java.util.List;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream.CalnevanSysClockValidator;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.upstream.CalnevanAccessoryStateValidator;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.upstream.CalnevanBmMultipleValidator;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.upstream.CalnevanCsDriveStateValidator;
import org.calnevan.springbidib.calnevan.in.validator.netbidib.NetCalnevanDescriptorPVersionValidator;
import org.calnevan.springbidib.calnevan.in.validator.netbidib.NetCalnevanDescriptorProdStringValidator;
import org.calnevan.springbidib.calnevan.in.validator.netbidib.NetCalnevanDescriptorUidValidator;
import org.calnevan.springbidib.calnevan.in.validator.netbidib.NetCalnevanNodeUnavailableValidator;
import org.calnevan.springbidib.calnevan.in.validator.netbidib.NetCalnevanPairingRequestValidator;
import org.calnevan.springbidib.calnevan.in.validator.netbidib.NetCalnevanStatusPairedValidator;
import org.calnevan.springbidib.calnevan.in.validator.netbidib.NetCalnevanStatusUnpairedValidator;
import org.junit.jupiter.api.Test;

/**
 * The validators answer whether a message keeps the rules of its type, for any data it comes with.
 */
class CalnevanValidatorTest {

    /**
     * @return a message to the interface address, message number 0
     */
    private static CalnevanMessage message(int... data) {
        // The ints are narrowed to bytes, so values such as 0x81 or 130 keep their bit pattern.
        byte[] bytes = new byte[data.length];
        for (int idx = 0; idx < data.length; idx++) {
            bytes[idx] = (byte) data[idx];
        }
        // The length byte counts the address byte, the message number and the type besides the
        // data, which gives data length plus 3. The raw input stays empty.
        return new CalnevanMessage(new byte[0], bytes.length + 3, new byte[] { 0 }, 0, (byte) 0, bytes);
    }

    @Test
    void aMessageWithoutDataIsInvalid() {
        // The two status validators are built with a UID string, and every validator in the list
        // gets the same empty message.
        List<CalnevanValidator> validators = List.of(new CalnevanCsDriveStateValidator(),
            new NetCalnevanDescriptorPVersionValidator(), new NetCalnevanDescriptorProdStringValidator(),
            new NetCalnevanDescriptorUidValidator(), new NetCalnevanPairingRequestValidator(),
            new NetCalnevanStatusPairedValidator("0000AB01020304"), new NetCalnevanStatusUnpairedValidator("0000AB01020304"));

        // The as label names the failing validator in the assertion message, because all of them
        // run in one test.
        validators.forEach(validator -> assertThat(validator.validate(message())).as(validator.getClass().getSimpleName()).isFalse());
    }

    @Test
    void anOccupancyReportOfOneBlockOfEightIsValid() {
        // detectors 8 to 15: one status byte
        assertThat(new CalnevanBmMultipleValidator().validate(message(8, 8, 0x81))).isTrue();
    }

    @Test
    void anAccessoryAspectCountsFromZeroBelowTheTotal() {
        CalnevanAccessoryStateValidator validator = new CalnevanAccessoryStateValidator();
        // Only the second byte differs: 3 passes and 4 fails against a third byte of 4, so the
        // accepted values run from 0 to 3.
        assertThat(validator.validate(message(1, 3, 4, 0, 0))).isTrue();
        assertThat(validator.validate(message(1, 4, 4, 0, 0))).isFalse();
    }

    @Test
    void aNodeUnavailableWithALongUserStringIsValid() {
        // The 135 bytes hold 130 in the fifth byte and exactly 130 bytes after it. Cutting the
        // last byte leaves 129, and that message must be refused.
        int[] data = new int[3 + 2 + 130];
        data[0] = 0x81;
        data[1] = 2;
        data[4] = 130;
        assertThat(new NetCalnevanNodeUnavailableValidator().validate(message(data))).isTrue();
        assertThat(new NetCalnevanNodeUnavailableValidator().validate(message(Arrays.copyOf(data, data.length - 1)))).isFalse();
    }

    @Test
    void theClockSpeedHasItsThreeMarkerBits() {
        CalnevanSysClockValidator validator = new CalnevanSysClockValidator();
        // minute 0, hour 0, day 0, speed 1
        assertThat(validator.validate(message(0x00, 0x80, 0x40, 0xC1))).isTrue();
        // 0xC1 and 0xE1 differ only in bit 0x20, which turns the top three bits from 110 to 111,
        // and that byte is refused.
        assertThat(validator.validate(message(0x00, 0x80, 0x40, 0xE1))).isFalse();
    }
}
