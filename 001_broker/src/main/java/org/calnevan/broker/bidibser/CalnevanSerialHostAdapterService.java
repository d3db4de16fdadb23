/*
 * Manages one serial host adapter per detected device. Each new device is opened briefly, reset,
 * disabled and asked for its protocol version, two strings and unique id, and its port is closed
 * after a delay. Replies come back through handleLocalHubMessage and handleLocalAvatarMessage,
 * matched to a device by the "ip_connectionId" header. A unique id reply completes the descriptor,
 * attaches a device context to the adapter and, after a short wait, announces the device on the
 * local channel. The registration-ordered devices map and the map of pending close futures are the
 * state these paths share.
 */
package org.calnevan.broker.bidibser;

import jakarta.annotation.PreDestroy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.jbidibc.core.message.CalnevanRequestFactory;
import org.calnevan.jbidibc.messages.HostAdapter;
import org.calnevan.jbidibc.messages.Node;
import org.calnevan.jbidibc.messages.exception.ProtocolException;
import org.calnevan.jbidibc.messages.message.CalnevanCommand;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.netbidib.server.adapter.PJCSerialHostAdapter;
import org.calnevan.jbidibc.netbidib.server.adapter.RxtxSerialHostAdapter;
import org.calnevan.jbidibc.netbidib.server.adapter.ScmSerialHostAdapter;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.local.CalnevanLocalDoubleUidMessage;
import org.calnevan.springbidib.local.CalnevanLocalHostConnectionMessage;
import org.calnevan.springbidib.local.CalnevanLocalResetAddressesMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageHandler;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.calnevan.springbidib.utils.CalnevanRemoteContentUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;

public class CalnevanSerialHostAdapterService
    implements
        CalnevanLocalSimpleMessageHandler,
        CalnevanLocalSimpleMessageSender {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanSerialHostAdapterService.class);

    /**
     * Chooses the serial backend in createAdapter: "scm", "pjc" or, for any other value, the Rxtx
     * one.
     */
    private final String adapterToken;
    /**
     * How long a newly registered port may stay open waiting for its descriptor before
     * requestDescriptor's scheduled close fires.
     */
    private final int delayClosePortMs;

    private final CalnevanDescriptorService descriptorService;
    private final CalnevanSurveillanceService surveillanceService;

    private final MessageChannel publishCalnevanChannel;
    private final MessageChannel localSimpleChannel;

    // in the order of registration: the first device is the one taken
    private final Map<CalnevanDevice, CalnevanSerialHostAdapter> devices = new LinkedHashMap<>();

    /**
     * Holds the most recent pending close per adapter; a later closeInFuture replaces the earlier
     * entry, and the map is synchronized because the futures finish on executor threads.
     */
    private Map<CalnevanSerialHostAdapter, CompletableFuture<Void>> closePortDelays =
        Collections.synchronizedMap(new HashMap<>());

    /**
     * Built and initialized once in the constructor, then reused for every reset, disable and
     * descriptor request sent to any device.
     */
    private CalnevanRequestFactory netCalnevanRequestFactory;

    public CalnevanSerialHostAdapterService(String adapterToken,
                                         int delayClosePortMs,
                                         CalnevanDescriptorService descriptorService,
                                         CalnevanSurveillanceService surveillanceService,
                                         MessageChannel publishCalnevanChannel,
                                         MessageChannel localSimpleChannel) {
        this.adapterToken = adapterToken;
        this.delayClosePortMs = delayClosePortMs;

        this.descriptorService = descriptorService;
        this.surveillanceService = surveillanceService;
        this.publishCalnevanChannel = publishCalnevanChannel;
        this.localSimpleChannel = localSimpleChannel;

        netCalnevanRequestFactory = new CalnevanRequestFactory();
        netCalnevanRequestFactory.initialize();
    }

    @Override
    public void handleLocalSimpleMessage(CalnevanLocalSimpleMessage localMessage) {
        // Dispatches on the runtime type of the local message; a type not listed here is silently
        // ignored.
        if (localMessage instanceof CalnevanLocalDeviceDetectedMessage message) {
            registerDevice(message.device());
        } else if (localMessage instanceof CalnevanLocalDeviceRemovedMessage message) {
            unregisterDevice(message.device());
        } else if (localMessage instanceof CalnevanLocalResetAddressesMessage message) {
            resetAddresses(message.msgAddresses());
        } else if (localMessage instanceof CalnevanLocalDoubleUidMessage message) {
            unregisterDoubleUid(message.doubleUid());
        } else if (localMessage instanceof CalnevanLocalHostConnectionMessage message) {
            handleHostConnection(message.connection());
        }
    }

    @PreDestroy
    public void unconnectAllDevices() {
        LOGGER.info("now unconnect all registered devices ...");
        // Only signals each adapter closed; devices stay in the map, so a later host connection
        // can reopen them with connectAllDevices.
        devices.entrySet().stream().forEach(device -> device.getValue().signalConnectionClosed());
    }

    private void handleHostConnection(Optional<String> connectionOpt) {
        // A present connection value means a host connected and every adapter is opened; an empty
        // one means the host went away and every adapter is closed.
        connectionOpt.ifPresentOrElse(connection -> connectAllDevices(), () -> unconnectAllDevices());
    }

    private void connectAllDevices() {
        LOGGER.info("now connect all registered devices ...");
        devices.entrySet().stream().forEach(device -> device.getValue().signalConnectionOpened());
    }

    private void unregisterDoubleUid(String doubleUid) {
        // Iterates over a copy, because unregisterDevice removes entries from devices and would
        // otherwise break the live LinkedHashMap iteration. Every adapter whose uid equals
        // doubleUid is unregistered, so several devices sharing one id are all dropped.
        new HashMap<>(devices).entrySet().stream()
            .map(device -> device.getValue())
            .filter(adapter -> doubleUid.equals(adapter.uid()))
            .forEach(adapter -> unregisterDevice(adapter.device()));
    }

    private void resetAddresses(List<byte[]> msgAddresses) {
        // Passes the whole address list to every adapter, so each one drops whichever of those
        // addresses it tracks.
        devices.entrySet().stream().forEach(device -> device.getValue().removeFromMsgNumbers(msgAddresses));
    }

    private void registerDevice(CalnevanDevice device) {
        LOGGER.debug("++++++++ register device {}", device);
        CalnevanSerialHostAdapter adapter = createAdapter(device);
        // Registering the same device again replaces its adapter but keeps the device's original
        // position in the map's order.
        devices.put(device, adapter);
        LOGGER.debug("######## actual devices: {}", devices.size());

        // to get the device descriptor we have to connect the device temporarily
        LOGGER.debug("to get the descriptor we have to connect the device temporarily");
        // The port must be open before the reset, disable and descriptor requests can be
        // forwarded. Reset comes first, then disable, so the bus stops sending spontaneous
        // messages before the descriptor queries go out.
        adapter.signalConnectionOpened();
        sendResetMessage(adapter);
        sendDisableMessage(adapter);
        requestDescriptor(adapter);
    }

    private void unregisterDevice(CalnevanDevice device) {
        LOGGER.debug("-------- unregister device {}", device);
        // Unknown devices are logged and skipped, so a duplicate removal notice does nothing.
        CalnevanSerialHostAdapter adapter = devices.get(device);
        if (adapter == null) {
            LOGGER.warn("device already unregistered - we ignore it! {}", device);
            return;
        }
        // Disable and reset are sent while the port is still open, then it is closed and the entry
        // removed. Listeners hear of the removal only if a descriptor had completed and set a
        // device context.
        sendDisableMessage(adapter);
        sendResetMessage(adapter);
        adapter.signalConnectionClosed();
        devices.remove(device);
        adapter
            .deviceContextOpt()
            .ifPresentOrElse(deviceContext -> sendLocalSimpleMessage(
                LOGGER,
                localSimpleChannel,
                new CalnevanLocalDeviceUnregisteredMessage(deviceContext)), () -> LOGGER
                    .warn("adapter has no device context - we can not unregister it!"));
        LOGGER.debug("######## actual devices: {}", devices.size());
    }

    CalnevanSerialHostAdapter createAdapter(CalnevanDevice device) {
        HostAdapter hostAdapter;
        // Each backend gets the same function, which turns an outgoing message into its raw
        // content bytes.
        switch (adapterToken) {
        case "scm":
            hostAdapter = new ScmSerialHostAdapter(message -> message.getContent());
            break;
        case "pjc":
            hostAdapter = new PJCSerialHostAdapter(message -> message.getContent());
            break;
        default:
            hostAdapter = new RxtxSerialHostAdapter(message -> message.getContent());
            break;
        }
        return new CalnevanSerialHostAdapter(device, hostAdapter, publishCalnevanChannel);
    }

    private void sendResetMessage(CalnevanSerialHostAdapter adapter) {
        // The hash of the device key only labels log lines so one connection's entries can be
        // followed; it plays no part in routing.
        var connectionHash = adapter.device().asKey().hashCode();
        LOGGER.debug("reset BiDiBus to initialise - {}", connectionHash);
        try {
            // A reset that cannot be built is logged and skipped, so registration or removal still
            // goes on without it.
            CalnevanMessageInterface resetMessage = netCalnevanRequestFactory.createSysResetMessage();
            resetMessage.setAddr(Node.ROOTNODE_ADDR);
            adapter.forwardMessageToBackend(resetMessage.getContent());
        } catch (ProtocolException e) {
            LOGGER.error("failed to reset BiDiBus ({}): {}", connectionHash, e.getLocalizedMessage());
        }
    }

    private void sendDisableMessage(CalnevanSerialHostAdapter adapter) {
        var connectionHash = adapter.device().asKey().hashCode();
        LOGGER.debug("disable BiDiBus to avoid spontaneous messages - {}", connectionHash);
        CalnevanCommand disableMessage = netCalnevanRequestFactory.createSysDisable();
        disableMessage.setAddr(Node.ROOTNODE_ADDR);
        adapter.forwardMessageToBackend(disableMessage.getContent());
    }

    private void requestDescriptor(CalnevanSerialHostAdapter adapter) {
        var connectionHash = adapter.device().asKey().hashCode();
        LOGGER.info("request for the productname, username and uniqueId from the root node... - {}", connectionHash);
        // Four queries go to the root node, each wrapped in a local down message: protocol
        // version, string 0/0, string 0/1 and unique id. handleLocalAvatarMessage stores the
        // version and both strings when they come back, and the unique id reply finishes the
        // descriptor.
        CalnevanCommand getPVersionMessage = netCalnevanRequestFactory.createSysGetPVersion();
        getPVersionMessage.setAddr(Node.ROOTNODE_ADDR);
        sendLocalCalnevanDownMessage(adapter, getPVersionMessage);
        CalnevanCommand stringGetMessage = netCalnevanRequestFactory.createStringGet(0, 0);
        stringGetMessage.setAddr(Node.ROOTNODE_ADDR);
        sendLocalCalnevanDownMessage(adapter, stringGetMessage);
        stringGetMessage = netCalnevanRequestFactory.createStringGet(0, 1);
        stringGetMessage.setAddr(Node.ROOTNODE_ADDR);
        sendLocalCalnevanDownMessage(adapter, stringGetMessage);
        CalnevanCommand uniqueIdMessage = netCalnevanRequestFactory.createSysGetUniqueId();
        uniqueIdMessage.setAddr(Node.ROOTNODE_ADDR);
        sendLocalCalnevanDownMessage(adapter, uniqueIdMessage);

        // close the port after some delay, unless it is closed earlier when the descriptor is complete
        closeInFuture(adapter, delayClosePortMs);
    }

    private void sendLocalCalnevanDownMessage(
        CalnevanSerialHostAdapter adapter,
        final CalnevanCommand calnevanCommand) {
        // Wraps the query so it travels to the root node as a local down message rather than as a
        // plain command.
        CalnevanCommand localCalnevanDownMessage = netCalnevanRequestFactory.createLocalCalnevanDown(calnevanCommand);
        localCalnevanDownMessage.setAddr(Node.ROOTNODE_ADDR);
        adapter.forwardMessageToBackend(localCalnevanDownMessage.getContent());
    }

    public void handleLocalHubMessage(Message<?> message) {
        // The header must hold the connection id as a String; a missing header ends in a
        // NullPointerException before any device lookup.
        var connectionHash = ((String) message.getHeaders().get("ip_connectionId")).hashCode();
        Optional<Entry<CalnevanDevice, CalnevanSerialHostAdapter>> deviceEntryOpt = computeDevice(message.getHeaders());
        deviceEntryOpt.ifPresentOrElse(deviceEntry -> {
            byte[] payload = ((CalnevanBag) message.getPayload()).message().input();
            String messageType = CalnevanRemoteContentUtils.messageType(payload);
            switch (CalnevanMessageUtils.type(payload)) {
            // Only a local up or down frame whose subtype is the unique id completes the
            // descriptor and returns early. Every other frame falls through both switches to the
            // debug log below.
            case (byte) CalnevanMessages.MSG_LOCAL_BIDIB_UP:
            case CalnevanMessages.MSG_LOCAL_BIDIB_DOWN:
                switch (CalnevanMessageUtils.subtype(payload)) {
                case (byte) CalnevanMessages.MSG_SYS_UNIQUE_ID:
                    handleCompletedDescriptor(deviceEntry, payload, messageType);
                    return;
                default:
                    // handle below
                    break;
                }
            default:
                // handle below
                break;
            }
            LOGGER.debug("received {} - we ignore it! - {}", messageType, connectionHash);
        }, () -> LOGGER.warn("got message with unregistered COM port - we ignore it! - {}", connectionHash));
    }

    public void handleLocalAvatarMessage(Message<?> message) {
        var connectionHash = ((String) message.getHeaders().get("ip_connectionId")).hashCode();
        Optional<Entry<CalnevanDevice, CalnevanSerialHostAdapter>> deviceEntryOpt = computeDevice(message.getHeaders());
        deviceEntryOpt.ifPresentOrElse(deviceEntry -> {
            byte[] payload = (byte[]) message.getPayload();
            // Since deviceEntry was found, the map is not empty and findFirst always yields a
            // device. Only the earliest registered device has its descriptor fields stored.
            CalnevanDevice deviceFirst =
                devices.entrySet().stream().map(entry -> entry.getKey()).findFirst().get();
            // Payloads of four bytes or fewer read their type at index 3, longer ones at index 4;
            // for example a 10-byte payload is switched on payload[4].
            var typeIdx = payload.length <= 4 ? 3 : 4;
            // A later device still gets its unique id reply processed, so it is registered and its
            // port closed early, but its version and strings never reach descriptorService.
            if (!deviceEntry.getKey().equals(deviceFirst)) {
                // we can register only one device
                String messageType = CalnevanRemoteContentUtils.messageType(payload);
                switch (CalnevanMessageUtils.subtype(payload)) {
                case (byte) CalnevanMessages.MSG_SYS_UNIQUE_ID:
                    Set<String> portsFirst = deviceFirst.comPorts();
                    Set<String> portsNew = deviceEntry.getKey().comPorts();
                    LOGGER
                        .debug("device already registered: {} - we skip descriptor of new {}! - {}",
                            portsFirst,
                            portsNew,
                            connectionHash);
                    handleCompletedDescriptor(deviceEntry, payload, messageType);
                    break;
                default:
                    LOGGER.debug("received {} - we ignore it. - {}", messageType, connectionHash);
                    break;
                }
                return;
            }
            switch (payload[typeIdx]) {
            case (byte) CalnevanMessages.MSG_SYS_P_VERSION:
                String pVersion =
                    CalnevanMessageUtils.pVersionFromLittleEndian(Arrays.copyOfRange(payload, typeIdx + 1, payload.length));
                descriptorService.updateCandidatePVersion(pVersion);
                break;
            case (byte) CalnevanMessages.MSG_SYS_UNIQUE_ID:
                String uid =
                    CalnevanMessageUtils.leftUidFormatHex(Arrays.copyOfRange(payload, typeIdx, payload.length));
                descriptorService.updateCandidateUid(uid);
                String messageType = CalnevanRemoteContentUtils.messageType(payload);
                handleCompletedDescriptor(deviceEntry, payload, messageType);
                break;
            case (byte) CalnevanMessages.MSG_STRING:
                // Bytes 5 and 6 select the string: 0/0 goes to the product string and 0/1 to the
                // user string, matching the two string requests in requestDescriptor. Any other
                // pair is decoded but dropped.
                String name = CalnevanMessageUtils.descriptor(Arrays.copyOfRange(payload, 6, payload.length));
                if (payload[5] == (byte) 0x00 && payload[6] == (byte) 0x00) {
                    descriptorService.updateCandidateProdString(name);
                } else if (payload[5] == (byte) 0x00 && payload[6] == (byte) 0x01) {
                    descriptorService.updateCandidateUserString(name);
                }
                break;
            case (byte) CalnevanMessages.MSG_LOCAL_LOGOFF:
                // we ignore it
                LOGGER.debug("BiDiBser logon rejected - we wait for closing! - {}", connectionHash);
                break;
            default:
                // Any type not handled above is logged as dashed hex and otherwise ignored.
                LOGGER.warn("we got unsopported local message {} - we ignore it! - {}",
                    CalnevanByteUtils.formatHexWithDash(payload),
                    connectionHash);
                break;
            }
        }, () -> LOGGER.warn("got message with unregistered COM port - we ignore it! - {}", connectionHash));
    }

    private Optional<Entry<CalnevanDevice, CalnevanSerialHostAdapter>> computeDevice(MessageHeaders headers) {
        // Matches the header value against each device key and returns the first hit in
        // registration order, or empty when no device has that key.
        return devices
            .entrySet()
            .stream()
            .filter(device -> device.getKey().asKey().equals(headers.get("ip_connectionId")))
            .findFirst();
    }

    private void handleCompletedDescriptor(
        Entry<CalnevanDevice, CalnevanSerialHostAdapter> deviceEntry,
        byte[] payload,
        String messageType) {
        var connectionHash = deviceEntry.getKey().asKey().hashCode();
        LOGGER.debug("received {} - we registered the device and close temporarily connection - {}",
            messageType,
            connectionHash);
        CalnevanSerialHostAdapter adapter = deviceEntry.getValue();
        // Without a surveillant the pending delayed close is cancelled and the port closes about 1
        // ms later. For example, with delayClosePortMs of 3000 and a reply after 200 ms, the port
        // closes near 201 ms instead of 3000 ms. With a surveillant present, the earlier scheduled
        // close is left as it was.
        if (surveillanceService.hasNoSurveillant()) {
            CompletableFuture<Void> closePortDelayFuture = closePortDelays.get(adapter);
            if (closePortDelayFuture != null && !closePortDelayFuture.isDone()) {
                // there is a delay on closing port - we make it now
                closePortDelayFuture.cancel(true);
            }
            closeInFuture(adapter, 1);
        }
        String uid =
            CalnevanMessageUtils
                .leftUidFormatHex(Arrays.copyOfRange(payload, CalnevanMessageUtils.typeIdx(payload) + 1, payload.length));
        // The adapter is passed twice, filling two roles in the context. Storing the context on
        // the adapter lets unregisterDevice announce the removal later.
        CalnevanDeviceContext deviceContext = new CalnevanDeviceContext(deviceEntry.getKey(), uid, adapter, adapter);
        adapter.deviceContextOpt(Optional.of(deviceContext));

        // we have to wait until connection is closed reliably
        var delaySend = 500;
        LOGGER
            .debug("we have to wait {} millis until connection is closed reliably - {}",
                delaySend,
                connectionHash);
        CompletableFuture.runAsync(() -> {
            sendLocalSimpleMessage(
                LOGGER,
                localSimpleChannel,
                new CalnevanLocalDeviceRegisteredMessage(deviceContext));
        }, CompletableFuture.delayedExecutor(delaySend, TimeUnit.MILLISECONDS));
    }

    private void closeInFuture(CalnevanSerialHostAdapter adapter, int delayCloseMs) {
        LOGGER.debug("wait maximum {} millis to close port {}", delayCloseMs, adapter.port());
        // The close runs on a delayed executor thread; cancelling the returned future before the
        // delay ends stops the close from running.
        CompletableFuture<Void> closePortDelay = CompletableFuture.runAsync(
            () -> adapter.signalConnectionClosed(),
            CompletableFuture.delayedExecutor(delayCloseMs, TimeUnit.MILLISECONDS));
        closePortDelays.put(adapter, closePortDelay);
    }
}
