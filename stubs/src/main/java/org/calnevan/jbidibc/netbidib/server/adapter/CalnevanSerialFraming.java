/*
 * Stand-in for the outside library org.calnevan.jbidibc (no registry serves it): the BiDiB serial framing its host
 * adapters do, also used by the interface stand-in.
 */
package org.calnevan.jbidibc.netbidib.server.adapter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * BiDiB on a serial line: messages and a CRC8 (x^8+x^5+x^4+1) end with MAGIC 0xFE; 0xFE and 0xFD in between are sent
 * as 0xFD followed by the byte XOR 0x20.
 */
public class CalnevanSerialFraming {

    private static final int MAGIC = 0xFE;
    private static final int ESCAPE = 0xFD;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final Consumer<byte[]> messageConsumer;
    private boolean escaped;

    /**
     * @param messageConsumer receives each message of a received frame with a valid CRC
     */
    public CalnevanSerialFraming(Consumer<byte[]> messageConsumer) {
        this.messageConsumer = messageConsumer;
    }

    public static int crc8(byte[] data, int length) {
        int crc = 0;
        for (int idx = 0; idx < length; idx++) {
            crc ^= data[idx] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8C : crc >> 1;
            }
        }
        return crc;
    }

    /**
     * @param message one message [LEN, ...]
     * @return the frame to send: MAGIC, the escaped message and CRC, MAGIC
     */
    public static byte[] encode(byte[] message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MAGIC);
        byte[] withCrc = Arrays.copyOf(message, message.length + 1);
        withCrc[message.length] = (byte) crc8(message, message.length);
        for (byte value : withCrc) {
            int unsigned = value & 0xFF;
            if (unsigned == MAGIC || unsigned == ESCAPE) {
                out.write(ESCAPE);
                out.write(unsigned ^ 0x20);
            } else {
                out.write(unsigned);
            }
        }
        out.write(MAGIC);
        return out.toByteArray();
    }

    /**
     * Takes the next received byte; a completed frame is checked and split into its messages.
     */
    public void accept(byte value) {
        int unsigned = value & 0xFF;
        if (unsigned == MAGIC) {
            byte[] received = frame.toByteArray();
            frame.reset();
            escaped = false;
            if (received.length > 1) {
                split(received);
            }
        } else if (unsigned == ESCAPE) {
            escaped = true;
        } else {
            frame.write(escaped ? unsigned ^ 0x20 : unsigned);
            escaped = false;
        }
    }

    private void split(byte[] received) {
        if (crc8(received, received.length) != 0) {
            throw new IllegalArgumentException("frame with wrong CRC: " + Arrays.toString(received));
        }
        List<byte[]> messages = new ArrayList<>();
        int idx = 0;
        int end = received.length - 1;
        while (idx < end) {
            int next = idx + (received[idx] & 0xFF) + 1;
            if (next > end) {
                throw new IllegalArgumentException("frame with a message cut short: " + Arrays.toString(received));
            }
            messages.add(Arrays.copyOfRange(received, idx, next));
            idx = next;
        }
        messages.forEach(messageConsumer);
    }
}
