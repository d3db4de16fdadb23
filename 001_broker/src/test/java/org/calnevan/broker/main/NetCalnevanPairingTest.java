/*
 * Checks negotiation, pairing and logon at the broker's netBiDiB port under three broker settings:
 * Hub with None, Hub with Dialog, and Avatar with None. Each nested class carries its own
 * @SpringBootTest and property source, so each runs against its own application context. The
 * abstract base class Broker supplies the injected services and a helper that takes a new client
 * through negotiation and pairing.
 */
package org.calnevan.broker.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.time.Duration;
import java.util.Arrays;

import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * A netBiDiB client negotiates, pairs and logs on at the broker's netBiDiB port.
 */
class NetCalnevanPairingTest {

    abstract static class Broker {
        @Autowired
        CalnevanMasterDataService masterDataService;

        @Autowired
        CalnevanParticipantService participantService;

        @Autowired
        CalnevanSurveillanceService surveillanceService;

        NetCalnevanTestClient client(String uid) throws Exception {
            return new NetCalnevanTestClient(masterDataService.getNetCalnevanTcpPortNumber(), uid);
        }

        /**
         * Negotiates and pairs: the broker answers PAIRING_REQUEST and STATUS_PAIRED.
         */
        NetCalnevanTestClient paired(String uid) throws Exception {
            NetCalnevanTestClient client = client(uid);
            client.negotiate();
            // The UID must be new to the context: a trusted one is answered STATUS_PAIRED and
            // fails this assertion.
            assertThat(client.identify()).isEqualTo(NetCalnevanTestClient.STATUS_UNPAIRED);
            // Gives the broker 5 seconds. Link messages other than STATUS_PAIRED are skipped while
            // waiting for it.
            client.requestPairing(5);
            client.receiveLink(NetCalnevanTestClient.STATUS_PAIRED);
            return client;
        }
    }

    @Nested
    @SpringBootTest(classes = CalnevanBrokerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
    @ActiveProfiles("junit-test")
    class HubWithoutAsking extends Broker {
        @DynamicPropertySource
        static void properties(DynamicPropertyRegistry registry) {
            // The third argument is the pairing setting; Dialog and None are the ones used here.
            CalnevanBrokerTestSupport.brokerProperties(registry, "Hub", "None");
        }

        @Test
        void negotiatesPairsAndLogsOnAndIsTrustedAfterwards() throws Exception {
            try (NetCalnevanTestClient client = paired("0000AB01020301")) {
                byte[] logon = client.receive(NetCalnevanTestClient.LOCAL_LOGON);
                // The logon's data starts at index 4, after [LEN, 0, NUM, TYPE], and its first 7
                // bytes must be the broker UID learned in negotiate().
                assertThat(Arrays.copyOfRange(logon, 4, 11)).containsExactly(client.brokerUid());
                assertThat(participantService.isTrustedParticipant("0000AB01020301")).isTrue();

                client.logonAck();
                await().atMost(Duration.ofSeconds(5)).until(() -> surveillanceService.getConnectionWithSurveillant().isPresent());
            }
            // Leaving the try block closes the client, and the broker must drop its surveillance
            // before the same UID connects again.
            await().atMost(Duration.ofSeconds(5)).until(() -> surveillanceService.hasNoSurveillant());

            try (NetCalnevanTestClient again = client("0000AB01020301")) {
                again.negotiate();
                // Trust outlives the connection, so the second identify is answered STATUS_PAIRED.
                assertThat(again.identify()).isEqualTo(NetCalnevanTestClient.STATUS_PAIRED);
            }
        }

        @Test
        void closesTheConnectionOnAnInvalidFirstMessage() throws Exception {
            try (NetCalnevanTestClient client = client("0000AB01020302")) {
                // A signature-type message with different text than negotiate() sends, sent as the
                // very first message.
                client.sendLocal(0xFE, "BiDiB-Other".getBytes());
                // True only if the end of the stream arrives before 5 seconds pass without a
                // message.
                assertThat(client.isClosedByBroker()).isTrue();
            }
        }

        @Test
        void unpairingRemovesTheTrust() throws Exception {
            try (NetCalnevanTestClient client = paired("0000AB01020303")) {
                assertThat(participantService.isTrustedParticipant("0000AB01020303")).isTrue();
                // The client withdraws its pairing with a STATUS_UNPAIRED link carrying both UIDs;
                // no answer is awaited, so the trust is polled for up to 5 seconds.
                client.sendStatus(NetCalnevanTestClient.STATUS_UNPAIRED);
                await().atMost(Duration.ofSeconds(5)).until(() -> !participantService.isTrustedParticipant("0000AB01020303"));
            }
        }
    }

    @Nested
    @SpringBootTest(classes = CalnevanBrokerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
    @ActiveProfiles("junit-test")
    class HubWithDialog extends Broker {
        @DynamicPropertySource
        static void properties(DynamicPropertyRegistry registry) {
            CalnevanBrokerTestSupport.brokerProperties(registry, "Hub", "Dialog");
        }

        @Test
        void refusesAPairingTheDialogDoesNotAnswerInTime() throws Exception {
            try (NetCalnevanTestClient client = client("0000AB01020304")) {
                client.negotiate();
                assertThat(client.identify()).isEqualTo(NetCalnevanTestClient.STATUS_UNPAIRED);
                // No dialog session is connected here, so the 1-second request lapses and the
                // broker answers STATUS_UNPAIRED.
                client.requestPairing(1);
                client.receiveLink(NetCalnevanTestClient.STATUS_UNPAIRED);
                assertThat(participantService.isTrustedParticipant("0000AB01020304")).isFalse();
            }
        }
    }

    @Nested
    @SpringBootTest(classes = CalnevanBrokerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
    @ActiveProfiles("junit-test")
    class AvatarWithoutInterface extends Broker {
        @DynamicPropertySource
        static void properties(DynamicPropertyRegistry registry) {
            CalnevanBrokerTestSupport.brokerProperties(registry, "Avatar", "None");
        }

        @Test
        void answersLogoffInsteadOfLogon() throws Exception {
            try (NetCalnevanTestClient client = paired("0000AB01020305")) {
                // In Avatar mode, the paired client must receive LOCAL_LOGOFF, with messages of
                // other types skipped before it.
                client.receive(NetCalnevanTestClient.LOCAL_LOGOFF);
            }
        }
    }
}
