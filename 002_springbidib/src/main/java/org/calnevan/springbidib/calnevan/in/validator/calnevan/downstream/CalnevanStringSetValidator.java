/*
 * Requires at least three bytes and a size byte at index 2 no larger than the bytes after it, so
 * {0,1,3,a,b,c} passes and a size of 4 fails.
 */
package org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;

public class CalnevanStringSetValidator implements CalnevanValidator {
    @Override
    public boolean validate(CalnevanMessage message) {
        byte[] data = message.data();
        return data.length >= 3 && (data[2] & 0xff) <= data.length - 3;
    }
}
