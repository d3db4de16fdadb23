/*
 * Plays one netBiDiB participant against the broker, over a loopback TCP socket or a webBiDiB
 * WebSocket session. Outgoing messages go through a sender chosen by the constructor. A daemon
 * reader thread per connection turns incoming bytes into whole messages in one queue and adds the
 * CLOSED marker when the connection ends. The receive methods take from that queue with a 5-second
 * limit and skip unwanted types. negotiate() must come first, because it stores the broker UID
 * that pairing, status and logon-ack messages carry.
 */
package org.calnevan.broker.main;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.ArrayUtils;
import org.calnevan.springbidib.calnevan.in.CalnevanDeserializer;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.springframework.integration.ip.tcp.serializer.SoftEndOfStreamException;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.BinaryWebSocketHandler;

/**
 * A small netBiDiB participant on loopback, as a PC control program or a node would be, on TCP or webBiDiB.
 */
public class NetCalnevanTestClient implements AutoCloseable {

    /**
     * LOCAL_LINK, LOCAL_LOGON, LOCAL_LOGOFF and LOCAL_LOGON_ACK are message types; DESCRIPTOR_UID,
     * PAIRING_REQUEST, both pairing statuses and both NODE values are subtypes carried after
     * LOCAL_LINK.
     */
    public static final int LOCAL_LINK = 0xFF;
    public static final int DESCRIPTOR_UID = 0xFF;
    public static final int PAIRING_REQUEST = 0xFC;
    public static final int STATUS_UNPAIRED = 0xFD;
    public static final int STATUS_PAIRED = 0xFE;
    public static final int NODE_UNAVAILABLE = 0x81;
    public static final int NODE_AVAILABLE = 0x82;
    public static final int LOCAL_LOGON = 0xF0;
    public static final int LOCAL_LOGOFF = 0xF2;
    public static final int LOCAL_LOGON_ACK = 0x70;

    /**
     * End-of-stream marker, recognised by identity (==), so no real message, not even an empty
     * one, can be taken for it.
     */
    private static final byte[] CLOSED = new byte[0];

    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private final Consumer<byte[]> sender;
    private final Closeable connection;
    private final byte[] uid;
    /**
     * Null until negotiate() has read the broker's UID descriptor.
     */
    private byte[] brokerUid;

    /**
     * Used by both connection kinds; they differ only in how bytes leave and in what close()
     * shuts.
     */
    private NetCalnevanTestClient(Consumer<byte[]> sender, Closeable connection, String uidHex) {
        this.sender = sender;
        this.connection = connection;
        this.uid = HexFormat.of().parseHex(uidHex);
    }

    /**
     * A participant that connects to the port on loopback.
     */
    public NetCalnevanTestClient(int port, String uidHex) throws IOException {
        this(new Socket("127.0.0.1", port), uidHex);
    }

    /**
     * A participant on a connected socket.
     */
    public NetCalnevanTestClient(Socket socket, String uidHex) throws IOException {
        // Writes each whole message at once; an IOException escapes as an UncheckedIOException
        // because the sender is a Consumer.
        this(bytes -> {
            try {
                socket.getOutputStream().write(bytes);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, socket, uidHex);
        InputStream input = socket.getInputStream();
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    // A new deserializer is made for each call, and each array it returns is
                    // queued as one message.
                    received.add(deserializer().deserialize(input));
                }
            } catch (IOException | RuntimeException e) {
                // Any read failure, including the one caused by close(), ends the loop and queues
                // CLOSED for the receivers.
                received.add(CLOSED);
            }
        });
        // Daemon, so a reader blocked on the socket does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * A webBiDiB participant: binary WebSocket frames with the sub-protocol webCalneVan.
     */
    public static NetCalnevanTestClient webSocket(String uri, String origin, String uidHex) throws Exception {
        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
        headers.setSecWebSocketProtocol("webCalneVan");
        headers.setOrigin(origin);
        BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        WebSocketSession session = new StandardWebSocketClient().execute(new BinaryWebSocketHandler() {
            @Override
            protected void handleBinaryMessage(WebSocketSession session, BinaryMessage message) {
                // Frames are only queued here; the reader thread below decodes them outside the
                // callback.
                frames.add(message.getPayload().array());
            }

            @Override
            public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
                // Closing the session from either side queues CLOSED after any frames already
                // received.
                frames.add(CLOSED);
            }
        }, headers, URI.create(uri)).get(5, TimeUnit.SECONDS);
        // as a browser or the ws package of npm: a session without the asked sub-protocol is refused
        if (!"webCalneVan".equals(session.getAcceptedProtocol())) {
            session.close();
            throw new IOException("the server agreed no sub-protocol webCalneVan: " + session.getAcceptedProtocol());
        }
        NetCalnevanTestClient client = new NetCalnevanTestClient(bytes -> {
            try {
                session.sendMessage(new BinaryMessage(bytes));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, session, uidHex);
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    byte[] frame = frames.take();
                    ByteArrayInputStream input = new ByteArrayInputStream(frame);
                    // One frame may hold several messages, which are decoded until the frame's
                    // bytes are used up. The empty CLOSED frame is not decoded but forwarded as
                    // the marker.
                    while (frame != CLOSED && input.available() > 0) {
                        client.received.add(deserializer().deserialize(input));
                    }
                    if (frame == CLOSED) {
                        client.received.add(CLOSED);
                    }
                }
            } catch (InterruptedException | IOException e) {
                Thread.currentThread().interrupt();
            }
        });
        reader.setDaemon(true);
        reader.start();
        return client;
    }

    private static CalnevanDeserializer deserializer() {
        return new CalnevanDeserializer();
    }

    public void send(byte[] msgAddr, int msgNum, int msgType, byte... data) {
        // Builds [LEN, ADDR..., NUM, TYPE, DATA...], where LEN counts the bytes after itself, and
        // keeps only the low 8 bits of msgNum and msgType. Example: sendLocal(0xFE, 20 signature
        // bytes) gives a body of [0, 0, 0xFE, 20 bytes], 23 bytes long, so LEN is 23.
        byte[] body = ArrayUtils.addAll(ArrayUtils.addAll(msgAddr, (byte) msgNum, (byte) msgType), data);
        sender.accept(ArrayUtils.addFirst(body, (byte) body.length));
    }

    public void sendLocal(int msgType, byte... data) {
        // An address of the single byte 0 makes a local message, and its number is always 0.
        send(new byte[] { 0 }, 0, msgType, data);
    }

    public void sendLink(int subtype, byte... data) {
        sendLocal(LOCAL_LINK, ArrayUtils.addFirst(data, (byte) subtype));
    }

    /**
     * @return the next message, [LEN, ADDR..., 0, NUM, TYPE, DATA...]
     */
    public byte[] receive() throws IOException {
        try {
            // 5 seconds is the limit for every receive method; a longer silence fails with a
            // SocketTimeoutException.
            byte[] message = received.poll(5, TimeUnit.SECONDS);
            if (message == null) {
                throw new SocketTimeoutException("no message within 5 seconds");
            }
            if (message == CLOSED) {
                // Puts the marker back, so every later receive also reports the closed stream at
                // once instead of waiting 5 seconds.
                received.add(CLOSED);
                throw new SoftEndOfStreamException("closed by the broker");
            }
            return message;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /**
     * @return the next message of one of the types, skipping others
     */
    public byte[] receive(int... msgTypes) throws IOException {
        while (true) {
            byte[] message = receive();
            // Messages of other types are taken and dropped, so later receive calls never see
            // them.
            int msgType = message[CalnevanMessageUtils.typeIdx(message)] & 0xFF;
            if (Arrays.stream(msgTypes).anyMatch(type -> type == msgType)) {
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
            // For messages on the local address, index 4 follows the type byte and holds the link
            // subtype.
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
                // Drains messages until the stream ends (true) or 5 seconds pass without one
                // (false); messages arriving in the meantime are discarded.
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
        // Waits for the broker's own signature, then its DESCRIPTOR_UID link. Bytes 5 to 11, after
        // [LEN, 0, NUM, 0xFF, subtype], are the 7-byte broker UID.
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
            // Other link subtypes are skipped until one of the two pairing statuses arrives.
            byte[] message = receive(LOCAL_LINK);
            int subtype = message[4] & 0xFF;
            if (subtype == STATUS_PAIRED || subtype == STATUS_UNPAIRED) {
                return subtype;
            }
        }
    }

    public void requestPairing(int timeoutSec) {
        // The data is the own UID, the broker UID, and then the timeout in seconds as one byte;
        // before negotiate() the broker UID is missing.
        sendLink(PAIRING_REQUEST, ArrayUtils.add(ArrayUtils.addAll(uid, brokerUid), (byte) timeoutSec));
    }

    public void sendStatus(int status) {
        sendLink(status, ArrayUtils.addAll(uid, brokerUid));
    }

    public void logonAck() {
        sendLocal(LOCAL_LOGON_ACK, ArrayUtils.addFirst(brokerUid, (byte) 0));
    }

    public byte[] brokerUid() {
        return brokerUid;
    }

    /**
     * Negotiates, pairs if not yet trusted and acknowledges the broker's logon, as a host does.
     */
    public void logOnAsHost() throws IOException {
        negotiate();
        // An unpaired UID asks for pairing with 5 seconds, and a trusted one confirms with
        // STATUS_PAIRED. Either way, the broker's LOCAL_LOGON is then awaited, skipping the link
        // answers, and acknowledged.
        if (identify() == STATUS_UNPAIRED) {
            requestPairing(5);
        } else {
            sendStatus(STATUS_PAIRED);
        }
        receive(LOCAL_LOGON);
        logonAck();
    }

    /**
     * Negotiates and pairs, as a node does before its logon.
     */
    public void pairAsNode() throws IOException {
        negotiate();
        identify();
        requestPairing(5);
        // Unlike logOnAsHost, this waits for STATUS_PAIRED itself and waits for no logon.
        receiveLink(STATUS_PAIRED);
    }

    /**
     * Logs on as node, as a node does after pairing.
     *
     * @return the LOGON_ACK with the local address the broker gives
     */
    public byte[] logonAsNode() throws IOException {
        // Here the client sends the logon with its own UID, and any message other than
        // LOCAL_LOGON_ACK is skipped while waiting.
        sendLocal(LOCAL_LOGON, uid);
        return receive(LOCAL_LOGON_ACK);
    }

    @Override
    public void close() throws IOException {
        // Closing the socket or session also ends the reader thread, which then queues CLOSED.
        connection.close();
    }
}
