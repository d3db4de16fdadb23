/*
 * Builds a local link descriptor message carrying a protocol version string, converted to bytes by
 * CalnevanMessageUtils.pVersionAsLittleEndian. When no version was given, calnevanMessage yields
 * an empty Optional, so callers can skip sending it.
 */
package org.calnevan.springbidib.calnevan.out.netbidib;

import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class NetCalnevanDescriptorPVersionMessage implements CalnevanMessageOut, NetCalnevanLocalMessage {

    private final Optional<String> pVersionOpt;

    public NetCalnevanDescriptorPVersionMessage(final Optional<String> pVersionOpt) {
        this.pVersionOpt = pVersionOpt;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        // An absent version means no message at all, not an empty descriptor.
        if (pVersionOpt.isEmpty()) {
            return Optional.empty();
        }
        final byte subType = (byte) CalnevanMessages.CALNEVAN_LINK_DESCRIPTOR_P_VERSION;
        // addFirst prepends the subtype, so data is the subtype byte followed by the converted
        // version bytes.
        final byte[] data = ArrayUtils.addFirst(CalnevanMessageUtils.pVersionAsLittleEndian(pVersionOpt.get()), subType);
        return Optional.of(CalnevanMessageUtils.createCalnevanLocalLinkMessage(data));
    }

    @Override
    public String messageType() {
        return "DESCRIPTOR_P_VERSION";
    }
}
