package org.calnevan.broker.main;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.calnevan.springbidib.calnevan.in.CalnevanDeserializer;
import org.springframework.integration.ip.tcp.serializer.SoftEndOfStreamException;

/**
 * A small netBiDiB participant on loopback, as a PC control program or a node would be.
 */
public class NetCalnevanTestClient implements AutoCloseable {

    public static final int LOCAL_LINK = 0xFF;
    public static final int DESCRIPTOR_UID = 0xFF;
    public static final int PAIRING_REQUEST = 0xFC;
    public static final int STATUS_UNPAIRED = 0xFD;
    public static final int STATUS_PAIRED = 0xFE;
    public static final int LOCAL_LOGON = 0xF0;
    public static final int LOCAL_LOGOFF = 0xF2;
    public static final int LOCAL_LOGON_ACK = 0x70;

    private final Socket socket;
    private final InputStream input;
    private final CalnevanDeserializer deserializer = new CalnevanDeserializer();
    private final byte[] uid;
    private byte[] brokerUid;

    public NetCalnevanTestClient(int port, String uidHex) throws IOException {
        socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(5000);
        input = socket.getInputStream();
        uid = java.util.HexFormat.of().parseHex(uidHex);
    }

    public void send(byte[] msgAddr, int msgNum, int msgType, byte... data) throws IOException {
        byte[] body = ArrayUtils.addAll(ArrayUtils.addAll(msgAddr, (byte) msgNum, (byte) msgType), data);
        socket.getOutputStream().write(ArrayUtils.addFirst(body, (byte) body.length));
    }

    public void sendLocal(int msgType, byte... data) throws IOException {
        send(new byte[] { 0 }, 0, msgType, data);
    }

    public void sendLink(int subtype, byte... data) throws IOException {
        sendLocal(LOCAL_LINK, ArrayUtils.addFirst(data, (byte) subtype));
    }

    /**
     * @return the next message, [LEN, ADDR..., 0, NUM, TYPE, DATA...]
     */
    public byte[] receive() throws IOException {
        return deserializer.deserialize(input);
    }

    /**
     * @return the next message of the type (on the interface address), skipping others
     */
    public byte[] receive(int msgType) throws IOException {
        while (true) {
            byte[] message = receive();
            if ((message[3] & 0xFF) == msgType) {
                return message;
            }
        }
    }

    /**
     * @return the next link message of the subtype, skipping others
     */
    public byte[] receiveLink(int subtype) throws IOException {
        while (true) {
            byte[] message = receive(LOCAL_LINK);
            if ((message[4] & 0xFF) == subtype) {
                return message;
            }
        }
    }

    /**
     * @return true if the broker closed the connection within the timeout
     */
    public boolean isClosedByBroker() throws IOException {
        try {
            while (true) {
                receive();
            }
        } catch (SoftEndOfStreamException e) {
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    /**
     * Sends the signature and reads the broker's signature and UID.
     */
    public byte[] negotiate() throws IOException {
        sendLocal(0xFE, "CalneVan-Test-Client".getBytes());
        receive(0xFE);
        brokerUid = Arrays.copyOfRange(receiveLink(DESCRIPTOR_UID), 5, 12);
        return brokerUid;
    }

    /**
     * Sends the own UID.
     *
     * @return the status the broker answers: STATUS_PAIRED or STATUS_UNPAIRED
     */
    public int identify() throws IOException {
        sendLink(DESCRIPTOR_UID, uid);
        while (true) {
            byte[] message = receive(LOCAL_LINK);
            int subtype = message[4] & 0xFF;
            if (subtype == STATUS_PAIRED || subtype == STATUS_UNPAIRED) {
                return subtype;
            }
        }
    }

    public void requestPairing(int timeoutSec) throws IOException {
        sendLink(PAIRING_REQUEST, ArrayUtils.add(ArrayUtils.addAll(uid, brokerUid), (byte) timeoutSec));
    }

    public void sendStatus(int status) throws IOException {
        sendLink(status, ArrayUtils.addAll(uid, brokerUid));
    }

    public void logonAck() throws IOException {
        sendLocal(LOCAL_LOGON_ACK, ArrayUtils.addFirst(brokerUid, (byte) 0));
    }

    public byte[] brokerUid() {
        return brokerUid;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
