/*
 * Completes our own logon when the remote station acknowledges it in the logon state. The
 * connection switches to broker mode, and a local node-unavailable message with the SKIP option is
 * posted for it. Other states are not handled here.
 */
package org.calnevan.broker.calnevan.pairing.resolver;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.state.NetCalnevanBrokerState;
import org.calnevan.broker.local.CalnevanLocalNodeUnavailableMessage;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetCalnevanLogonAckMessageResolver extends NetCalnevanStateResolverAbstract {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanLogonAckMessageResolver.class);

    public NetCalnevanLogonAckMessageResolver(CalnevanBag bag, CalnevanDescriptorService descriptorService,
            CalnevanMasterDataService masterDataService, CalnevanParticipantService participantService) {
        super(bag, descriptorService, masterDataService, participantService);
    }

    @Override
    public void resolveLogonState(NetCalnevanConnectionHandler connectionHandler) {
        String connection = bag.connection();
        // Logs the connection's hash code rather than the connection string itself.
        LOGGER.info("logon acknowledged from trusted participant - linking successfull - {}", connection.hashCode());
        // Logon.Acknowledge: switch to broker mode and send unavailable messages

        // switch to broker message mode
        connectionHandler.changeState(connection, new NetCalnevanBrokerState());

        // Posted after the switch to broker state, so it is handled with the connection already in
        // broker mode.
        connectionHandler
                .sendLocalSimpleMessage(LOGGER, new CalnevanLocalNodeUnavailableMessage(connection,
                        CalnevanLocalNodeUnavailableMessage.Unavailable.SKIP));
    }
}
