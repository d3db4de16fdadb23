/*
 * Builds a local link NODE_UNAVAILABLE message that carries the product and user strings, each
 * prefixed by its own one-byte length. Missing strings are replaced by empty ones at construction,
 * so the message is always built and the returned Optional is always present.
 */
package org.calnevan.springbidib.calnevan.out.netbidib;

import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class NetCalnevanNodeUnavailableMessage implements CalnevanMessageOut, NetCalnevanLocalMessage {

    private final String prodString;
    private final String userString;

    public NetCalnevanNodeUnavailableMessage(final Optional<String> prodString, final Optional<String> userString) {
        // Defaulting to "" here means an absent string still yields a zero length byte; with both
        // strings absent the payload is {subType, 0, 0}.
        this.prodString = prodString.orElse("");
        this.userString = userString.orElse("");
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte subType = (byte) CalnevanMessages.CALNEVAN_LINK_NODE_UNAVAILABLE;
        // getBytes uses the platform default charset, and the length bytes below count these bytes
        // rather than characters.
        final byte[] prodBytes = prodString.getBytes();
        final byte[] userBytes = userString.getBytes();
        final byte[] product = ArrayUtils.addAll(new byte[] { (byte) prodBytes.length }, prodBytes);
        final byte[] userText = ArrayUtils.addAll(new byte[] { (byte) userBytes.length }, userBytes);
        final byte[] descriptor = ArrayUtils.addAll(product, userText);
        final byte[] data = ArrayUtils.addFirst(descriptor, subType);
        return Optional.of(CalnevanMessageUtils.createCalnevanLocalLinkMessage(data));
    }

    @Override
    public String messageType() {
        return "NODE_UNAVAILABLE";
    }
}
