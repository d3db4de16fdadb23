/*
 * Starts a broker in the Hub role and logs a netBiDiB test client on as host, which then addresses
 * the broker itself as node 0. The helper ask sends one message with a running number and returns
 * the answer from its number on. The tests cover plain requests answered as an interface node, the
 * restart of message numbering by type 0x01, reading and setting features, and storing the user
 * string. The last two are also checked in the feature and descriptor services. Each test logs on
 * with a UID of its own and closes its client at the end.
 */
package org.calnevan.broker.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.time.Duration;
import java.util.Arrays;
import java.util.Optional;

import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanFeatureService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Hub: the logged-on client talks to the broker as interface node 0.
 */
@SpringBootTest(classes = CalnevanBrokerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("junit-test")
class CalnevanHubNodeTest {

    /**
     * Address of node 0: the single byte 0 ends the address.
     */
    private static final byte[] NODE_0 = { 0 };

    @Autowired
    CalnevanMasterDataService masterDataService;

    @Autowired
    CalnevanSurveillanceService surveillanceService;

    @Autowired
    CalnevanDescriptorService descriptorService;

    @Autowired
    CalnevanFeatureService featureService;

    /**
     * Number for the next message sent. It is reset to 0 on each logon and incremented by ask, so
     * within a test the host numbers its messages 0, 1, 2 and so on.
     */
    private int msgNum;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        CalnevanBrokerTestSupport.brokerProperties(registry, "Hub", "None");
    }

    private NetCalnevanTestClient loggedOn(String uid) throws Exception {
        // Waits until no connection holds the surveillant role, so the previous test's client has
        // let go; after logon it waits until some connection holds it again.
        await().atMost(Duration.ofSeconds(5)).until(() -> surveillanceService.hasNoSurveillant());
        NetCalnevanTestClient client = new NetCalnevanTestClient(masterDataService.getNetCalnevanTcpPortNumber(), uid);
        client.logOnAsHost();
        await().atMost(Duration.ofSeconds(5)).until(() -> surveillanceService.getConnectionWithSurveillant().isPresent());
        msgNum = 0;
        return client;
    }

    /**
     * @return the answer's [NUM, TYPE, DATA...]
     */
    private byte[] ask(NetCalnevanTestClient client, int msgType, int answerType, int... data) throws Exception {
        // Narrows each int to a byte, so callers can write 0xFC or 'H' without casts; values above
        // 255 would wrap.
        byte[] bytes = new byte[data.length];
        for (int idx = 0; idx < data.length; idx++) {
            bytes[idx] = (byte) data[idx];
        }
        client.send(NODE_0, msgNum++, msgType, bytes);
        byte[] answer = client.receive(answerType);
        // Each received answer starts with a count byte and the address terminator 0; dropping
        // these two leaves the number, the type and the data.
        return Arrays.copyOfRange(answer, 2, answer.length);
    }

    @Test
    void answersAsInterfaceNode() throws Exception {
        try (NetCalnevanTestClient client = loggedOn("0000AB01020311")) {
            // After type 0x01 the answer numbers start at 0 and rise by one per answer: 1 for
            // 0x83, 2 for 0x84, 3 for 0x85 and so on.
            assertThat(ask(client, 0x01, 0x81)).containsExactly(0, 0x81, 0xFE, 0xAF);
            assertThat(ask(client, 0x02, 0x83)).containsExactly(1, 0x83, 7, 0);
            byte[] uniqueId = ask(client, 0x05, 0x84);
            // The seven data bytes after number and type must equal the broker's UID as the client
            // sees it.
            assertThat(Arrays.copyOfRange(uniqueId, 2, 9)).containsExactly(client.brokerUid());
            assertThat(ask(client, 0x06, 0x85)).containsExactly(3, 0x85, 0, 0, 1);
            assertThat(ask(client, 0x07, 0x82, 0x2A)).containsExactly(4, 0x82, 0x2A);
            // The 0xF1 answer carries number 0 and uses up no number: the next answer, for 0x87,
            // has 5.
            assertThat(ask(client, 0x71, 0xF1)).containsExactly(0, 0xF1);
            assertThat(ask(client, 0x08, 0x87, 0)).containsExactly(5, 0x87, 0);
            assertThat(ask(client, 0x0B, 0x88)).containsExactly(6, 0x88, 1);
            // 0x88 reported one entry, so the first 0x0C gets a table entry whose first two data
            // bytes are 0 and 0; a second 0x0C past that entry is answered with 0x8B and 0xFF
            // instead.
            byte[] entry = ask(client, 0x0C, 0x89);
            assertThat(Arrays.copyOfRange(entry, 2, 4)).containsExactly(0, 0);
            assertThat(ask(client, 0x0C, 0x8B)).containsExactly(8, 0x8B, 0xFF);
            // A read with selector bytes 0, 0 answers with those two bytes followed by 23; only
            // the start is compared.
            assertThat(ask(client, 0x19, 0x95, 0, 0)).startsWith(9, 0x95, 0, 0, 23);
        }
    }

    @Test
    void restartsTheMessageNumbersWithMagic() throws Exception {
        try (NetCalnevanTestClient client = loggedOn("0000AB01020312")) {
            // The first number depends on what the broker sent before, so only the step of one to
            // the next answer is checked.
            byte first = ask(client, 0x07, 0x82, 1)[0];
            assertThat(ask(client, 0x07, 0x82, 2)[0]).isEqualTo((byte) (first + 1));
            // Type 0x01 restarts numbering: its answer has number 0, and the next answer has 1.
            assertThat(ask(client, 0x01, 0x81)[0]).isZero();
            assertThat(ask(client, 0x07, 0x82, 3)[0]).isEqualTo((byte) 1);
        }
    }

    @Test
    void setsKnownFeaturesAndAnswersNaForOthers() throws Exception {
        try (NetCalnevanTestClient client = loggedOn("0000AB01020313")) {
            // Setting feature 0xFC to 20 is echoed in 0x90 and stored in the feature service;
            // reading it back gives 20 again.
            assertThat(ask(client, 0x13, 0x90, 0xFC, 20)).endsWith(0x90, 0xFC, 20);
            assertThat(featureService.getEntry((byte) 0xFC).get().value()).isEqualTo((byte) 20);
            assertThat(ask(client, 0x12, 0x90, 0xFC)).endsWith(0x90, 0xFC, 20);
            // Feature 0x01 is not known, so reading and setting it both give 0x91 with 0xFF.
            assertThat(ask(client, 0x12, 0x91, 0x01)).endsWith(0x91, 0xFF);
            assertThat(ask(client, 0x13, 0x91, 0x01, 1)).endsWith(0x91, 0xFF);
            // Type 0x10 is answered with 0x92 carrying 1, and afterwards the value of feature 0xFC
            // arrives in a 0x90 of its own.
            assertThat(ask(client, 0x10, 0x92, 1)).endsWith(0x92, 1);
            assertThat(client.receive(0x90)).endsWith(0x90, 0xFC, 20);
        }
    }

    @Test
    void storesTheUserString() throws Exception {
        try (NetCalnevanTestClient client = loggedOn("0000AB01020314")) {
            // Selector bytes 0 and 1, length 5 and the characters of Hello. The answer repeats
            // them, the descriptor then holds the string, and a later read returns it.
            assertThat(ask(client, 0x1A, 0x95, 0, 1, 5, 'H', 'e', 'l', 'l', 'o')).endsWith(0x95, 0, 1, 5, 'H', 'e', 'l', 'l', 'o');
            assertThat(descriptorService.readDescriptor().get().userString()).isEqualTo(Optional.of("Hello"));
            assertThat(ask(client, 0x19, 0x95, 0, 1)).endsWith(0x95, 0, 1, 5, 'H', 'e', 'l', 'l', 'o');
        }
    }
}
