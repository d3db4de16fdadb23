/*
 * Sends local messages to a netCalneVan client through the gateway channel and unwraps the reply
 * into a quote. Registration only logs the outcome, while a FRUITFUL harvest also forwards the
 * harvested node table on the simple channel. Both return the unwrapped reply, empty when nothing
 * usable came back, so callers decide what to do next.
 */
package org.calnevan.springbidib.rest;

import java.util.Optional;

import org.calnevan.springbidib.local.CalnevanLocalResultHarvesterMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.core.MessagingTemplate;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.MessageBuilder;

public class CalnevanRestGatewayService implements CalnevanLocalSimpleMessageSender {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanRestGatewayService.class);
    /**
     * Gets the harvested node table after a FRUITFUL harvest.
     */
    private final MessageChannel localSimpleChannel;
    /**
     * Made the template's default channel before each request.
     */
    private final MessageChannel localGatewayChannel;
    private final MessagingTemplate messagingTemplate;

    public CalnevanRestGatewayService(final MessageChannel localSimpleChannel, final MessageChannel localGatewayChannel,
            final MessagingTemplate messagingTemplate) {
        this.localSimpleChannel = localSimpleChannel;
        this.localGatewayChannel = localGatewayChannel;
        this.messagingTemplate = messagingTemplate;
    }

    /**
     * Returns the registrar's reply unchanged; the switch on summing only chooses a log message,
     * and any summing other than UNPAIRED, ADMITTED or DECLINED is logged as an error.
     */
    public Optional<QuoteRegistrar> registerNetCalnevanClient(CalnevanLocalSimpleMessage message) {

        LOGGER.info("try to register netCalneVan client with {}", message);
        Optional<QuoteRegistrar> resultOpt = sendMessageToNetCalnevanClient(message);
        resultOpt.ifPresentOrElse(result -> {
            switch (result.summing()) {

            case UNPAIRED:
                LOGGER.debug("we are unpaired with CalneVan-system - look to confirm pairing request!");
                break;

            case ADMITTED:
                LOGGER.debug("server admitted our registration response");
                break;

            case DECLINED:
                LOGGER.debug("server declined our registration response");
                break;

            default:
                LOGGER.error("got unexpected answer with from Registrar: {}", result);
                break;
            }
        }, () -> {
            LOGGER.debug("got empty answer from Registrar - you should look to confirm pairing request or try to (re)start Registrar or Application!");
        });

        return resultOpt;
    }

    /**
     * Same exchange as registration, but a FRUITFUL reply has its node table forwarded as a
     * harvester result message; UNPAIRED, FRUITLESS and empty replies are only warned about.
     */
    public Optional<QuoteHarvester> harvestCalnevanBasics(CalnevanLocalSimpleMessage message) {
        LOGGER.info("try to harvest netCalneVan basics with {}", message);
        Optional<QuoteHarvester> resultOpt = sendMessageToNetCalnevanClient(message);

        if (resultOpt.isPresent()) {
            QuoteHarvester result = resultOpt.get();
            switch (result.summing()) {

            case FRUITFUL:
                sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalResultHarvesterMessage(result.nodeTab()));
                break;

            case UNPAIRED:
                LOGGER.warn("we are unpaired with CalneVan-system - look to confirm pairing request!");
                break;

            case FRUITLESS:
                LOGGER.warn(
                        "we got an answer without result from Harvester - look for running CalneVan-system or try to (re)start Harvester or restart Application!");
                break;

            default:
                LOGGER.error("got unexpected answer from Harvester: {}", result);
                break;
            }
        } else {
            LOGGER.warn("got empty answer from Harvester - look to confirm pairing request or try to (re)start Registrar or Application!");
        }
        return resultOpt;
    }

    @SuppressWarnings("unchecked")
    private <T extends CalnevanRestQuote> Optional<T> sendMessageToNetCalnevanClient(CalnevanLocalSimpleMessage message) {

        // Sets the default channel on the template on every call; it stays set afterwards, so
        // later sends through this template without a channel also go to the gateway channel.
        messagingTemplate.setDefaultChannel(localGatewayChannel);
        Message<?> receiveMsg = messagingTemplate.sendAndReceive(MessageBuilder.withPayload(message).build());

        // A null reply, a non-Optional payload, an empty Optional or a payload that is not a
        // CalnevanRestQuote all give an empty result.
        if (receiveMsg != null && receiveMsg.getPayload() instanceof Optional) {
            Optional<Object> payload = (Optional<Object>) receiveMsg.getPayload();
            LOGGER.debug("counterpart replied: {}", payload);
            if (payload != null && payload.isPresent()) {
                Object result = payload.get();
                if (result instanceof CalnevanRestQuote) {
                    // The cast to T is unchecked, so a reply of another quote type passes this
                    // point and only fails where the caller uses it as T.
                    T answer = (T) result;
                    return Optional.of(answer);
                }
            }
        }

        return Optional.empty();
    }

}
