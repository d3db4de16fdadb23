/*
 * Runs the broker as a hub with pairing by dialog and plays the pairing page over STOMP. It
 * subscribes to /topic/candidates, where each message is a JSON list of candidates with a cause
 * and a connection, and answers by sending a connection to /app/pairing/request,
 * /app/pairing/cancel, /app/pairing/offer-logon or /app/pairing/my-request. Netbidib test clients
 * act as hosts on the broker's TCP port. Each test opens its own STOMP session, waits until no
 * host from an earlier test holds surveillance, and uses UIDs that no other test uses.
 */
package org.calnevan.broker.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.lang.reflect.Type;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Pairing through the dialog: a STOMP client answers the pairing requests as the pairing page does.
 */
@SpringBootTest(classes = CalnevanBrokerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("junit-test")
class NetCalnevanDialogPairingTest {

    @LocalServerPort
    int webPort;

    @Autowired
    CalnevanMasterDataService masterDataService;

    @Autowired
    CalnevanParticipantService participantService;

    @Autowired
    CalnevanSurveillanceService surveillanceService;

    private StompSession dialog;
    /**
     * Filled by the subscription's frame handler and drained by candidate(); each entry is one
     * whole candidate list as published.
     */
    private final BlockingQueue<JsonNode> candidates = new LinkedBlockingQueue<>();

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        CalnevanBrokerTestSupport.brokerProperties(registry, "Hub", "Dialog");
        // broker-initiated pairing waits this long for connections that do not answer
        registry.add("master-data.pairing-wait-timeout-sec", () -> "2");
    }

    @BeforeEach
    void openDialog() throws Exception {
        WebSocketStompClient stompClient =
            new WebSocketStompClient(new SockJsClient(List.of(new WebSocketTransport(new StandardWebSocketClient()))));
        stompClient.setMessageConverter(new MappingJackson2MessageConverter());
        // Waits at most 5 seconds for the SockJS handshake and the STOMP connect; the empty
        // handler adapter does nothing on session events.
        dialog = stompClient.connectAsync("ws://localhost:" + webPort + "/calnevan-broker-websocket",
            new StompSessionHandlerAdapter() {
            }).get(5, TimeUnit.SECONDS);
        dialog.subscribe("/topic/candidates", new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                // Makes the Jackson converter read each payload as a tree, which candidate() walks
                // as an array of objects.
                return JsonNode.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                candidates.add((JsonNode) payload);
            }
        });
        // Without this wait, a host still in control from an earlier test could change the link
        // messages the new clients hear.
        await().atMost(Duration.ofSeconds(5)).until(() -> surveillanceService.hasNoSurveillant());
    }

    @AfterEach
    void closeDialog() {
        dialog.disconnect();
    }

    /**
     * @return the connection of the first candidate with the cause
     */
    private String candidate(String cause) throws InterruptedException {
        // Consumes lists until one holds the cause; lists without it are dropped for good, and
        // each wait for the next list lasts at most 10 seconds before the assertion fails.
        // Example: lists [START] then [START, REQUEST] give the connection of the REQUEST entry in
        // the second list.
        while (true) {
            JsonNode list = candidates.poll(10, TimeUnit.SECONDS);
            assertThat(list).as("candidates with cause " + cause).isNotNull();
            for (JsonNode candidate : list) {
                if (cause.equals(candidate.get("cause").asText())) {
                    return candidate.get("connection").asText();
                }
            }
        }
    }

    private NetCalnevanTestClient asking(String uid) throws Exception {
        NetCalnevanTestClient client = new NetCalnevanTestClient(masterDataService.getNetCalnevanTcpPortNumber(), uid);
        client.negotiate();
        client.identify();
        // 30 seconds keeps the request pending while the test answers it on the dialog.
        client.requestPairing(30);
        return client;
    }

    /**
     * @return a client that asked, was accepted on the dialog and got the broker's logon
     */
    private NetCalnevanTestClient accepted(String uid) throws Exception {
        NetCalnevanTestClient client = asking(uid);
        dialog.send("/app/pairing/request", Map.of("source", "test", "connection", candidate("REQUEST")));
        // Skips messages of any other type, such as the STATUS_PAIRED link, until the broker's
        // logon arrives.
        client.receive(NetCalnevanTestClient.LOCAL_LOGON);
        return client;
    }

    @Test
    void acceptsAWaitingClient() throws Exception {
        try (NetCalnevanTestClient client = asking("0000AB01020341")) {
            dialog.send("/app/pairing/request", Map.of("source", "test", "connection", candidate("REQUEST")));
            client.receiveLink(NetCalnevanTestClient.STATUS_PAIRED);
            assertThat(participantService.isTrustedParticipant("0000AB01020341")).isTrue();
        }
    }

    @Test
    void refusesAWaitingClient() throws Exception {
        try (NetCalnevanTestClient client = asking("0000AB01020342")) {
            dialog.send("/app/pairing/cancel", Map.of("source", "test", "connection", candidate("REQUEST")));
            client.receiveLink(NetCalnevanTestClient.STATUS_UNPAIRED);
            assertThat(participantService.isTrustedParticipant("0000AB01020342")).isFalse();
        }
    }

    @Test
    void aWaitingHostHearsTheNodeAvailableAndTakesControlOnOfferedLogon() throws Exception {
        try (NetCalnevanTestClient first = accepted("0000AB01020344")) {
            first.logonAck();
            await().atMost(Duration.ofSeconds(5)).until(() -> surveillanceService.getConnectionWithSurveillant().isPresent());
            // Drops the first client's candidate lists, so the next REQUEST found belongs to the
            // second client.
            candidates.clear();
            try (NetCalnevanTestClient second = asking("0000AB01020345")) {
                String secondConnection = candidate("REQUEST");
                dialog.send("/app/pairing/request", Map.of("source", "test", "connection", secondConnection));
                // The second client is paired, but the first still holds control, so the second
                // hears that the node is unavailable.
                second.receiveLink(NetCalnevanTestClient.NODE_UNAVAILABLE);

                // Closing the host frees control, and the still waiting second host must then hear
                // NODE_AVAILABLE.
                first.close();
                second.receiveLink(NetCalnevanTestClient.NODE_AVAILABLE);

                // The dialog offers the logon to the second connection, which acknowledges it and
                // must take over surveillance; the surveillant's connection is compared with the
                // candidate's connection string.
                dialog.send("/app/pairing/offer-logon", Map.of("source", "test", "connection", secondConnection));
                second.receive(NetCalnevanTestClient.LOCAL_LOGON);
                second.logonAck();
                await().atMost(Duration.ofSeconds(5))
                    .until(() -> surveillanceService.getConnectionWithSurveillant().filter(secondConnection::equals).isPresent());
            }
        }
    }

    @Test
    void aHostThatAcknowledgesItsLogonMakesTheNodeUnavailableToTheOtherPairedHosts() throws Exception {
        try (NetCalnevanTestClient first = accepted("0000AB01020346")) {
            // Without this clear, accepted() for the second UID could pick up the first client's
            // REQUEST candidate again.
            candidates.clear();
            try (NetCalnevanTestClient second = accepted("0000AB01020347")) {

                // Both clients received a logon, but only the first acknowledges it, and that is
                // enough to make the node unavailable to the second.
                first.logonAck();
                second.receiveLink(NetCalnevanTestClient.NODE_UNAVAILABLE);
            }
        }
    }

    @Test
    void theRequestOfTheBrokerLeavesTheHostInControlAlone() throws Exception {
        try (NetCalnevanTestClient host = accepted("0000AB01020348")) {
            host.logonAck();
            await().atMost(Duration.ofSeconds(5)).until(() -> surveillanceService.getConnectionWithSurveillant().isPresent());
            try (NetCalnevanTestClient client =
                new NetCalnevanTestClient(masterDataService.getNetCalnevanTcpPortNumber(), "0000AB01020349")) {
                client.negotiate();
                client.identify();
                // Waits until the new, unpaired connection shows up as a START candidate; the
                // my-request message after it names no connection.
                candidate("START");
                dialog.send("/app/pairing/my-request", Map.of("source", "test", "connection", ""));
                client.receiveLink(NetCalnevanTestClient.PAIRING_REQUEST);

                // the host's next message is the answer to its SYS_GET_MAGIC, no pairing request
                host.send(new byte[] { 0 }, 0, 0x01);
                // With the one-byte local address, the type sits at index 3 of [LEN, 0, NUM, TYPE,
                // ...]; a queued pairing request would show the link type 0xFF there instead.
                assertThat(host.receive()[3]).isEqualTo((byte) 0x81);
            }
        }
    }

    @Test
    void pairsOnRequestOfTheBrokerWithTheOnlyWillingClient() throws Exception {
        try (NetCalnevanTestClient client =
            new NetCalnevanTestClient(masterDataService.getNetCalnevanTcpPortNumber(), "0000AB01020343")) {
            client.negotiate();
            client.identify();
            candidate("START");
            dialog.send("/app/pairing/my-request", Map.of("source", "test", "connection", ""));
            client.receiveLink(NetCalnevanTestClient.PAIRING_REQUEST);
            // Answering the broker's request with STATUS_PAIRED completes the pairing from the
            // client side, and the broker's logon must follow.
            client.sendStatus(NetCalnevanTestClient.STATUS_PAIRED);
            client.receive(NetCalnevanTestClient.LOCAL_LOGON);
            assertThat(participantService.isTrustedParticipant("0000AB01020343")).isTrue();
        }
    }
}
