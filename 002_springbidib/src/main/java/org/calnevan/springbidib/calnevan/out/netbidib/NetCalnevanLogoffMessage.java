/*
 * Builds a local LOGOFF message that names the sender by its unique id, given as a string and
 * converted by CalnevanByteUtils.parseHex. It goes through createCalnevanLocalMessage rather than
 * the link variant, so a message type, not a link subtype, heads the payload.
 */
package org.calnevan.springbidib.calnevan.out.netbidib;

import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class NetCalnevanLogoffMessage implements CalnevanMessageOut, NetCalnevanLocalMessage {

    private final String senderUid;

    public NetCalnevanLogoffMessage(final String senderUid) {
        this.senderUid = senderUid;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte msgType = (byte) CalnevanMessages.MSG_LOCAL_LOGOFF;
        // The message type byte comes first, then the sender id bytes.
        final byte[] data = ArrayUtils.addFirst(CalnevanByteUtils.parseHex(senderUid), msgType);
        return Optional.of(CalnevanMessageUtils.createCalnevanLocalMessage(data));
    }

    @Override
    public String messageType() {
        return "LOGOFF";
    }
}
