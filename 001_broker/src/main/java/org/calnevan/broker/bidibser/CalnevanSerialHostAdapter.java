/*
 * Wraps a host adapter bound to one serial port of a detected device and bridges messages in both
 * directions. The constructor picks the port and initialises the adapter, registering this object
 * both as connection listener and as publisher for messages coming from the serial side. Inbound
 * bytes go to a message channel tagged with the device key. Outbound messages get a per-node
 * message number stamped in before they reach the adapter. signalConnectionOpened and
 * signalConnectionClosed reuse the context built during activation.
 */
package org.calnevan.broker.bidibser;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.calnevan.jbidibc.messages.CalnevanMessagePublisher;
import org.calnevan.jbidibc.messages.HostAdapter;
import org.calnevan.jbidibc.messages.SequenceNumberProvider;
import org.calnevan.jbidibc.messages.helpers.Context;
import org.calnevan.jbidibc.messages.helpers.DefaultContext;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.services.CalnevanConnectionAdapter;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.calnevan.springbidib.utils.CalnevanRemoteContentUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.MessageChannel;

class CalnevanSerialHostAdapter implements CalnevanMessagePublisher<byte[]>, CalnevanConnectionAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanSerialHostAdapter.class);

    private final CalnevanDevice device;
    private final MessageChannel publishCalnevanChannel;
    private final String port;
    private final HostAdapter<byte[]> hostAdapter;
    private Context hostAdapterContext;
    /**
     * Counters keyed by a node address hash; each counter yields that node's next message number.
     */
    private volatile Map<Integer, AtomicInteger> msgNumbers = Collections.synchronizedMap(new HashMap<>());
    /**
     * Empty until set from outside; this class only stores and returns it.
     */
    private Optional<CalnevanDeviceContext> deviceContextOpt = Optional.empty();

    CalnevanSerialHostAdapter(CalnevanDevice device, HostAdapter<byte[]> hostAdapter, MessageChannel publishCalnevanChannel) {
        this.device = device;
        this.hostAdapter = hostAdapter;
        this.publishCalnevanChannel = publishCalnevanChannel;
        Set<String> comPorts = device.comPorts();
        // Only the first port in the set's iteration order is used. An empty set leaves the port
        // blank.
        this.port = comPorts.isEmpty() ? "" : comPorts.iterator().next();
        // Activation runs in the constructor, so a new instance has either initialised its adapter
        // or logged the failure.
        activateDevice();
    }

    private void activateDevice() {
        try {
            LOGGER.info("activate BiDiBser port {} ... - {}", port, connection().hashCode());
            // The context is created before initialize, so the signal methods still have one even
            // when initialisation throws.
            hostAdapterContext = new DefaultContext();
            hostAdapterContext.register("connectionListener", this);
            hostAdapterContext.register("serial.useHardwareFlowControl", Boolean.FALSE);
            // register the port
            hostAdapterContext.register("port", port);

            hostAdapter.initialize(hostAdapterContext);
            /*
             * If ROOT is not available the adapter is not published by the TransportHandlerFactory.
             * Therefore register the guest publisher directly with the host adapter. No heart beats need to
             * be processed for the guest adapter.
             */
            hostAdapter.setToGuestPublisher(this);
            LOGGER.info("activated serial host adapter {}, port {} - {}", hostAdapter.getClass().getSimpleName(), port,
                connection().hashCode());
        } catch (Throwable e) {
            LOGGER.error(
                "caught exception \"{}\" Can not manage adapter on {}. Try to connection your serial port - {}",
                e.getLocalizedMessage(), port, connection().hashCode());
        }
    }

    @Override
    public void publishCalnevanMessage(String contextKey, SequenceNumberProvider sequenceNumberProvider,
        byte[] message) {
        LOGGER.debug("received {} ({}) - {}", CalnevanByteUtils.formatHexWithDash(message), contextKey, connection().hashCode());
        // The header carries the device key, which lets receivers tell which serial device sent
        // the bytes.
        publishCalnevanChannel
            .send(MessageBuilder.withPayload(message).setHeader("ip_connectionId", connection()).build());
    }

    /**
     * The connection argument is not used. Messages without content are dropped; the rest are
     * numbered and forwarded.
     */
    @Override
    public void send(String connection, CalnevanMessageOut messageOut) {
        //forward the outbound message to the serial backend
        messageOut.calnevanMessage().ifPresent(calnevanMessage -> {
            byte[] payload = setMsgNum(calnevanMessage.input());
            forwardMessageToBackend(payload);
        });
    }

    public void forwardMessageToBackend(byte[] payload) {
        LOGGER.info("OUT_SER [{}]: {} - {}", CalnevanRemoteContentUtils.messageType(payload),
            CalnevanByteUtils.formatHexWithDashOrText(payload), connection().hashCode());
        hostAdapter.forwardMessageToBackend(payload);
    }

    void signalConnectionOpened() {
        try {
            LOGGER.info("signal adapter to open port {} - {}", port, connection().hashCode());
            hostAdapter.signalConnectionOpened(hostAdapterContext);
        } catch (Exception e) {
            LOGGER.warn("we could not open port {} ({}) - {}", port, e.getLocalizedMessage(), connection().hashCode());
        }
    }

    void signalConnectionClosed() {
        try {
            LOGGER.info("signal adapter to close port {} - {}", port, connection().hashCode());
            hostAdapter.signalConnectionClosed(hostAdapterContext);
        } catch (Exception e) {
            LOGGER.warn("we could not close port {} ({}) - {}", port, e.getLocalizedMessage(), connection().hashCode());
        }
    }

    String uid() {
        return connection();
    }

    private String connection() {
        return device.asKey();
    }

    String port() {
        return port;
    }

    CalnevanDevice device() {
        return device;
    }

    Optional<CalnevanDeviceContext> deviceContextOpt() {
        return deviceContextOpt;
    }

    void deviceContextOpt(Optional<CalnevanDeviceContext> deviceContextOpt) {
        this.deviceContextOpt = deviceContextOpt;
    }

    /**
     * @param payload
     *            the submitted payload
     * @return the payload with the correct message number
     */
    private byte[] setMsgNum(byte[] payload) {
        // Local messages keep their bytes. Every other payload is changed in place, so the
        // caller's array carries the new number afterwards.
        if (CalnevanMessageUtils.isLocalMessage(payload)) {
            // simply send all local messages, even PING and PING_RESPONSE
            return payload;
        }
        // the counter is kept per node address
        int msgAddr = CalnevanMessageUtils.addressHashCodeFromPayload(payload);
        byte msgNum = nextMsgNum(msgAddr);

        // set the current msg num at the correct position
        payload[CalnevanMessageUtils.numIdx(payload)] = msgNum;
        return payload;
    }

    private byte nextMsgNum(int key) {
        // computeIfAbsent on the synchronized map creates at most one counter per key.
        AtomicInteger msgNumber = msgNumbers.computeIfAbsent(key, newKey -> new AtomicInteger());
        // getAndIncrement returns the old value, so a node's first message gets 0. The low byte
        // wraps: 255 gives (byte) 0xff, i.e. -1, and 256 gives 0. The wrap stays continuous past
        // int overflow, because Integer.MIN_VALUE masks to 0.
        int prevMsgNum = msgNumber.getAndIncrement();
        return (byte) (prevMsgNum & 0xff);
    }

    void removeFromMsgNumbers(List<byte[]> msgAddresses) {
        // An empty list resets the counters of all nodes.
        if (msgAddresses.isEmpty()) {
            msgNumbers.clear();
            return;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("reset the msgNum counter of nodes {} - {}", CalnevanByteUtils.asPrintableString(msgAddresses),
                connection().hashCode());
        }

        msgAddresses.forEach(msgAddr -> {
            // Each address is looked up by its Arrays.hashCode. Once its counter is removed, the
            // node's next message starts again at 0.
            msgNumbers.remove(Arrays.hashCode(msgAddr));
        });
    }

}
