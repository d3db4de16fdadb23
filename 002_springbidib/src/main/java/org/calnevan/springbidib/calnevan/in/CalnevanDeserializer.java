/*
 * Splits a TCP stream into netBiDiB messages by their leading length byte, and writes outgoing
 * byte arrays as they are. One instance serves as both serializer and deserializer.
 */
package org.calnevan.springbidib.calnevan.in;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.integration.ip.tcp.serializer.AbstractByteArraySerializer;
import org.springframework.integration.ip.tcp.serializer.SoftEndOfStreamException;

/**
 * netBiDiB framing on TCP: each message is its length byte followed by that many bytes, back to back.
 */
public class CalnevanDeserializer extends AbstractByteArraySerializer {

    @Override
    public byte[] deserialize(InputStream inputStream) throws IOException {
        int len = inputStream.read();
        if (len < 0) {
            // Spring treats end of stream before a length byte as a normal close, not as an error.
            throw new SoftEndOfStreamException("Stream closed between messages");
        }
        // The result keeps the length byte in front. For example, a length of 3 gives [3, b1, b2,
        // b3], and a length of 0 gives the single byte [0].
        byte[] message = new byte[len + 1];
        message[0] = (byte) len;
        int read = inputStream.readNBytes(message, 1, len);
        // readNBytes blocks until len bytes have arrived or the stream ends, so a short read means
        // the peer closed in the middle of a message.
        if (read < len) {
            throw new IOException("Stream closed after " + read + " of " + len + " bytes");
        }
        return message;
    }

    @Override
    public void serialize(byte[] bytes, OutputStream outputStream) throws IOException {
        // The bytes must already start with their length byte; nothing is added.
        outputStream.write(bytes);
    }
}
