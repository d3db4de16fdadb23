/*
 * Reacts to a logoff from the remote station in the paired, pairing-requested, logon and broker
 * states by dropping the connection back to the unpaired state. Each of those states goes through
 * one shared routine: raw messages for the connection are forbidden through a local message, the
 * participant is logged, and the state changes to status unpaired. Nothing is sent back to the
 * remote station.
 */
package org.calnevan.broker.calnevan.pairing.resolver;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.state.NetCalnevanStatusUnpairedState;
import org.calnevan.broker.local.CalnevanLocalRawMessageSetForbiddenMessage;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetCalnevanLogoffMessageResolver extends NetCalnevanStateResolverAbstract {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanLogoffMessageResolver.class);

    public NetCalnevanLogoffMessageResolver(CalnevanBag bag,
            CalnevanMasterDataService masterDataService,
            CalnevanDescriptorService descriptorService,
            CalnevanParticipantService participantService) {
        super(bag, descriptorService, masterDataService, participantService);
    }

    @Override
    public void resolveStatusPairedState(NetCalnevanConnectionHandler connectionHandler) {
        resolveLogoff(connectionHandler);
    }

    @Override
    public void resolvePairingRequestedState(NetCalnevanConnectionHandler connectionHandler) {
        resolveLogoff(connectionHandler);
    }

    @Override
    public void resolveLogonState(NetCalnevanConnectionHandler connectionHandler) {
        resolveLogoff(connectionHandler);
    }

    @Override
    public void resolveBrokerState(NetCalnevanConnectionHandler connectionHandler) {
        resolveLogoff(connectionHandler);
    }

    /**
     * Raw messages are forbidden before the state change, so the connection stops passing raw
     * traffic before it is demoted.
     */
    private void resolveLogoff(NetCalnevanConnectionHandler connectionHandler) {
        String connection = bag.connection();
        // remote sent logoff - forbid raw messages for this connection
        connectionHandler.sendLocalSimpleMessage(LOGGER, new CalnevanLocalRawMessageSetForbiddenMessage(connection));
        // Fetched only to name the participant in the log line; the result is not used otherwise.
        CalnevanDescriptor2 candidate = participantService.getOrCreateConnectedParticipant(connection);
        LOGGER.info("logoff from trusted participant {}", candidate);
        connectionHandler.changeState(connection, new NetCalnevanStatusUnpairedState());
    }
}
