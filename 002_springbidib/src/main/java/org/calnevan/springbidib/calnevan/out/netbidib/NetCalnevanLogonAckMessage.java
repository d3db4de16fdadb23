/*
 * Builds a local LOGON_ACK message that carries a local address and the receiver's raw id bytes.
 * The payload is the message type, the local address, then the receiver id, passed to
 * CalnevanMessageUtils.createCalnevanLocalMessage.
 */
package org.calnevan.springbidib.calnevan.out.netbidib;

import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class NetCalnevanLogonAckMessage implements CalnevanMessageOut, NetCalnevanLocalMessage {

    /**
     * This array is stored by reference, and its bytes are read when calnevanMessage runs, not at
     * construction.
     */
    private final byte[] receiverUid;
    private final byte localAddr;

    public NetCalnevanLogonAckMessage(final byte[] receiverUid, final byte localAddr) {
        this.receiverUid = receiverUid;
        this.localAddr = localAddr;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte msgType = CalnevanMessages.MSG_LOCAL_LOGON_ACK;
        // The address byte sits between the type and the id, so an 8-byte id gives a 10-byte
        // payload.
        final byte[] data = ArrayUtils.addAll(new byte[] { msgType, localAddr }, receiverUid);
        return Optional.of(CalnevanMessageUtils.createCalnevanLocalMessage(data));
    }

    @Override
    public String messageType() {
        return "LOGON_ACK";
    }
}
