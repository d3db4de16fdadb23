/*
 * Relays raw bytes between one host connection and one active serial device. handleRawMessage
 * takes valid bags from the host, remembers their connection id and passes the bytes to the active
 * adapter. handleMessage sends backend bytes back, wrapped as CalnevanRawMessage with that
 * connection id as a header. handleLocalSimpleMessage tracks devices: a registered context becomes
 * active when none is, otherwise it waits in a queue. Unregistering the active one forbids raw
 * messages, asks to close the host connection, announces the deactivation and activates the oldest
 * waiting context.
 */
package org.calnevan.broker.bidibser;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.calnevan.broker.local.CalnevanLocalClaimsRemoveMessage;
import org.calnevan.broker.local.CalnevanLocalRawMessageSetAllowedMessage;
import org.calnevan.broker.local.CalnevanLocalRawMessageSetForbiddenMessage;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.out.CalnevanRawMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageHandler;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.calnevan.springbidib.local.CalnevanLocalTcpConnectionCloseRequestMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.ip.IpHeaders;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;

public class CalnevanRawMessageHandler implements MessageHandler, CalnevanLocalSimpleMessageHandler, CalnevanLocalSimpleMessageSender {

    static private final Logger LOGGER = LoggerFactory.getLogger(CalnevanRawMessageHandler.class);

    private final MessageChannel outChannel;
    private final MessageChannel localSimpleChannel;

    /**
     * Adapter of the one active device. Empty means no device is active, and host bytes are logged
     * and dropped.
     */
    private Optional<CalnevanSerialHostAdapter> hostAdapterOpt = Optional.empty();
    /**
     * First COM port of the active device, used only in log lines.
     */
    private String actualComPort;
    /**
     * Connection id of the last valid bag from the host, and the target for replies. Only valid
     * bags set it, and nothing in this class empties it.
     */
    private Optional<String> hostConnectionOpt = Optional.empty();

    /**
     * Registered contexts waiting, oldest first, for the active device to be unregistered.
     */
    private List<CalnevanDeviceContext> reservedRegisteredDeviceContexts = new ArrayList<>();

    public CalnevanRawMessageHandler(MessageChannel outboundChannel, MessageChannel localSimpleChannel) {
        this.outChannel = outboundChannel;
        this.localSimpleChannel = localSimpleChannel;
    }

    @Override
    public void handleLocalSimpleMessage(CalnevanLocalSimpleMessage localMessage) {
        // Message types other than these four are ignored.
        if (localMessage instanceof CalnevanLocalRawMessageSetAllowedMessage m) {
            addRawMessageAllowed(m.connection());
        } else if (localMessage instanceof CalnevanLocalRawMessageSetForbiddenMessage m) {
            removeRawMessageAllowed(m.connection());
        } else if (localMessage instanceof CalnevanLocalDeviceRegisteredMessage m) {
            activateDevice(m.deviceContext());
        } else if (localMessage instanceof CalnevanLocalDeviceUnregisteredMessage m) {
            deactivateDevice(m.deviceContext());
        }
    }

    public void handleRawMessage(Message<?> message) throws MessagingException {
        if (message.getPayload() instanceof CalnevanBag bag) {
            // Invalid bags neither update the connection id nor reach the device.
            if (bag.validate()) {
                // Stored even when no adapter is active, so later backend replies still have a
                // target.
                hostConnectionOpt = Optional.of(bag.connection());
                byte[] content = bag.message().input();
                hostAdapterOpt.ifPresentOrElse(
                        hostAdapter -> {
                            hostAdapter.forwardMessageToBackend(content);
                        },
                        () -> LOGGER.warn("we have no host adapter - we do not forward message!"));
            } else {
                LOGGER.warn("######## message invalid - we ignore it!");
            }
        } else {
            LOGGER.error(
                    "Check your Integration Flow! We can not transform message of type '{}' only '{}' - we ignore it!",
                    message.getPayload().getClass().getCanonicalName(),
                    CalnevanBag.class.getCanonicalName());
        }
    }

    @Override
    public void handleMessage(Message<?> message) throws MessagingException {

        Object payload = message.getPayload();
        if (payload instanceof byte[] content) {
            // Without a stored host connection the bytes are logged and dropped.
            hostConnectionOpt.ifPresentOrElse(
                    connection -> {
                        sendMessage(content, connection);
                    },
                    () -> LOGGER.warn("could not send message {} - there is no connection to host.", content));
        } else {
            LOGGER.error(
                    "check your Integration Flow! We received wrong object of type '{}'.",
                    payload == null ? "null" : payload.getClass().getCanonicalName());
        }
    }

    private void sendMessage(byte[] content, String connection) {
        CalnevanRawMessage message = new CalnevanRawMessage(content);
        LOGGER.debug(">> send {} - hashId {}", content, connection.hashCode());
        // The CONNECTION_ID header tells the Spring Integration TCP outbound side which open
        // connection to write to.
        outChannel.send(
                MessageBuilder.withPayload(message)
                        .setHeader(IpHeaders.CONNECTION_ID, connection)
                        .build());
    }

    private synchronized void activateDevice(CalnevanDeviceContext deviceContext) {
        // Only one device is active at a time. A second registration is queued instead of
        // replacing the first.
        hostAdapterOpt.ifPresentOrElse(adapter -> reserveDevice(deviceContext), () -> doActivateDevice(deviceContext));
    }

    private void reserveDevice(CalnevanDeviceContext deviceContext) {
        // Takes the first port. comPorts must not be empty, or next() throws
        // NoSuchElementException.
        String reservedComPort =
                deviceContext.device().comPorts().iterator().next();
        LOGGER.debug("device already activated {} - reserve next device {}", actualComPort, reservedComPort);
        reservedRegisteredDeviceContexts.add(deviceContext);
    }

    private synchronized void deactivateDevice(CalnevanDeviceContext deviceContext) {
        // Adapters are compared by identity. This branch also covers the case where no device is
        // active, and then only removes a queued context matched by record equals.
        if (hostAdapterOpt.filter(adapter -> adapter == deviceContext.serialHostAdapter()).isEmpty()) {
            LOGGER.debug("device {} is not the activated one {} - we only drop its reservation",
                    deviceContext.device().comPorts(), actualComPort);
            reservedRegisteredDeviceContexts.remove(deviceContext);
            return;
        }
        LOGGER.debug("deactivate device {}", actualComPort);
        // Cleared before the messages go out, so a forbidden message handled later by
        // removeRawMessageAllowed finds no adapter to signal.
        hostAdapterOpt = Optional.empty();
        hostConnectionOpt.ifPresentOrElse(
                hostConnection -> {
                    sendLocalSimpleMessage(
                            LOGGER, localSimpleChannel, new CalnevanLocalRawMessageSetForbiddenMessage(hostConnection));
                    sendLocalSimpleMessage(
                            LOGGER, localSimpleChannel, new CalnevanLocalTcpConnectionCloseRequestMessage(hostConnection));
                },
                () -> LOGGER.debug("did not find surveillance to remove!"));
        sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalDeviceDeactivatedMessage(deviceContext));

        // Promotes the oldest waiting context. remove by equals drops the first equal element,
        // which is the one at index 0.
        if (reservedRegisteredDeviceContexts.size() > 0) {
            doActivateDevice(reservedRegisteredDeviceContexts.get(0));
            reservedRegisteredDeviceContexts.remove(reservedRegisteredDeviceContexts.get(0));
        }
    }

    /**
     * Callers ensure no device is active: activateDevice checks first, and deactivateDevice has
     * just cleared the adapter.
     */
    private void doActivateDevice(CalnevanDeviceContext deviceContext) {
        LOGGER.debug("activate device {}", deviceContext);
        CalnevanSerialHostAdapter hostAdapter = deviceContext.serialHostAdapter();
        hostAdapterOpt = Optional.of(hostAdapter);
        actualComPort =
                deviceContext.device().comPorts().iterator().next();
        sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalDeviceActivatedMessage(deviceContext));
    }

    /**
     * Only logs the change; this class keeps no state for it.
     */
    private void addRawMessageAllowed(String connection) {
        LOGGER.info("++++++++ now raw messages are allowed - {}", connection.hashCode());
    }

    private void removeRawMessageAllowed(String connection) {
        LOGGER.info("-------- now raw messages are forbidden - {}", connection.hashCode());
        // Tells the active adapter its host connection went away, then asks for that connection's
        // claims to be removed.
        hostAdapterOpt.ifPresent(hostAdapter -> hostAdapter.signalConnectionClosed());
        sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalClaimsRemoveMessage(connection));
    }
}
