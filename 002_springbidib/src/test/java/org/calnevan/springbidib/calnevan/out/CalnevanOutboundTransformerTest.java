/*
 * Checks how the outbound transformer turns outgoing messages into bytes. It numbers messages per
 * connection and node address, restarts the count after an address reset, passes raw bytes through
 * and yields an empty array for no message.
 */
package org.calnevan.springbidib.calnevan.out;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanSysPongMessage;
import org.calnevan.springbidib.local.CalnevanLocalResetAddressesMessage;
import org.calnevan.springbidib.utils.CalnevanTestProperties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

class CalnevanOutboundTransformerTest {

    private static final byte[] NODE_ADDR = { 1, 0 };

    private final CalnevanOutboundTransformer transformer = new CalnevanOutboundTransformer("OUT_TEST");

    @BeforeAll
    static void initialise() {
        CalnevanTestProperties.initialise();
    }

    private byte[] send(CalnevanMessageOut messageOut, String connection) {
        // The ip_connectionId header carries the connection id that the transformer counts by.
        Message<CalnevanMessageOut> message = MessageBuilder.withPayload(messageOut)
            .setHeader("ip_connectionId", connection).build();
        return transformer.transform(message);
    }

    @Test
    void numbersMessagesPerConnectionAndAddressAndRestartsAfterReset() {
        // The expected bytes are length 5, address 1 and 0, number 0, type 0x82 and the data byte.
        // The next message to the same address gets number 1.
        assertThat(send(new CalnevanSysPongMessage(NODE_ADDR, (byte) 1), "a")).containsExactly(5, 1, 0, 0, 0x82, 1);
        assertThat(send(new CalnevanSysPongMessage(NODE_ADDR, (byte) 2), "a")).containsExactly(5, 1, 0, 1, 0x82, 2);
        // another connection counts on its own
        assertThat(send(new CalnevanSysPongMessage(NODE_ADDR, (byte) 3), "b")[3]).isZero();

        // The reset lists NODE_ADDR, so its counter on connection a starts again at 0.
        transformer.handleLocalSimpleMessage(new CalnevanLocalResetAddressesMessage(List.of(NODE_ADDR)));

        assertThat(send(new CalnevanSysPongMessage(NODE_ADDR, (byte) 4), "a")[3]).isZero();
    }

    @Test
    void leavesForwardedMessagesAsTheyAreAndSendsNothingForNoMessage() {
        // The raw bytes already hold message number 7 and are sent as given, without being
        // renumbered.
        CalnevanMessageOut forwarded = new CalnevanRawMessage(new byte[] { 4, 0, 7, (byte) 0x82, 9 });

        assertThat(send(forwarded, "a")).containsExactly(4, 0, 7, 0x82, 9);
        assertThat(send(new CalnevanNoMessage(), "a")).isEmpty();
    }
}
