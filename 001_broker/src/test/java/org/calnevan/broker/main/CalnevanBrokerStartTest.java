/*
 * Boots the broker three times, each in its own Spring context with its own properties: as hub, as
 * hub whose data folder cannot be created, and as avatar. Where the role matters, each case checks
 * which of the two role configurations was loaded. Every case checks that TCP connections to the
 * netBiDiB port and the web port succeed. The hub case also checks that the master data file was
 * written below the temporary folder.
 */
package org.calnevan.broker.main;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.calnevan.broker.services.CalnevanMasterDataService;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The broker starts in each role and listens on its netBiDiB and web ports.
 */
class CalnevanBrokerStartTest {

    /**
     * Shared checks for the nested cases; its fields are injected into each nested instance from
     * the context of that case.
     */
    abstract static class Start {
        @Autowired
        ApplicationContext context;

        @Autowired
        CalnevanMasterDataService masterDataService;

        @LocalServerPort
        int webPort;

        /**
         * A refused connection makes the Socket constructor throw, so reaching the assertions
         * already shows that both ports accept; both sockets are closed on leaving the block.
         */
        void assertListening() throws Exception {
            try (Socket netCalnevan = new Socket("127.0.0.1", masterDataService.getNetCalnevanTcpPortNumber());
                 Socket web = new Socket("127.0.0.1", webPort)) {
                assertThat(netCalnevan.isConnected()).isTrue();
                assertThat(web.isConnected()).isTrue();
            }
        }
    }

    /**
     * Each nested class carries its own SpringBootTest and property source, so each gets a context
     * of its own with fresh ports and a fresh data folder.
     */
    @Nested
    @SpringBootTest(classes = CalnevanBrokerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
    @ActiveProfiles("junit-test")
    class Hub extends Start {
        /**
         * Set by the property method before the context starts, and read by the test to locate the
         * data folder.
         */
        static String fileBase;

        @DynamicPropertySource
        static void properties(DynamicPropertyRegistry registry) {
            fileBase = CalnevanBrokerTestSupport.brokerProperties(registry, "Hub", "None");
        }

        @Test
        void startsAsHub() throws Exception {
            // Exactly one hub configuration and no avatar configuration in this context.
            assertThat(context.getBeansOfType(CalnevanBrokerHubConfiguration.class)).hasSize(1);
            assertThat(context.getBeansOfType(CalnevanBrokerAvatarConfiguration.class)).isEmpty();
            assertListening();
            // the data folder is below the temporary folder
            assertThat(Path.of(System.getProperty("java.io.tmpdir"), fileBase, "data", "MasterDataBroker.yml")).exists();
        }
    }

    @Nested
    @SpringBootTest(classes = CalnevanBrokerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
    @ActiveProfiles("junit-test")
    class HubWithoutWritableData extends Start {
        @DynamicPropertySource
        static void properties(DynamicPropertyRegistry registry) throws IOException {
            // The returned name is the folder below the temporary folder in which the data folder
            // would be created.
            String fileBase = CalnevanBrokerTestSupport.brokerProperties(registry, "Hub", "None");
            // a file where the data folder would be: no data file can be written
            Files.writeString(Path.of(System.getProperty("java.io.tmpdir"), fileBase), "");
        }

        @Test
        void startsWithTheConfiguredSettings() throws Exception {
            // Only listening is checked: the broker has to start even though it cannot write its
            // data.
            assertListening();
        }
    }

    @Nested
    @SpringBootTest(classes = CalnevanBrokerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
    @ActiveProfiles("junit-test")
    class Avatar extends Start {
        @DynamicPropertySource
        static void properties(DynamicPropertyRegistry registry) {
            CalnevanBrokerTestSupport.brokerProperties(registry, "Avatar", "None");
        }

        @Test
        void startsAsAvatar() throws Exception {
            // Exactly one avatar configuration and no hub configuration in this context.
            assertThat(context.getBeansOfType(CalnevanBrokerAvatarConfiguration.class)).hasSize(1);
            assertThat(context.getBeansOfType(CalnevanBrokerHubConfiguration.class)).isEmpty();
            assertListening();
        }
    }
}
