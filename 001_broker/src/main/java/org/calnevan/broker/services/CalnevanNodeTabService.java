/*
 * Drives the node table kept by the base service from local simple messages. A registered or
 * unregistered serial device adds or removes a node entry and its connection adapter under the
 * device's key. A newly discovered network node gets the protocol signature through the downstream
 * TCP gateway. A closed TCP connection has its entry and adapter removed, and an empty host
 * connection disables all nodes.
 */
package org.calnevan.broker.services;

import java.util.Optional;

import org.calnevan.broker.bidibser.CalnevanDeviceContext;
import org.calnevan.broker.bidibser.CalnevanLocalDeviceRegisteredMessage;
import org.calnevan.broker.bidibser.CalnevanLocalDeviceUnregisteredMessage;
import org.calnevan.broker.main.CalnevanBrokerHubConfiguration;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanProtocolSignatureMessage;
import org.calnevan.springbidib.local.CalnevanLocalHostConnectionMessage;
import org.calnevan.springbidib.local.CalnevanLocalNodeNewDiscoveredMessage;
import org.calnevan.springbidib.local.CalnevanLocalNodeTabInitMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageHandler;
import org.calnevan.springbidib.local.CalnevanLocalTcpConnectionClosedMessage;
import org.calnevan.springbidib.services.CalnevanConnectionAdapter;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanHubService;
import org.calnevan.springbidib.services.CalnevanNodeTabCoreService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageChannel;

public class CalnevanNodeTabService extends CalnevanNodeTabCoreService implements CalnevanLocalSimpleMessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanNodeTabService.class);

    /**
     * Sent to every newly discovered node inside a NetCalnevanProtocolSignatureMessage.
     */
    private final String signature;
    private final CalnevanBrokerHubConfiguration.ToTCP downstreamGateway;

    public CalnevanNodeTabService(CalnevanDescriptorService descriptorService, CalnevanHubService hubService,
        CalnevanBrokerHubConfiguration.ToTCP downstreamGateway, MessageChannel localSimpleChannel, String signature) {
        // Passing this class's logger lets the base service log under this class's name.
        super(LOGGER, descriptorService, hubService, localSimpleChannel);
        this.downstreamGateway = downstreamGateway;
        this.signature = signature;
    }

    @Override
    public void handleLocalSimpleMessage(CalnevanLocalSimpleMessage localMessage) {
        // The instanceof chain picks the first matching type; message types not listed here are
        // ignored.
        if (localMessage instanceof CalnevanLocalNodeTabInitMessage message) {
            initNodeTab();
        }
        else if (localMessage instanceof CalnevanLocalDeviceRegisteredMessage registeredMessage) {
            // Registration and unregistration both derive the connection key from
            // device().asKey(), so the two events refer to the same node entry.
            registerDevice(registeredMessage.deviceContext());
        }
        else if (localMessage instanceof CalnevanLocalDeviceUnregisteredMessage unregisteredMessage) {
            unregisterDevice(unregisteredMessage.deviceContext());
        }
        else if (localMessage instanceof CalnevanLocalNodeNewDiscoveredMessage newNodeMessage) {
            // Discovery only triggers the signature handshake here; no node entry is created at
            // this point.
            prepareNewNode(newNodeMessage.key(), newNodeMessage.hostName(), newNodeMessage.port(),
                newNodeMessage.hostAddress());
        }
        else if (localMessage instanceof CalnevanLocalTcpConnectionClosedMessage closedMessage) {
            // Only connections that have a local address in the node table are cleaned up, as
            // checked in manageConnectionClosed.
            manageConnectionClosed(closedMessage.connection());
        }
        else if (localMessage instanceof CalnevanLocalHostConnectionMessage hostConnectionMessage
            && hostConnectionMessage.connection().isEmpty()) {
            // Only an empty host connection triggers this; CalnevanSurveillanceService sends one
            // when surveillance is released, so losing the surveillant disables all nodes, while a
            // message carrying a connection is ignored.
            sendMsgSysDisableToAllNodes();
        }
    }

    private void manageConnectionClosed(String connection) {
        // Could be not a mapped connection so it has no elements in connectionAdapter
        localAddressByConnection(connection) //
            .ifPresent(localAddress -> {
                // The node entry is removed before the adapter, the reverse of the order used in
                // registerDevice.
                removeNodeEntry(connection);
                removeConnectionAdapter(connection);
            });
    }

    private void registerDevice(CalnevanDeviceContext deviceContext) {
        String connection = deviceContext.device().asKey();
        String uid = deviceContext.uid();
        CalnevanConnectionAdapter connectionAdapter = deviceContext.connectionAdapter();
        // The adapter is stored under the connection key before the node is registered, so the
        // mapping already exists when registerNewNode runs.
        connectionAdapter(connection, connectionAdapter);
        logDevice("Register BiDiBser", connection, uid, connectionAdapter);

        registerNewNode(connection, uid);
    }

    /**
     * Hands the signature message to the downstream gateway together with the discovery key and
     * address details; any reply is not handled in this method.
     */
    private void prepareNewNode(String discoveryKey, String hostName, int port, String hostAddress) {
        LOGGER.info("node discovered: key={}, hostName={}, hostAddress={}, port={}", discoveryKey, hostName, hostAddress,
            port);
        // now we send the protocol signature message to the discovered node via the downstream gateway
        CalnevanMessageOut calnevanMessage = new NetCalnevanProtocolSignatureMessage(signature);
        downstreamGateway.send(calnevanMessage, discoveryKey, hostName, port, hostAddress);
    }

    private void unregisterDevice(CalnevanDeviceContext deviceContext) {
        LOGGER.info("we deactivate port {}", deviceContext.device().comPorts());
        String connection = deviceContext.device().asKey();
        String uid = deviceContext.uid();
        CalnevanConnectionAdapter connectionAdapter = deviceContext.connectionAdapter();
        logDevice("Unregister BiDiBser", connection, uid, connectionAdapter);

        // Reverse lookup: scans the local-address-to-connection entries for the device's key and
        // takes the first local address found.
        Optional<Integer> localAddressToRemoveOpt =
            localAddrToConnectionEntrySet().stream() //
                .filter(entry -> entry.getValue().equals(connection)) //
                .map(entry -> entry.getKey()) //
                .findFirst();
        // When the key has no local address, the method returns before removing the connection
        // adapter, so that adapter stays registered.
        if (localAddressToRemoveOpt.isEmpty()) {
            LOGGER.warn("could not find a local address to remove for {}", deviceContext);
            return;
        }
        int localAddressToRemove = localAddressToRemoveOpt.get();
        removeNodeEntry(connection, localAddressToRemove);
        removeConnectionAdapter(connection);
    }

    private void logDevice(String title, String connection, String uid, CalnevanConnectionAdapter connectionAdapter) {

        // Takes the text after the first colon as the source; for example x:y:z yields y, and a
        // key without a colon yields Unknown port.
        String[] com = connection.split(":");
        String port = com.length > 1 ? com[1] : "Unknown port";

        StringBuilder msg = new StringBuilder();
        msg //
            .append("\n##################") //
            .append("\nEvent    : ").append(title) //
            .append("\nUID      : ").append(uid) //
            .append("\nID       : ").append(connection) //
            .append("\n  ID-hash: ").append(connection.hashCode()) //
            .append("\nSource   : ").append(port) //
            .append("\nTimestamp: ").append(System.currentTimeMillis()) //
            .append("\nAdapter  : ").append(connectionAdapter.getClass().getSimpleName()) //
            .append("\n##################");

        // Written as a single multi-line log entry, so concurrent log output cannot interleave
        // within the block.
        LOGGER.info(msg.toString());
    }
}
