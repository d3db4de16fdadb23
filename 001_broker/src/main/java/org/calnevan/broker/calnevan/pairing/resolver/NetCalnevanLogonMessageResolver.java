/*
 * Answers a logon from a paired remote station, in the status-paired or logon-ack state, by giving
 * it a local node address. The participant for the connection is looked up and its hex UID is
 * parsed back to bytes; the node table then registers the connection and UID and may return an
 * address. With an address, the station gets a logon acknowledgement carrying its UID and that
 * address, and the connection moves to broker state. Without one, only a warning is logged.
 */
package org.calnevan.broker.calnevan.pairing.resolver;

import java.util.Optional;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.state.NetCalnevanBrokerState;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanLogonAckMessage;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetCalnevanLogonMessageResolver extends NetCalnevanStateResolverAbstract {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanLogonMessageResolver.class);
    /**
     * Node table used to hand out the local address; the other services come from the base class.
     */
    private final CalnevanNodeTabService nodeTabService;

    public NetCalnevanLogonMessageResolver(CalnevanBag bag, CalnevanDescriptorService descriptorService,
            CalnevanMasterDataService masterDataService, CalnevanParticipantService participantService,
            CalnevanNodeTabService nodeTabService) {
        super(bag, descriptorService, masterDataService, participantService);
        this.nodeTabService = nodeTabService;
    }

    @Override
    public void resolveStatusPairedState(NetCalnevanConnectionHandler connectionHandler) {
        resolveLogonAck(connectionHandler);
    }

    @Override
    public void resolveLogonAckState(NetCalnevanConnectionHandler connectionHandler) {
        resolveLogonAck(connectionHandler);
    }

    private void resolveLogonAck(NetCalnevanConnectionHandler connectionHandler) {
        String connection = bag.connection();
        CalnevanDescriptor2 candidate = participantService.getOrCreateConnectedParticipant(connection);
        LOGGER.info("logon from trusted participant {}", candidate);

        // assign local addr
        byte[] theirUid =
                CalnevanByteUtils.parseHex(candidate.uid());
        // An empty result leaves the connection in its current state with no reply sent, so the
        // remote station gets no acknowledgement.
        Optional<Byte> localAddrOpt = nodeTabService.registerNewNode(connection, candidate.uid());
        localAddrOpt.ifPresentOrElse(localAddr -> {
            // The acknowledgement goes out before the state switch.
            connectionHandler.sendToRemoteStation(bag.connection(),
                    new NetCalnevanLogonAckMessage(theirUid, localAddr));
            // switch to broker message mode
            connectionHandler.changeState(connection, new NetCalnevanBrokerState());
        }, () -> {
            LOGGER.warn("got no local address for candidate {} - {}", candidate, connection.hashCode());
        });
    }
}
