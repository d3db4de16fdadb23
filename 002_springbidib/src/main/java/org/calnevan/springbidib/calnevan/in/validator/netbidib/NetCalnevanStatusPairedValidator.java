/*
 * Validates a status-paired link message for a configured sender UID. It needs a single zero
 * address byte, message number zero, the status-paired subtype first, and then exactly two UIDs.
 * The last step hands senderUid and the full data array, subtype byte included, to
 * CalnevanMessageUtils.isUidOnOneSideOf.
 */
package org.calnevan.springbidib.calnevan.in.validator.netbidib;

import java.util.Arrays;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanDescriptorUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class NetCalnevanStatusPairedValidator implements CalnevanValidator {
    /**
     * This is fixed at construction, so each instance accepts paired-status messages for this UID
     * only.
     */
    private final String senderUid;

    public NetCalnevanStatusPairedValidator(String senderUid) {
        this.senderUid = senderUid;
    }

    @Override
    public boolean validate(CalnevanMessage message) {
        byte[] msgAddr = message.msgAddr();
        byte msgNum = (byte) message.msgNum();
        byte[] data = message.data();
        // This guard has to come first: data[0] and copyOfRange(data, 1, 0) both throw on empty
        // data.
        if (data.length == 0) {
            return false;
        }
        byte subType = data[0];
        byte[] dataContent = Arrays.copyOfRange(data, 1, data.length);
        // The payload must be exactly two UIDs long. Unlike the pairing request, a trailing extra
        // byte is rejected.
        int uidsLength = CalnevanDescriptorUtils.UID_LENGTH + CalnevanDescriptorUtils.UID_LENGTH;

        // The isUidOnOneSideOf call comes last, so it runs only after the length and subtype
        // checks have passed.
        return (msgAddr.length == 1
                && msgAddr[0] == 0
                && msgNum == 0
                && subType == (byte) CalnevanMessages.CALNEVAN_LINK_STATUS_PAIRED
                && dataContent.length == uidsLength
                && CalnevanMessageUtils.isUidOnOneSideOf(senderUid, data));
    }
}
