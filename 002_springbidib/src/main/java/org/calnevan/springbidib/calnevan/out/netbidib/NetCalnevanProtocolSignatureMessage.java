/*
 * Builds a local PROTOCOL_SIGNATURE message whose payload is the message type followed by the
 * signature string's bytes from CalnevanByteUtils.asByteArray. No length byte is written ahead of
 * the signature.
 */
package org.calnevan.springbidib.calnevan.out.netbidib;

import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class NetCalnevanProtocolSignatureMessage implements CalnevanMessageOut, NetCalnevanLocalMessage {

    private final String signature;

    /**
     * @param signature the signature
     */
    public NetCalnevanProtocolSignatureMessage(final String signature) {
        this.signature = signature;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte msgType = (byte) CalnevanMessages.MSG_LOCAL_PROTOCOL_SIGNATURE;
        // addFirst puts the type before the signature bytes, so a 6-byte signature yields a 7-byte
        // payload.
        final byte[] data = ArrayUtils.addFirst(CalnevanByteUtils.asByteArray(signature), msgType);
        return Optional.of(CalnevanMessageUtils.createCalnevanLocalMessage(data));
    }

    @Override
    public String messageType() {
        return "PROTOCOL_SIGNATURE";
    }
}
