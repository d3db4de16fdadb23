/*
 * Builds a local link STATUS_UNPAIRED message with the same layout as the paired status, differing
 * only in the subtype byte. The payload is the subtype, the sender id bytes from
 * CalnevanByteUtils.parseHex, then the receiver's raw id bytes.
 */
package org.calnevan.springbidib.calnevan.out.netbidib;

import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class NetCalnevanStatusUnpairedMessage implements CalnevanMessageOut, NetCalnevanLocalMessage {

    private final String senderUid;
    private final byte[] receiverUid;

    public NetCalnevanStatusUnpairedMessage(final String senderUid, final byte[] receiverUid) {
        this.senderUid = senderUid;
        this.receiverUid = receiverUid;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte subType = (byte) CalnevanMessages.CALNEVAN_LINK_STATUS_UNPAIRED;
        final byte[] withSender = ArrayUtils.addFirst(CalnevanByteUtils.parseHex(senderUid), subType);
        // With 8-byte ids on both sides the payload is 1 + 8 + 8 = 17 bytes, and it is always
        // returned in a present Optional.
        final byte[] data = ArrayUtils.addAll(withSender, receiverUid);
        return Optional.of(CalnevanMessageUtils.createCalnevanLocalLinkMessage(data));
    }

    @Override
    public String messageType() {
        return "STATUS_UNPAIRED";
    }
}
