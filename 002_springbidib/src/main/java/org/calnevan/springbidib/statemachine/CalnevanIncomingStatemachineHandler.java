/*
 * Connects gateway dockets and incoming raw messages to one shared Spring state machine.
 * handleAndReplyDocket restarts the machine and clears its extended-state variables. It then fills
 * them with the docket's settings, the broker channel and a result future, fires CONNECT, and
 * blocks until that future completes. handleMessage turns each later payload into an event name
 * and feeds it, along with the payload and connection id, into the same machine. Both paths read
 * and write the machine's variables, so messages only find a uid and service type once a docket
 * has set them.
 */
package org.calnevan.springbidib.statemachine;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.calnevan.springbidib.local.CalnevanLocalDocketMessageHandler;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.rest.CalnevanDocket;
import org.calnevan.springbidib.rest.CalnevanResult;
import org.calnevan.springbidib.rest.CalnevanResultSumming;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.statemachine.StateMachine;

import reactor.core.publisher.Mono;

public class CalnevanIncomingStatemachineHandler
    implements CalnevanLocalDocketMessageHandler, MessageHandler, CalnevanLocalSimpleMessageSender {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanIncomingStatemachineHandler.class);

    /**
     * Single machine shared by every docket; handling a new docket restarts it, so any run still
     * in progress loses its state.
     */
    private final StateMachine<CalnevanStates, String> stateMachine;

    private final MessageChannel toBrokerChannel;

    /**
     * Maps a uid to the first connection id seen for it; putIfAbsent keeps the earliest entry, and
     * a later connection for the same uid never replaces it.
     */
    private final Map<String, String> uids = Collections.synchronizedMap(new HashMap<>());

    public CalnevanIncomingStatemachineHandler(
            final StateMachine<CalnevanStates, String> stateMachine,
            final MessageChannel toBrokerChannel) {
        this.stateMachine = stateMachine;
        this.toBrokerChannel = toBrokerChannel;
        //we read dummy to initialize the array
        String globalDummy = CalnevanEvents.globalMsgNames[0];
    }

    // process incoming requests from the CalneVanGateway
    @Override
    public Optional<CalnevanResult> handleAndReplyDocket(CalnevanDocket docket) {
        String uid = docket.descriptor().uid();
        try {
            LOGGER.debug("got gateway message with docket {}", docket);
            int timeout = docket.timeout();
            // Fallback result: the delayed executor completes the future with a TIMEOUT result
            // after timeout seconds, e.g. 5 gives TIMEOUT after five seconds unless something
            // holding the future from the variables completes it first.
            CompletableFuture<CalnevanResult> responseFuture =
                CompletableFuture.supplyAsync(
                        () -> CalnevanResult.emptyResult(CalnevanResultSumming.TIMEOUT),
                        CompletableFuture.delayedExecutor(timeout, TimeUnit.SECONDS)
                );

            // restart the machine
            stateMachine.stopReactively().block();
            // The machine is restarted before the variables are cleared, so it sits in its initial
            // state with no values left over from the previous docket.
            stateMachine.startReactively().block();
            Map<Object, Object> smVars = stateMachine.getExtendedState().getVariables();
            smVars.clear();

            //enter preconditions in the variables of the statemachine

            smVars.put(CalnevanStateMachineConstants.SIGNATURE_OWN_CNT_KEY, docket.signature());
            smVars.put(CalnevanStateMachineConstants.DESCRIPTOR_OWN_CNT_KEY, docket.descriptor());
            smVars.put(CalnevanStateMachineConstants.PAIRING_REQUEST_TIME_OUT_CNT_KEY, docket.timeout());
            // The node address is stored as a comma-separated string rather than the docket's raw
            // form.
            smVars.put(CalnevanStateMachineConstants.NORM_ADDR_START_CNT_KEY, CalnevanMessageUtils.commaSeparatedAddress(docket.nodeAddr()));
            smVars.put(CalnevanStateMachineConstants.SEND_DISABLE_CNT_KEY, docket.sendDisable());
            smVars.put(CalnevanStateMachineConstants.SERVICE_TYPE_KEY, docket.serviceType());
            smVars.put(CalnevanStateMachineConstants.UID_OWN_SM_KEY, uid);
            // The broker channel and the future are stored as variables so that state-machine
            // actions can send replies and finish the docket.
            smVars.put(CalnevanStateMachineConstants.TO_BROKER_CHANNEL_SM_KEY, this.toBrokerChannel);
            smVars.put(CalnevanStateMachineConstants.RESPONSE_FUTURE_SM_KEY, responseFuture);

            // connect with the statemachine
            feedMachine(uid, new byte[0], "CONNECT", "");

            // wait for the response or the timeout result
            CalnevanResult result = responseFuture.get();
            // Reached only once the future holds a result, either the TIMEOUT fallback or one set
            // earlier.
            LOGGER.debug("passed handle of docket correctly: {}", result);
            return Optional.of(result);
        } catch (Exception e) {
            // The catch swallows the exception, so the interrupt flag is restored for callers
            // further up the thread.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOGGER.error("could not handle docket - {}", e.getLocalizedMessage(), e);
        }
        // Any failure ends as an empty Optional rather than an exception.
        return Optional.empty();
    }

    // process incoming CalneVan messages, unknown ones are ignored
    @Override
    public void handleMessage(final Message<?> message) throws MessagingException {
        try {
            MessageHeaders headers = message.getHeaders();
            String connection = headers.get("ip_connectionId", String.class);
            // A payload that is not a byte array throws ClassCastException here, which is wrapped
            // below.
            byte[] payload = (byte[]) message.getPayload();
            // The uid comes from the last docket handled; before any docket it is null and is
            // stored as a null key.
            String uid = (String) stateMachine.getExtendedState().getVariables().get(CalnevanStateMachineConstants.UID_OWN_SM_KEY);
            uids.putIfAbsent(uid, connection);

            String serviceType = (String) stateMachine.getExtendedState().getVariables().get(CalnevanStateMachineConstants.SERVICE_TYPE_KEY);
            String eventName = getEventName(payload);
            LOGGER.info("{} [{}]: {} - {}", serviceType, eventName, CalnevanByteUtils.formatHexWithDash(payload), connection.hashCode());

            // Names beginning with "not defined" mark type codes that have no event; those
            // messages are logged and dropped.
            if (!eventName.startsWith("not defined")) {
                feedMachine(uid, payload, eventName, connection);
            } else {
                LOGGER.warn("uid {} with message {} - we ignore it!", uid, eventName);
            }

        } catch (Exception e) {
            // Every failure, including a missing connection header hitting hashCode, is rethrown
            // wrapped together with the original message.
            throw new MessagingException(message, e);
        }
    }

    private String getEventName(byte[] payload) {
        // The mask turns the signed byte into an index from 0 to 255, e.g. byte -127 becomes 129.
        int type = CalnevanMessageUtils.type(payload) & 0xff;
        // a local link message is named by its subtype
        if (type == CalnevanMessages.MSG_LOCAL_LINK) {
            // Local link messages share one type code, so their subtype selects the name from a
            // separate table.
            return CalnevanEvents.localMsgNames[CalnevanMessageUtils.subtype(payload) & 0xff];
        }
        return CalnevanEvents.globalMsgNames[type];
    }

    private void feedMachine(String uid, byte[] receivedPayload, String eventName, String connection) {
        //save the received CalneVan message for the following action to process it.
        Map<Object, Object> variables = stateMachine.getExtendedState().getVariables();
        // Payload and connection are stored before the event is sent, so actions triggered by it
        // can read them; each call overwrites the previous values.
        variables.put(CalnevanStateMachineConstants.PAYLOAD_SM_KEY, receivedPayload);
        variables.put(CalnevanStateMachineConstants.CONNECTION_SM_KEY, connection);

        LOGGER.debug("feed uid {} with event {} - {}", uid, eventName, connection.hashCode());
        Mono<Message<String>> mono = Mono.just(MessageBuilder
            .withPayload(eventName)
            .build());

        // blockLast waits until the machine has processed the event, keeping events in arrival
        // order per caller.
        stateMachine.sendEvent(mono).blockLast();
    }

}
