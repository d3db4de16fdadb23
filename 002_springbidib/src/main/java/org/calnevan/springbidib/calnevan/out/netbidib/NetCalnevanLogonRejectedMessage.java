/*
 * Builds a local LOGON_REJECTED message addressed to a peer given by raw id bytes. The payload is
 * just the message type followed by those bytes.
 */
package org.calnevan.springbidib.calnevan.out.netbidib;

import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class NetCalnevanLogonRejectedMessage implements CalnevanMessageOut, NetCalnevanLocalMessage {

    /**
     * This array is kept by reference, so the caller should not change it after handing it over.
     */
    private final byte[] receiverUid;

    public NetCalnevanLogonRejectedMessage(final byte[] receiverUid) {
        this.receiverUid = receiverUid;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte msgType = CalnevanMessages.MSG_LOCAL_LOGON_REJECTED;
        // Wrapping the type in a one-element array lets addAll concatenate it with the id.
        final byte[] data = ArrayUtils.addAll(new byte[] { msgType }, receiverUid);
        return Optional.of(CalnevanMessageUtils.createCalnevanLocalMessage(data));
    }

    @Override
    public String messageType() {
        return "LOGON_REJECTED";
    }
}
