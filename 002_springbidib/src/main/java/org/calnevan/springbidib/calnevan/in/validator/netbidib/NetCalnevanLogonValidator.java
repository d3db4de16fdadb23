/*
 * Validates a logon by matching its payload against a fixed sender UID string. The address must be
 * one zero byte and the message number zero. The whole data array, formatted by
 * CalnevanByteUtils.formatHex, must then equal senderUid.
 */
package org.calnevan.springbidib.calnevan.in.validator.netbidib;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;
import org.calnevan.springbidib.utils.CalnevanByteUtils;

public class NetCalnevanLogonValidator implements CalnevanValidator {
    private final String senderUid;

    public NetCalnevanLogonValidator(String senderUid) {
        this.senderUid = senderUid;
    }

    @Override
    public boolean validate(CalnevanMessage message) {
        byte[] msgAddr = message.msgAddr();
        byte msgNum = (byte) message.msgNum();
        byte[] data = message.data();

        // This is exact String equality, so senderUid must be in the same textual form that
        // formatHex produces for the data bytes.
        return msgAddr.length == 1
                && msgAddr[0] == 0
                && msgNum == 0
                && CalnevanByteUtils.formatHex(data).equals(senderUid);
    }
}
