/*
 * Runs a whole broker in the Avatar role against two serial interfaces and drives it through a
 * netBiDiB test client. The first interface is given as preferred port, so the broker adopts its
 * UID and makes it the active device. The second is announced afterwards over localSimpleChannel
 * and ends up in the raw message handler's reserved list, which is read by reflection. The client
 * then logs on and exchanges messages with node 0. Removing the reserved device leaves the client
 * connected, while removing the active one closes it.
 */
package org.calnevan.broker.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.calnevan.broker.bidibser.CalnevanDevice;
import org.calnevan.broker.bidibser.CalnevanDeviceContext;
import org.calnevan.broker.bidibser.CalnevanLocalDeviceDetectedMessage;
import org.calnevan.broker.bidibser.CalnevanLocalDeviceRemovedMessage;
import org.calnevan.broker.bidibser.CalnevanRawMessageHandler;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.MessageChannel;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Avatar: the broker takes the identity of the serial interface and passes the messages of the logged-on client to
 * it and its answers back.
 */
@SpringBootTest(classes = CalnevanBrokerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("junit-test")
class CalnevanAvatarInterfaceTest {

    /**
     * Static, because the static property method creates them before the Spring context starts;
     * both stay open for the whole class and are closed in stopInterface.
     */
    private static CalnevanSerialInterfaceSupport serialInterface;
    private static CalnevanSerialInterfaceSupport secondInterface;

    @Autowired
    CalnevanMasterDataService masterDataService;

    @Autowired
    CalnevanDescriptorService descriptorService;

    @Autowired
    CalnevanRawMessageHandler rawMessageHandler;

    @Autowired
    MessageChannel localSimpleChannel;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws IOException {
        serialInterface = new CalnevanSerialInterfaceSupport();
        secondInterface = new CalnevanSerialInterfaceSupport();
        // Gives this context free ports and a data folder of its own; the role Avatar selects
        // which broker configuration is loaded.
        CalnevanBrokerTestSupport.brokerProperties(registry, "Avatar", "None");
        // the broker follows the link to the pty
        registry.add("serial-device.preferred-ports", serialInterface::brokerLink);
    }

    @AfterAll
    static void stopInterface() {
        serialInterface.close();
        secondInterface.close();
    }

    @Test
    void forwardsTheClientMessagesToTheInterfaceAndItsAnswersBack() throws Exception {
        // The broker takes over the interface's identity, so its own UID turns into STAND_IN_UID
        // once the interface has been read; this may take up to 10 seconds.
        await().atMost(Duration.ofSeconds(10)).until(() -> CalnevanSerialInterfaceSupport.STAND_IN_UID.equals(descriptorService.ownUid()));
        // the registered interface becomes the active device
        await().atMost(Duration.ofSeconds(5))
            .until(() -> ((Optional<?>) ReflectionTestUtils.getField(rawMessageHandler, "hostAdapterOpt")).isPresent());
        // a second interface comes, as the hot plug service tells: it is reserved
        localSimpleChannel.send(MessageBuilder.withPayload(
            new CalnevanLocalDeviceDetectedMessage(new CalnevanDevice(secondInterface.brokerPort()))).build());
        // The field's list is fetched once and its size is polled below; the second interface must
        // land here rather than replace the active device.
        @SuppressWarnings("unchecked")
        List<CalnevanDeviceContext> reserved =
            (List<CalnevanDeviceContext>) ReflectionTestUtils.getField(rawMessageHandler, "reservedRegisteredDeviceContexts");
        await().atMost(Duration.ofSeconds(5)).until(() -> reserved.size() == 1);
        CalnevanDevice reservedDevice = reserved.get(0).device();
        // The reserved entry must hold exactly the second interface's port, not the preferred one.
        assertThat(reservedDevice.comPorts()).containsExactly(secondInterface.brokerPort());

        // The broker's netBiDiB port is read from the master data, where brokerProperties put a
        // free port; the client carries a UID of its own.
        try (NetCalnevanTestClient client =
            new NetCalnevanTestClient(masterDataService.getNetCalnevanTcpPortNumber(), "0000AB01020306")) {
            assertThat(client.negotiate()).containsExactly(0x80, 0x00, 0x0D, 0x0A, 0x0B, 0x0C, 0x0D);
            // The client identifies, asks for pairing with the value 5, waits for LOCAL_LOGON and
            // acknowledges it; only then does it send node messages.
            client.identify();
            client.requestPairing(5);
            client.receive(NetCalnevanTestClient.LOCAL_LOGON);
            client.logonAck();

            // Number 0 to node 0 with type 0x01. In the answer, 5 counts the bytes that follow:
            // the address terminator 0, number 0, type 0x81 and two data bytes.
            client.send(new byte[] { 0 }, 0, 0x01);
            assertThat(client.receive(0x81)).containsExactly(5, 0, 0, 0x81, 0xFE, 0xAF);
            // Number 1 with type 0x07 and data 0x2A is answered by 0x82, which carries number 1
            // and the same 0x2A.
            client.send(new byte[] { 0 }, 1, 0x07, (byte) 0x2A);
            assertThat(client.receive(0x82)).containsExactly(4, 0, 1, 0x82, 0x2A);

            // the reserved interface goes: the client keeps the active one
            localSimpleChannel.send(MessageBuilder.withPayload(new CalnevanLocalDeviceRemovedMessage(reservedDevice)).build());
            // Number 2 still gets its 0x82 with 0x2B, so the active device was untouched; only the
            // tail is compared.
            client.send(new byte[] { 0 }, 2, 0x07, (byte) 0x2B);
            assertThat(client.receive(0x82)).endsWith(0x82, 0x2B);

            // the active interface goes: the client loses its connection
            localSimpleChannel.send(MessageBuilder.withPayload(
                new CalnevanLocalDeviceRemovedMessage(new CalnevanDevice(serialInterface.brokerPort()))).build());
            // Removing the active device ends the client's connection from the broker's side.
            assertThat(client.isClosedByBroker()).isTrue();
        }
    }
}
