/*
 * Runs the broker as a hub with pairing by button and drives that button through plain files. A
 * fake cpuinfo makes the broker treat the machine as a Raspberry Pi. The button file, named by a
 * system property, holds "1" while pressed and "0" otherwise. Tests press it for shorter or longer
 * than the one-second long-press setting while a netBiDiB test client asks for pairing or a
 * participant is already trusted.
 */
package org.calnevan.broker.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.jbidibc.pi.CalnevanPiConnector;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Button pairing through the Raspberry-Pi stand-in: its button is a value file.
 */
@SpringBootTest(classes = CalnevanBrokerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("junit-test")
class NetCalnevanButtonPairingTest {

    /**
     * Static because the static property method creates it before the context starts, and the test
     * methods then write it.
     */
    private static Path button;

    @Autowired
    CalnevanMasterDataService masterDataService;

    @Autowired
    CalnevanParticipantService participantService;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws IOException {
        Path folder = Files.createTempDirectory("calnevan-pi");
        Path cpuInfo = Files.writeString(folder.resolve("cpuinfo"), "Model\t: Raspberry Pi 4 Model B Rev 1.4\n");
        button = Files.writeString(folder.resolve("button"), "0");
        // This is a JVM system property, not a registry entry, and it is set before the
        // application context is started.
        System.setProperty(CalnevanPiConnector.BUTTON_FILE_PROPERTY, button.toString());
        CalnevanBrokerTestSupport.brokerProperties(registry, "Hub", "Button");
        registry.add("base-data.raspi-cpu-info", () -> "file:" + cpuInfo);
        // A press of 1 second or more counts as long, so press(1500) is long and press(200) is
        // short.
        registry.add("master-data.pairing-button-long-pressed-time-sec", () -> "1");
    }

    private void press(long millis) throws Exception {
        Files.writeString(button, "1");
        Thread.sleep(millis);
        Files.writeString(button, "0");
    }

    @Test
    void aPressAcceptsTheWaitingClient() throws Exception {
        try (NetCalnevanTestClient client =
            new NetCalnevanTestClient(masterDataService.getNetCalnevanTcpPortNumber(), "0000AB01020351")) {
            client.negotiate();
            client.identify();
            client.requestPairing(10);
            // Gives the broker time to take the 10-second request before the button goes down.
            Thread.sleep(500);
            press(200);
            client.receiveLink(NetCalnevanTestClient.STATUS_PAIRED);
            assertThat(participantService.isTrustedParticipant("0000AB01020351")).isTrue();
        }
    }

    @Test
    void aPressAfterAnUnansweredRequestAsksForPairing() throws Exception {
        try (NetCalnevanTestClient client =
            new NetCalnevanTestClient(masterDataService.getNetCalnevanTcpPortNumber(), "0000AB01020353")) {
            client.negotiate();
            client.identify();
            // The 1-second timeout lets the request lapse unanswered, so the broker answers
            // STATUS_UNPAIRED. The short press after it then makes the broker send its own
            // PAIRING_REQUEST.
            client.requestPairing(1);
            client.receiveLink(NetCalnevanTestClient.STATUS_UNPAIRED);

            press(200);
            client.receiveLink(NetCalnevanTestClient.PAIRING_REQUEST);
        }
    }

    @Test
    void aLongPressRemovesEveryTrustedParticipant() throws Exception {
        participantService.addTrustedParticipant("test", new CalnevanDescriptor2("0000AB01020352"));
        assertThat(participantService.getTrustedParticipants()).isNotEmpty();

        // 1500 ms is above the one-second long-press time, and the emptied list is polled for up
        // to 5 seconds after the release.
        press(1500);

        await().atMost(Duration.ofSeconds(5)).until(() -> participantService.getTrustedParticipants().isEmpty());
    }
}
