/*
 * Pairing service that answers every accept request by accepting the client at once. Each
 * accept-client request received on the local channel is answered with an accept response for the
 * same connection with the flag set to true, and all other local messages are ignored.
 */
package org.calnevan.broker.calnevan.pairing;

import org.calnevan.broker.local.CalnevanLocalPairingAcceptClientRequest;
import org.calnevan.broker.local.CalnevanLocalPairingAcceptClientResponse;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageChannel;

/**
 * Pairing service that accepts every client asking for acceptance.
 */
public class NetCalnevanNonePairingService implements NetCalnevanPairingService, CalnevanLocalSimpleMessageSender {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanNonePairingService.class);

    private MessageChannel localSimpleChannel;

    public NetCalnevanNonePairingService(MessageChannel localSimpleChannel) {
        LOGGER.info("we start the pairing service: {}", this.getClass().getSimpleName());
        this.localSimpleChannel = localSimpleChannel;
    }

    @Override
    public void handleLocalSimpleMessage(CalnevanLocalSimpleMessage localMessage) {
        // No state is kept, so repeated requests for the same connection each get their own
        // positive response.
        if (localMessage instanceof CalnevanLocalPairingAcceptClientRequest message) {
            String connection = message.connection();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("client with id-hash {} now accepted.", connection.hashCode());
            }
            // The response goes back on the same local channel, where the accept-client service
            // picks it up.
            sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalPairingAcceptClientResponse(connection, true));
        }
    }

}
