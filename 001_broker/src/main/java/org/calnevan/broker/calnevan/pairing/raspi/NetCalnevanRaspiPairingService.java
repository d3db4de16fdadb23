/*
 * Connects the broker's local message flow to the Raspberry Pi pairing LED and button. A start
 * message checks the platform, builds the button handler, connects the Pi connector and registers
 * the handler. Until that succeeds the connector stays empty, and every later LED, accept or
 * exclaim message is only logged as ignored. The button handler's listeners turn a short press
 * into a pairing-wanted request, a long press into a deletion-wanted message that lists trusted
 * participants, and an accept decision into an accept-client response, all sent back on the local
 * channel. Other local message types are ignored.
 */
package org.calnevan.broker.calnevan.pairing.raspi;

import java.util.Optional;

import org.calnevan.broker.calnevan.pairing.NetCalnevanPairingService;
import org.calnevan.broker.local.CalnevanLocalPairingAcceptClientRequest;
import org.calnevan.broker.local.CalnevanLocalPairingAcceptClientResponse;
import org.calnevan.broker.local.CalnevanLocalPairingAllBrokeOffMessage;
import org.calnevan.broker.local.CalnevanLocalPairingDeletionWantedMessage;
import org.calnevan.broker.local.CalnevanLocalPairingEffectedMessage;
import org.calnevan.broker.local.CalnevanLocalPairingExclaimMessage;
import org.calnevan.broker.local.CalnevanLocalPairingUnchangedMessage;
import org.calnevan.broker.local.CalnevanLocalPairingWantedRequestMessage;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.jbidibc.pi.CalnevanPiConnector;
import org.calnevan.jbidibc.pi.LedState;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageChannel;

public class NetCalnevanRaspiPairingService implements NetCalnevanPairingService, CalnevanLocalSimpleMessageSender {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanRaspiPairingService.class);

    private final CalnevanMasterDataService calnevanMasterDataService;

    private final CalnevanParticipantService calnevanParticipantService;

    private final String raspiCpuInfo;

    private final MessageChannel localSimpleChannel;

    /**
     * Empty until a start message leads to a successful connect, and empty again if a later start
     * fails.
     */
    private Optional<CalnevanPiConnector> calnevanConnectorOpt = Optional.empty();

    /**
     * Set during initialization before connecting, so it can exist while the connector stays
     * empty; it is used only through dispatchMessage, which requires the connector.
     */
    private CalnevanPairingButtonHandler calnevanPairingButtonHandler;

    /**
     * Create the {@code NetCalnevanRaspiPairingService} instance.
     * 
     * @param calnevanMasterDataService
     *            the {@code CalnevanMasterDataService} instance
     * @param calnevanParticipantService
     *            the {@code CalnevanParticipantService}
     * @param raspiCpuInfo
     *            CPU info of raspberry pi
     * @param localSimpleChannel
     *            channel to handle local simple events
     */
    public NetCalnevanRaspiPairingService(CalnevanMasterDataService calnevanMasterDataService,
        CalnevanParticipantService calnevanParticipantService, String raspiCpuInfo, MessageChannel localSimpleChannel) {

        this.raspiCpuInfo = raspiCpuInfo;
        LOGGER.info("we start the pairing service: {}", getClass().getSimpleName());

        this.calnevanMasterDataService = calnevanMasterDataService;
        this.calnevanParticipantService = calnevanParticipantService;
        this.localSimpleChannel = localSimpleChannel;
    }

    @Override
    public void handleLocalSimpleMessage(CalnevanLocalSimpleMessage localMessage) {
        if (localMessage instanceof CalnevanLocalPairingServiceStartMessage) {
            // A repeated start message builds a fresh handler and connector and replaces the
            // stored ones.
            calnevanConnectorOpt = initCalnevanConnector();
        } else if (localMessage instanceof CalnevanLocalPairingEffectedMessage
            || localMessage instanceof CalnevanLocalPairingUnchangedMessage
            || localMessage instanceof CalnevanLocalPairingAllBrokeOffMessage
            || localMessage instanceof CalnevanLocalPairingAcceptClientRequest
            || localMessage instanceof CalnevanLocalPairingExclaimMessage) {
            dispatchMessage(localMessage);
        }
    }

    private void dispatchMessage(CalnevanLocalSimpleMessage localMessage) {
        // All five forwarded types need the connector, the accept request included, so without a
        // connector no accept-client response comes from this service.
        calnevanConnectorOpt.ifPresentOrElse(calnevanConnector -> {
            if (localMessage instanceof CalnevanLocalPairingEffectedMessage) {
                LOGGER.debug("switch on pairing LED");
                calnevanConnector.setPairingLedState(LedState.on);
            } else if (localMessage instanceof CalnevanLocalPairingUnchangedMessage) {
                // Sets the LED again to the state the connector reports as current.
                LedState state = calnevanConnector.getPairingLedState();
                LOGGER.debug("stop possible blinking and restore pairing LED to {}", state.toString());
                calnevanConnector.setPairingLedState(state);
            } else if (localMessage instanceof CalnevanLocalPairingAllBrokeOffMessage) {
                LOGGER.debug("switch off pairing LED");
                calnevanConnector.setPairingLedState(LedState.off);
            } else if (localMessage instanceof CalnevanLocalPairingAcceptClientRequest message) {
                // Uses the timeout carried in the request, not a master-data value.
                calnevanPairingButtonHandler.checkButtonPressedWithTimeoutAsync(message.connection(), message.pairingWaitTimeoutSec());
            } else if (localMessage instanceof CalnevanLocalPairingExclaimMessage exclaimMessage) {
                exclaim(calnevanConnector, exclaimMessage.topic(), exclaimMessage.pairingWaitTimeoutSec());
            } 
        }, () -> LOGGER.warn("no PI-connector available - we ignore message {}!", localMessage));
    }

    private Optional<CalnevanPiConnector> initCalnevanConnector() {
        try {
            // A failed platform check returns before any handler or connector is created.
            CalnevanPiConnector.checkPlatform(raspiCpuInfo);
        } catch (Exception e) {
            LOGGER.error("failed to check platform - could not connect device!", e);
            return Optional.empty();
        }
        try {
            this.calnevanPairingButtonHandler = createPairingButtonHandler();

            CalnevanPiConnector calnevanConnector = new CalnevanPiConnector();
            calnevanConnector.connect();
            // we register a pairing button state listener only
            calnevanConnector.addPairingButtonStateListener(calnevanPairingButtonHandler);
            return Optional.of(calnevanConnector);

        } catch (Error | Exception e) {
            // Errors are caught as well as exceptions, so a failure while creating, connecting or
            // registering ends in an empty connector and a log line instead of propagating.
            LOGGER.error("failed to connect platform - {}", e.getLocalizedMessage());
            return Optional.empty();
        }
    }

    private CalnevanPairingButtonHandler createPairingButtonHandler() {
        CalnevanPairingButtonHandler calnevanPairingButtonHandler =
            new CalnevanPairingButtonHandler(calnevanMasterDataService, this.localSimpleChannel);
        LOGGER.info("create the {}.", calnevanPairingButtonHandler);

        // The pairing-wanted request is sent with an empty string argument.
        calnevanPairingButtonHandler.addShortPressedListener(() -> sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalPairingWantedRequestMessage("")));

        // The trusted participant list is fetched when the long press happens, not when the
        // listener is registered.
        calnevanPairingButtonHandler.addLongPressedListener(
            () -> sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalPairingDeletionWantedMessage(calnevanParticipantService.getTrustedParticipants())));

        // Turns each accept decision, true on a timely press and false on timeout, into a response
        // for the waiting connection.
        calnevanPairingButtonHandler
            .addAcceptClientListener((connection, acceptClient) -> sendLocalSimpleMessage(LOGGER, localSimpleChannel,
                new CalnevanLocalPairingAcceptClientResponse(connection, acceptClient)));
        return calnevanPairingButtonHandler;
    }

    private void exclaim(CalnevanPiConnector calnevanConnector, CalnevanLocalPairingExclaimMessage.Topic topic,
        int pairingWaitTimeoutSec) {
        LOGGER.debug("exclaim pairing result: topic={}, timeout={}", topic, pairingWaitTimeoutSec);
        switch (topic) {
        case ALERT:
            // ALERT does not use the timeout argument and reads the long-press time from master
            // data on each call: 5 s gives blinkPairingLed(50, 5500, on).
            int pairingButtonLongPressedTimeSec = this.calnevanMasterDataService.getPairingButtonLongPressedTimeSec();
            calnevanConnector.blinkPairingLed(50L, pairingButtonLongPressedTimeSec * 1000 + 500, LedState.on);
            break;
        case ATTENTION:
            // Passes the current LED state as the last argument; a 30 s timeout gives
            // blinkPairingLed(100, 31000, current state).
            calnevanConnector.blinkPairingLed(100L, pairingWaitTimeoutSec * 1000 + 1000, calnevanConnector.getPairingLedState());
            break;
        case SMOOTH:
            // Twice the timeout times 1000, plus 100: 30 s gives 60100. This is computed in int,
            // so timeouts above 1,073,741 s overflow.
            calnevanConnector.blinkPairingLed(100L, 2 * (pairingWaitTimeoutSec * 1000) + 100, LedState.off);
            break;
        case ON:
            calnevanConnector.setPairingLedState(LedState.on);
            break;
        case OFF:
            calnevanConnector.setPairingLedState(LedState.off);
            break;
        default:
            // Reached for any Topic constant not handled above.
            throw new IllegalArgumentException("Unexpected value: " + topic);
        }
    }
}
