/*
 * Runs a broker in the Hub role with a serial interface, a side entrance port, discovery in a
 * domain of its own and WebSocket access allowed for one origin. It checks that nodes joining by
 * each of these ways appear in the host's node table. Before each test a netBiDiB client logs on
 * as host, and it is closed afterwards. joins and leaves read the host's NODE_NEW and NODE_LOST
 * for a node, and standInAddress walks the node table looking for the serial interface. Host
 * messages to a sub-node carry two address bytes, its local address and the terminator 0.
 */
package org.calnevan.broker.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Hub: nodes join the broker's node table as sub-nodes by each way in, and the host sees and reaches them.
 */
@SpringBootTest(classes = CalnevanBrokerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("junit-test")
class CalnevanHubSubNodeTest {

    /**
     * The only origin the WebSocket endpoint is configured to accept.
     */
    private static final String ORIGIN = "http://localhost";

    private static CalnevanSerialInterfaceSupport serialInterface;

    @Autowired
    CalnevanMasterDataService masterDataService;

    @Autowired
    CalnevanSurveillanceService surveillanceService;

    @Value("${connection.side-entrance.port}")
    int sideEntrancePort;

    @Value("${discovery.type}")
    String discoveryType;

    @LocalServerPort
    int webPort;

    private NetCalnevanTestClient host;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws IOException {
        serialInterface = new CalnevanSerialInterfaceSupport();
        CalnevanBrokerTestSupport.brokerProperties(registry, "Hub", "None");
        // The interface's port itself is given as the preferred port.
        registry.add("serial-device.preferred-ports", serialInterface::brokerPort);
        registry.add("connection.web-calnevan.origins", () -> ORIGIN);
    }

    @AfterAll
    static void stopInterface() {
        serialInterface.close();
    }

    @BeforeEach
    void logOnHost() throws Exception {
        // Waits until the previous test's host has gone before logging on the new host, then waits
        // until a connection holds the surveillant role again.
        await().atMost(Duration.ofSeconds(5)).until(() -> surveillanceService.hasNoSurveillant());
        host = new NetCalnevanTestClient(masterDataService.getNetCalnevanTcpPortNumber(), "0000AB01020321");
        host.logOnAsHost();
        await().atMost(Duration.ofSeconds(5)).until(() -> surveillanceService.getConnectionWithSurveillant().isPresent());
    }

    @AfterEach
    void closeHost() throws IOException {
        host.close();
    }

    /**
     * The node pairs and logs on; the host gets NODE_NEW and acknowledges it.
     *
     * @return the local address of the node
     */
    private int joins(NetCalnevanTestClient node, String uid) throws IOException {
        // Pairing comes before logon; byte 4 of the logon answer is read as the local address the
        // broker assigned.
        node.pairAsNode();
        int localAddress = node.logonAsNode()[4];
        // As NODE_NEW is read here, byte 5 is the local address and bytes 6 to 12 are the
        // seven-byte UID, compared with the 14 hex digits of uid.
        byte[] nodeNew;
        do {
            // other nodes may come meanwhile
            nodeNew = host.receive(0x8D);
        } while (!Arrays.equals(Arrays.copyOfRange(nodeNew, 6, 13), HexFormat.of().parseHex(uid)));
        assertThat(nodeNew[5]).isEqualTo((byte) localAddress);
        // The host acknowledges with 0x0D, sending back byte 4 of the NODE_NEW.
        host.send(new byte[] { 0 }, 0, 0x0D, nodeNew[4]);
        return localAddress;
    }

    private void leaves(NetCalnevanTestClient node, int localAddress) throws IOException {
        // Closing the node's connection makes the host receive 0x8C, whose byte 5 must be the lost
        // node's local address.
        node.close();
        assertThat(host.receive(0x8C)[5]).isEqualTo((byte) localAddress);
    }

    /**
     * @return the local address of the interface stand-in in the host's node table, -1 while it is not there
     */
    private int standInAddress() throws IOException {
        // Each call asks for the table count with 0x0B (byte 4 of the 0x88) and then reads that
        // many entries with 0x0C, all with message number 0.
        host.send(new byte[] { 0 }, 0, 0x0B);
        int count = host.receive(0x88)[4];
        int localAddress = -1;
        for (int entry = 0; entry < count; entry++) {
            host.send(new byte[] { 0 }, 0, 0x0C);
            byte[] nodeTab = host.receive(0x89);
            // The UID bytes are formatted in upper case to match STAND_IN_UID; if several entries
            // match, the last one wins.
            if (HexFormat.of().withUpperCase().formatHex(Arrays.copyOfRange(nodeTab, 6, 13))
                .equals(CalnevanSerialInterfaceSupport.STAND_IN_UID)) {
                localAddress = nodeTab[5];
            }
        }
        return localAddress;
    }

    @Test
    void serialInterfaceIsASubNode() throws Exception {
        // the interface registers once its descriptor is complete
        await().atMost(Duration.ofSeconds(10)).until(() -> standInAddress() > 0);
        // Each poll walks the whole node table; once the address is positive it is read once more
        // for use.
        int localAddress = standInAddress();

        // The answer's count is 6 rather than the 5 seen for node 0, because the local address
        // adds one byte in front of the terminator.
        host.send(new byte[] { (byte) localAddress, 0 }, 0, 0x01);
        assertThat(host.receive(0x81)).startsWith(6, localAddress, 0).endsWith(0x81, 0xFE, 0xAF);
    }

    @Test
    void sideEntranceNodeJoinsAndLeaves() throws Exception {
        // The node reaches the side entrance port as a plain TCP client with its own UID.
        NetCalnevanTestClient node = new NetCalnevanTestClient(sideEntrancePort, "C0000DCC000001");
        int localAddress = joins(node, "C0000DCC000001");

        // The host's 0x07 to the node's address arrives at the node with 0x2A intact.
        host.send(new byte[] { (byte) localAddress, 0 }, 0, 0x07, (byte) 0x2A);
        assertThat(node.receive(0x07)).endsWith(0x07, 0x2A);
        // The node answers as node 0 with number 0. The host sees the answer with the node's local
        // address in front, so 5 counts the local address, the terminator, the number, the type
        // and the data byte.
        node.send(new byte[] { 0 }, 0, 0x82, (byte) 0x2A);
        assertThat(host.receive(0x82)).containsExactly(5, localAddress, 0, 0, 0x82, 0x2A);

        leaves(node, localAddress);
    }

    @Test
    void discoveredNodeIsConnected() throws Exception {
        // Port 0 lets the system pick a free port for the node to listen on, and the announcer
        // binds to the loopback address.
        try (ServerSocket nodeServer = new ServerSocket(0);
             JmDNS announcer = JmDNS.create(InetAddress.getByName("127.0.0.1"), "node")) {
            // The service type is this broker's own discovery domain from brokerProperties, so
            // brokers of other tests do not find the node; the text record marks it as a node and
            // gives its UID.
            announcer.registerService(ServiceInfo.create(discoveryType, "V0DPDD000001", nodeServer.getLocalPort(), 0,
                0, true, Map.of("calnevan", "node", "uid", "C0000DDD000001")));
            // Without a timeout, accept would block for good if the broker never connects; after
            // 20 seconds it throws instead.
            nodeServer.setSoTimeout(20000);
            Socket socket = nodeServer.accept();
            // Here the broker dialled in, and the test wraps the accepted socket as the node.
            NetCalnevanTestClient node = new NetCalnevanTestClient(socket, "C0000DDD000001");
            int localAddress = joins(node, "C0000DDD000001");
            leaves(node, localAddress);
        }
    }

    @Test
    void webCalnevanNodeJoinsAndLeavesAndOtherOriginsAreRefused() throws Exception {
        String uri = "ws://localhost:" + webPort + "/calnevan";
        NetCalnevanTestClient node = NetCalnevanTestClient.webSocket(uri, ORIGIN, "C0000DEE000001");
        int localAddress = joins(node, "C0000DEE000001");
        leaves(node, localAddress);

        // A connection with an origin outside the configured list fails, and the failure text
        // contains the status 403.
        assertThatThrownBy(() -> NetCalnevanTestClient.webSocket(uri, "http://elsewhere.example", "C0000DEE000002"))
            .hasMessageContaining("403");
    }

    @Test
    void nodesWithTheSameUidAreBothRemoved() throws Exception {
        // Both clients enter through the side entrance.
        try (NetCalnevanTestClient first = new NetCalnevanTestClient(sideEntrancePort, "C0000DFF000001");
             NetCalnevanTestClient second = new NetCalnevanTestClient(sideEntrancePort, "C1000DFF000001")) {
            int localAddress = joins(first, "C0000DFF000001");
            // The second client pairs, then sends LOCAL_LOGON with the seven bytes of its UID
            // directly rather than through logonAsNode.
            second.pairAsNode();
            second.sendLocal(NetCalnevanTestClient.LOCAL_LOGON, HexFormat.of().parseHex("C1000DFF000001"));

            // NODE_LOST of the first and SYS_ERROR 18 (double UID), in any order
            byte[] one = host.receive(0x8C, 0x86);
            // Byte 3 of an answer to node 0 is its type, so the second receive waits for whichever
            // of the two types did not come first.
            byte[] other = host.receive(one[3] == (byte) 0x8C ? 0x86 : 0x8C);
            byte[] nodeLost = one[3] == (byte) 0x8C ? one : other;
            byte[] sysError = one[3] == (byte) 0x8C ? other : one;
            assertThat(nodeLost[5]).isEqualTo((byte) localAddress);
            assertThat(sysError).endsWith(0x86, 18);
        }
    }
}
