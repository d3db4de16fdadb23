/*
 * Accepts a pairing request that has a single zero address byte and message number zero. The
 * pairing-request subtype must come first, and the payload after it must be either two UIDs back
 * to back or two UIDs plus one trailing byte.
 */
package org.calnevan.springbidib.calnevan.in.validator.netbidib;

import java.util.Arrays;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanDescriptorUtils;

public class NetCalnevanPairingRequestValidator implements CalnevanValidator {
    @Override
    public boolean validate(CalnevanMessage message) {
        byte[] msgAddr = message.msgAddr();
        byte msgNum = (byte) message.msgNum();
        byte[] data = message.data();
        // Without this guard, data[0] and copyOfRange(data, 1, 0) would throw on empty data.
        if (data.length == 0) {
            return false;
        }
        byte subType = data[0];
        byte[] dataContent = Arrays.copyOfRange(data, 1, data.length);
        // This is the size of two consecutive UIDs. The return accepts this exact size or one byte
        // more.
        int uidsLength = CalnevanDescriptorUtils.UID_LENGTH + CalnevanDescriptorUtils.UID_LENGTH;

        return msgAddr.length == 1
                && msgAddr[0] == 0
                && msgNum == 0
                && subType == (byte) CalnevanMessages.CALNEVAN_LINK_PAIRING_REQUEST
                && (dataContent.length == uidsLength || dataContent.length == uidsLength + 1);
    }
}
