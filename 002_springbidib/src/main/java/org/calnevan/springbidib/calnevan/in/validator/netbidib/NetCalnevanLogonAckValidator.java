/*
 * Validates a logon acknowledgement against the sender UID given at construction. The message
 * needs a zero single-byte address, message number zero and UID_LENGTH + 1 data bytes. A final
 * check passes the sender UID and the data to CalnevanMessageUtils.isUidLeftOf.
 */
package org.calnevan.springbidib.calnevan.in.validator.netbidib;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;
import org.calnevan.springbidib.utils.CalnevanDescriptorUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class NetCalnevanLogonAckValidator implements CalnevanValidator {
    /**
     * This is set once in the constructor and read on every call, so each instance checks
     * acknowledgements for that one UID only.
     */
    private final String senderUid;

    public NetCalnevanLogonAckValidator(String senderUid) {
        this.senderUid = senderUid;
    }

    @Override
    public boolean validate(CalnevanMessage message) {
        byte[] msgAddr = message.msgAddr();
        byte msgNum = (byte) message.msgNum();
        byte[] data = message.data();

        // The whole data array goes to isUidLeftOf, including the byte beyond UID_LENGTH, not just
        // a slice.
        return msgAddr.length == 1
                && msgAddr[0] == 0
                && msgNum == 0
                && data.length == CalnevanDescriptorUtils.UID_LENGTH + 1
                && CalnevanMessageUtils.isUidLeftOf(senderUid, data);
    }
}
