/*
 * Builds a local link PAIRING_REQUEST message from the sender id string, the receiver's raw id
 * bytes and an optional one-byte timeout. The payload is assembled in three steps, each appending
 * to the previous array, and the returned Optional is always present.
 */
package org.calnevan.springbidib.calnevan.out.netbidib;

import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class NetCalnevanPairingRequestMessage implements CalnevanMessageOut, NetCalnevanLocalMessage {

    private final String senderUid;
    private final byte[] receiverUid;
    /**
     * When this is empty, the payload simply ends after the receiver id and no placeholder byte is
     * written.
     */
    private final Optional<Byte> timeoutOpt;

    /**
     * @param senderUid sender uid
     * @param receiverUid receiver uid
     * @param timeoutOpt optional timeout
     */
    public NetCalnevanPairingRequestMessage(final String senderUid, final byte[] receiverUid,
        final Optional<Byte> timeoutOpt) {
        this.senderUid = senderUid;
        this.receiverUid = receiverUid;
        this.timeoutOpt = timeoutOpt;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte subType = (byte) CalnevanMessages.CALNEVAN_LINK_PAIRING_REQUEST;
        final byte[] withSender = ArrayUtils.addFirst(CalnevanByteUtils.parseHex(senderUid), subType);
        final byte[] withReceiver = ArrayUtils.addAll(withSender, receiverUid);
        // ArrayUtils.add appends at the end, so with an 8-byte sender, an 8-byte receiver and a
        // timeout the payload is 1 + 8 + 8 + 1 = 18 bytes.
        final byte[] data = timeoutOpt.isEmpty() ? withReceiver : ArrayUtils.add(withReceiver, timeoutOpt.get().byteValue());
        return Optional.of(CalnevanMessageUtils.createCalnevanLocalLinkMessage(data));
    }

    @Override
    public String messageType() {
        return "PAIRING_REQUEST";
    }
}
