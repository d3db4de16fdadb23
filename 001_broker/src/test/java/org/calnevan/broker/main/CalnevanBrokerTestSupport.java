package org.calnevan.broker.main;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.test.context.DynamicPropertyRegistry;

/**
 * Starts a broker on free ports (the netBiDiB port in 49152-65535) with a data folder of its own below the
 * temporary folder (profile junit-test).
 */
public final class CalnevanBrokerTestSupport {

    private CalnevanBrokerTestSupport() {
    }

    /**
     * The port is checked free and then closed again, so another process can still take it before
     * the broker binds.
     */
    public static int freePort() {
        // A random start spreads parallel runs over the range. A start just below 65000 leaves
        // only about 535 ports before the scan ends at 65534.
        int start = ThreadLocalRandom.current().nextInt(49152, 65000);
        for (int port = start; port < 65535; port++) {
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;
            } catch (IOException e) {
                // taken, try the next
            }
        }
        // Reached only when every port from the start up to 65534 is taken.
        throw new IllegalStateException("no free port");
    }

    /**
     * @return the folder name below the temporary folder that holds the data folder
     */
    public static String brokerProperties(DynamicPropertyRegistry registry, String role, String pairingReceipt) {
        // A fresh UUID per context keeps data folders and discovery domains of tests apart.
        String fileBase = "calnevan-test-" + UUID.randomUUID();
        String netCalnevanPort = String.valueOf(freePort());
        String sideEntrancePort = String.valueOf(freePort());
        // each broker announces and listens in a domain of its own, so that the brokers of other tests are not found
        String discoveryType = "_calnevan._tcp." + fileBase + ".";
        registry.add("calnevan-system.default-role", () -> role);
        registry.add("base-data.pairing-receipt", () -> pairingReceipt);
        registry.add("base-data.file-base", () -> fileBase);
        registry.add("master-data.tcp-port-number", () -> netCalnevanPort);
        registry.add("connection.side-entrance.port", () -> sideEntrancePort);
        registry.add("serial-device.usb-delay-detect-sec", () -> "0");
        registry.add("discovery.type", () -> discoveryType);
        return fileBase;
    }
}
