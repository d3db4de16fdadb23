/*
 * Builds a local link NODE_AVAILABLE message with no fields and no state. The payload is the
 * single subtype byte, so every instance produces the same message.
 */
package org.calnevan.springbidib.calnevan.out.netbidib;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class NetCalnevanNodeAvailableMessage implements CalnevanMessageOut, NetCalnevanLocalMessage {

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte subType = (byte) CalnevanMessages.CALNEVAN_LINK_NODE_AVAILABLE;
        // The payload is one byte, and nothing follows the subtype.
        final byte[] data = new byte[] { subType };
        return Optional.of(CalnevanMessageUtils.createCalnevanLocalLinkMessage(data));
    }

    @Override
    public String messageType() {
        return "NODE_AVAILABLE";
    }
}
