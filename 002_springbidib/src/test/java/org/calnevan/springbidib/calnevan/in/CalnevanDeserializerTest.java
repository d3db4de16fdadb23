/*
 * Checks the length-prefixed framing of the deserializer. The first byte of each message gives the
 * count of bytes that follow, a clean end of stream shows up as SoftEndOfStreamException, and
 * serialize writes the bytes unchanged.
 */
package org.calnevan.springbidib.calnevan.in;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.springframework.integration.ip.tcp.serializer.SoftEndOfStreamException;

class CalnevanDeserializerTest {

    private final CalnevanDeserializer deserializer = new CalnevanDeserializer();

    @Test
    void splitsAStreamIntoItsMessagesAndEndsCleanly() throws IOException {
        // Length 4 takes the next four bytes, so the first message is {4, 0, 0, 7, 42} and the
        // second starts at the 3.
        byte[] stream = { 4, 0, 0, 7, 42, 3, 0, 0, 1 };
        ByteArrayInputStream input = new ByteArrayInputStream(stream);

        assertThat(deserializer.deserialize(input)).containsExactly(4, 0, 0, 7, 42);
        assertThat(deserializer.deserialize(input)).containsExactly(3, 0, 0, 1);
        assertThatThrownBy(() -> deserializer.deserialize(input)).isInstanceOf(SoftEndOfStreamException.class);
    }

    @Test
    void refusesAMessageCutShort() {
        // The length 5 promises five more bytes but only three follow, which must be an error and
        // not a quiet end.
        ByteArrayInputStream input = new ByteArrayInputStream(new byte[] { 5, 0, 0, 7 });

        assertThatThrownBy(() -> deserializer.deserialize(input)).isInstanceOf(IOException.class)
            .isNotInstanceOf(SoftEndOfStreamException.class);
    }

    @Test
    void writesTheBytesUnchanged() throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        deserializer.serialize(new byte[] { 3, 0, 0, 1 }, output);

        assertThat(output.toByteArray()).containsExactly(3, 0, 0, 1);
    }
}
