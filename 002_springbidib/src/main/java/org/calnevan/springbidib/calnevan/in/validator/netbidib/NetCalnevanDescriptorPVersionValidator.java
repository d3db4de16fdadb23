/*
 * Accepts a link descriptor that carries a protocol version. The message must have a single
 * address byte of zero and message number zero, its data must start with the protocol-version
 * subtype byte, and exactly P_VERSION_LENGTH bytes must follow that subtype.
 */
package org.calnevan.springbidib.calnevan.in.validator.netbidib;

import java.util.Arrays;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanDescriptorUtils;

public class NetCalnevanDescriptorPVersionValidator implements CalnevanValidator {
    @Override
    public boolean validate(CalnevanMessage message) {
        byte[] msgAddr = message.msgAddr();
        byte msgNum = (byte) message.msgNum();
        byte subType = (byte) CalnevanMessages.CALNEVAN_LINK_DESCRIPTOR_P_VERSION;
        byte[] data = message.data();
        // This guard has to come first: with empty data, data[0] would fail, and copyOfRange(data,
        // 1, 0) throws because from is greater than to.
        if (data.length == 0) {
            return false;
        }
        // The payload after the subtype byte is what gets measured against P_VERSION_LENGTH.
        byte[] dataContent = Arrays.copyOfRange(data, 1, data.length);

        return msgAddr.length == 1
                && msgAddr[0] == 0
                && msgNum == 0
                && data.length >= 2
                && data[0] == subType
                && dataContent.length == CalnevanDescriptorUtils.P_VERSION_LENGTH;
    }
}
