/*
 * Builds a local link descriptor message carrying an optional product string as a length-prefixed
 * byte sequence. An absent string produces an empty Optional. Otherwise the payload is the
 * subtype, a length byte and then the string bytes, handed to
 * CalnevanMessageUtils.createCalnevanLocalLinkMessage.
 */
package org.calnevan.springbidib.calnevan.out.netbidib;

import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class NetCalnevanDescriptorProdStringMessage implements CalnevanMessageOut, NetCalnevanLocalMessage {

    private final Optional<String> prodStringOpt;

    public NetCalnevanDescriptorProdStringMessage(final Optional<String> prodStringOpt) {
        this.prodStringOpt = prodStringOpt;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        if (prodStringOpt.isEmpty()) {
            return Optional.empty();
        }
        final byte subType = CalnevanMessages.CALNEVAN_LINK_DESCRIPTOR_PROD_STRING;
        final byte[] prodString = CalnevanByteUtils.asByteArray(prodStringOpt.get());
        // The length field is a single byte, so the cast keeps only the low eight bits of the
        // array length; a 5-byte string gives the prefix {subType, 5}.
        final byte[] member = new byte[] { subType, (byte) prodString.length };
        final byte[] data = ArrayUtils.addAll(member, prodString);
        return Optional.of(CalnevanMessageUtils.createCalnevanLocalLinkMessage(data));
    }

    @Override
    public String messageType() {
        return "DESCRIPTOR_PROD_STRING";
    }
}
