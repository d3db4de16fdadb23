/*
 * Accepts four or more bytes whose high bits match fixed tags: 00 in byte 0, 100 in byte 1, 01000
 * in byte 2 and 110 in byte 3.
 */
package org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;

public class CalnevanSysClockValidator implements CalnevanValidator {
    @Override
    public boolean validate(CalnevanMessage message) {
        byte[] data = message.data();
        if (data.length < 4) {
            return false;
        }
        if ((data[0] & 0b11000000) != 0b00000000) {
            return false;
        }
        // For example, 0x85 masked with 0xE0 gives 0x80, so that byte passes.
        if ((data[1] & 0b11100000) != 0b10000000) {
            return false;
        }
        if ((data[2] & 0b11111000) != 0b01000000) {
            return false;
        }
        if ((data[3] & 0b11100000) != 0b11000000) {
            return false;
        }
        return true;
    }
}
