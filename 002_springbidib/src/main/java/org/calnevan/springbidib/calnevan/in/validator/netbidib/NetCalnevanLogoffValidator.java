/*
 * Accepts a logoff whose address is one zero byte and whose message number is zero. Its data must
 * be exactly UID_LENGTH bytes, with no subtype prefix.
 */
package org.calnevan.springbidib.calnevan.in.validator.netbidib;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;
import org.calnevan.springbidib.utils.CalnevanDescriptorUtils;

public class NetCalnevanLogoffValidator implements CalnevanValidator {
    @Override
    public boolean validate(CalnevanMessage message) {
        byte[] msgAddr = message.msgAddr();
        byte msgNum = (byte) message.msgNum();
        byte[] data = message.data();

        return msgAddr.length == 1
                && msgAddr[0] == 0
                && msgNum == 0
                && data.length == CalnevanDescriptorUtils.UID_LENGTH;
    }
}
