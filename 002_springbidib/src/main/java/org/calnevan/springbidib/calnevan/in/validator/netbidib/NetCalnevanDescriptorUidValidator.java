/*
 * Accepts a UID link descriptor that has one zero address byte and message number zero. Its data
 * must be the UID subtype byte followed by exactly UID_LENGTH bytes.
 */
package org.calnevan.springbidib.calnevan.in.validator.netbidib;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanDescriptorUtils;

public class NetCalnevanDescriptorUidValidator implements CalnevanValidator {
    @Override
    public boolean validate(CalnevanMessage message) {
        byte[] msgAddr = message.msgAddr();
        byte msgNum = (byte) message.msgNum();
        byte subType = (byte) CalnevanMessages.CALNEVAN_LINK_DESCRIPTOR_UID;
        byte[] data = message.data();
        // This early return keeps the data[0] read in the return expression from throwing on an
        // empty array.
        if (data.length == 0) {
            return false;
        }

        // The expected length counts the leading subtype byte, hence UID_LENGTH + 1.
        return msgAddr.length == 1
                && msgAddr[0] == 0
                && msgNum == 0
                && data[0] == subType
                && data.length == CalnevanDescriptorUtils.UID_LENGTH + 1;
    }
}
