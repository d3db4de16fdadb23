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
        final byte[] data1 = ArrayUtils.addFirst(CalnevanByteUtils.parseHex(senderUid), subType);
        final byte[] data2 = ArrayUtils.addAll(data1, receiverUid);
        final byte[] data3 = timeoutOpt.isEmpty() ? data2 : ArrayUtils.add(data2, timeoutOpt.get().byteValue());
        return Optional.of(CalnevanMessageUtils.createCalnevanLocalLinkMessage(data3));
    }

    @Override
    public String messageType() {
        return "PAIRING_REQUEST";
    }
}
