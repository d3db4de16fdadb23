/*
 * Builds a local link descriptor message carrying an optional user string, laid out as the
 * subtype, one length byte and the string bytes. With no string, calnevanMessage returns an empty
 * Optional and nothing is built.
 */
package org.calnevan.springbidib.calnevan.out.netbidib;

import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class NetCalnevanDescriptorUserStringMessage implements CalnevanMessageOut, NetCalnevanLocalMessage {

    private final Optional<String> userStringOpt;

    public NetCalnevanDescriptorUserStringMessage(final Optional<String> userStringOpt) {
        this.userStringOpt = userStringOpt;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        if (userStringOpt.isEmpty()) {
            return Optional.empty();
        }
        final byte subType = CalnevanMessages.CALNEVAN_LINK_DESCRIPTOR_USER_STRING;
        final byte[] userString = CalnevanByteUtils.asByteArray(userStringOpt.get());
        // The length counts the bytes from CalnevanByteUtils.asByteArray, not characters, and is
        // cast to one byte; for a 3-byte result data becomes {subType, 3, b0, b1, b2}.
        final byte[] member = new byte[] { subType, (byte) userString.length };
        final byte[] data = ArrayUtils.addAll(member, userString);
        return Optional.of(CalnevanMessageUtils.createCalnevanLocalLinkMessage(data));
    }

    @Override
    public String messageType() {
        return "DESCRIPTOR_USER_STRING";
    }
}
