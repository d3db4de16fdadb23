/*
 * Validates a user-string link descriptor the same way as the product string. It checks for a zero
 * single-byte address, message number zero, the user-string subtype, and a length byte that
 * matches the remaining bytes.
 */
package org.calnevan.springbidib.calnevan.in.validator.netbidib;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;
import org.calnevan.springbidib.reference.CalnevanMessages;

public class NetCalnevanDescriptorUserStringValidator implements CalnevanValidator {
    @Override
    public boolean validate(CalnevanMessage message) {
        byte[] msgAddr = message.msgAddr();
        byte msgNum = (byte) message.msgNum();
        byte subType = CalnevanMessages.CALNEVAN_LINK_DESCRIPTOR_USER_STRING;
        byte[] data = message.data();

        // No separate empty guard is needed here: data.length >= 2 is tested before data[0] and
        // data[1], and && stops at the first false.
        return msgAddr.length == 1
                && msgAddr[0] == 0
                && msgNum == 0
                && data.length >= 2
                && data[0] == subType
                && data[1] == data.length - 2;
    }
}
