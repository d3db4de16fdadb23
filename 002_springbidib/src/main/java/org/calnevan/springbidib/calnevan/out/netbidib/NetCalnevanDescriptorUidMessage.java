/*
 * Builds a local link descriptor message announcing the sender's unique id, which is given as a
 * string and turned into bytes by CalnevanByteUtils.parseHex. The returned Optional is always
 * present.
 */
package org.calnevan.springbidib.calnevan.out.netbidib;

import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class NetCalnevanDescriptorUidMessage implements CalnevanMessageOut, NetCalnevanLocalMessage {

    private final String senderUid;

    public NetCalnevanDescriptorUidMessage(final String senderUid) {
        this.senderUid = senderUid;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte subType = (byte) CalnevanMessages.CALNEVAN_LINK_DESCRIPTOR_UID;
        // The subtype byte comes first, then every byte parsed from senderUid, in order. Unlike
        // the string descriptors, no length byte is written.
        final byte[] data = ArrayUtils.addFirst(CalnevanByteUtils.parseHex(senderUid), subType);
        return Optional.of(CalnevanMessageUtils.createCalnevanLocalLinkMessage(data));
    }

    @Override
    public String messageType() {
        return "DESCRIPTOR_UID";
    }
}
