/*
 * Tracks the host connection, the application version and a per-node flag that enables spontaneous
 * messages, all updated from local simple messages passed to handleLocalSimpleMessage. Node
 * registrations and losses adjust the flag map and, while a host connection is known, are handed
 * to a CalnevanNodeChangedService that reports them upstream and waits for acknowledgement. System
 * requests from the host (enable, disable, get magic, identify) and sub-node changes are turned
 * back into local simple messages on localSimpleChannel. Every upstream send goes through
 * sendUpstream, which drops the message when no host connection is set.
 */
package org.calnevan.springbidib.services;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanSysErrorMessage;
import org.calnevan.springbidib.entities.CalnevanNodeTabEntry;
import org.calnevan.springbidib.local.CalnevanLocalApplicationVersionMessage;
import org.calnevan.springbidib.local.CalnevanLocalDoubleUidMessage;
import org.calnevan.springbidib.local.CalnevanLocalHandleSignallerMessage;
import org.calnevan.springbidib.local.CalnevanLocalHostConnectionMessage;
import org.calnevan.springbidib.local.CalnevanLocalNodeLostUnregisteredMessage;
import org.calnevan.springbidib.local.CalnevanLocalNodeNewRegisteredMessage;
import org.calnevan.springbidib.local.CalnevanLocalResetAddressesMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageHandler;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.calnevan.springbidib.local.CalnevanLocalSubNodeConnectedMessage;
import org.calnevan.springbidib.local.CalnevanLocalSubNodeUnconnectedMessage;
import org.calnevan.springbidib.local.CalnevanLocalSysDisabledMessage;
import org.calnevan.springbidib.local.CalnevanLocalSysEnabledMessage;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageChannel;

public class CalnevanHubService implements CalnevanLocalSimpleMessageSender, CalnevanLocalSimpleMessageHandler, CalnevanSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanHubService.class);

    private final CalnevanOutChannelAdapter upstreamConnectionAdapter;

    private final MessageChannel localSimpleChannel;

    private final CalnevanNodeChangedService nodeChangedService;

    /**
     * Empty until a host connection message arrives; while empty, upstream sends are dropped and
     * node changes are not reported.
     */
    private Optional<String> hostConnectionOpt = Optional.empty();

    /**
     * Stays null until an application version message has been handled.
     */
    private byte[] applicationVersion;

    /**
     * Maps a node's local address to whether spontaneous messages are enabled for it; entries
     * start as FALSE on registration and are removed when the node is lost.
     */
    private Map<Integer, Boolean> releases = new HashMap<>();

    public CalnevanHubService(CalnevanOutChannelAdapter upstreamConnectionAdapter, MessageChannel localSimpleChannel) {
        this.upstreamConnectionAdapter = upstreamConnectionAdapter;
        this.localSimpleChannel = localSimpleChannel;
        // The node-changed service gets this hub so it can send its messages through sendUpstream.
        this.nodeChangedService = new CalnevanNodeChangedService(this);
    }

    // -----------------------------------------
    // handle local simple messages:
    // -----------------------------------------

    @Override
    public void handleLocalSimpleMessage(CalnevanLocalSimpleMessage localMessage) {
        // Only these message types are handled; any other local message is ignored.
        if (localMessage instanceof CalnevanLocalNodeLostUnregisteredMessage lostMessage) {
            handleNodeLost(lostMessage.node());
        }

        else if (localMessage instanceof CalnevanLocalNodeNewRegisteredMessage newMessage) {
            handleNodeNew(newMessage.node());
        }

        else if (localMessage instanceof CalnevanLocalDoubleUidMessage doubleUidMessage) {
            // report the double uid as system error to the host
            sendUpstream(new CalnevanSysErrorMessage(CalnevanMessageUtils.HOST_MSG_ADDR, (byte) 18, Optional.empty()));
        }

        else if (localMessage instanceof CalnevanLocalHostConnectionMessage hostConnectionMessage) {
            // The connection is replaced as a whole, so an empty Optional here stops later
            // upstream sends.
            this.hostConnectionOpt = hostConnectionMessage.connection();
        }

        else if (localMessage instanceof CalnevanLocalApplicationVersionMessage applicationVersionMessage) {
            applicationVersion(applicationVersionMessage.version());
        }
    }

    /**
     * Sends a LOST NODE message to the host.
     * 
     * @param node
     *            the lost node
     */
    private void handleNodeLost(CalnevanNodeTabEntry node) {
        // The host is told about the loss only when connected, but the release flag below is
        // removed either way.
        hostConnectionOpt.ifPresent(hostConnection -> nodeChangedService.handleNodeLost(node));

        releases.remove(Integer.valueOf(CalnevanMessageUtils.local(node.msgAddr())));
    }

    /**
     * Sends a NEW NODE message to the host.
     * 
     * @param node
     *            the new node.
     */
    private void handleNodeNew(CalnevanNodeTabEntry node) {
        hostConnectionOpt.ifPresent(hostConnection -> nodeChangedService.handleNodeNew(node));

        // A newly registered node starts disabled until a SysEnable request covers its address.
        releases.put((int) CalnevanMessageUtils.local(node.msgAddr()), Boolean.FALSE);
    }

    /**
     * Forwards the host's acknowledgement so the pending notification for that table version stops
     * retrying.
     */
    public void manageNodeChangedAckMessage(int version) {
        nodeChangedService.manageNodeChangedAckMessage(version);
    }

    private void applicationVersion(String version) {
        // Converted once on receipt and kept in its byte form for later reads.
        this.applicationVersion = CalnevanMessageUtils.appVersionAsLittleEndian(version);
    }

    public byte[] applicationVersion() {
        return applicationVersion;
    }

    public Optional<String> hostConnection() {
        return hostConnectionOpt;
    }

    /**
     * Addresses never registered count as disabled.
     */
    public boolean enabled(int localAddress) {
        return releases.getOrDefault(localAddress, Boolean.FALSE);
    }

    public void sendUpstream(CalnevanMessageOut calnevanMessage) {
        // Messages are not queued; without a host connection they are lost after the warning.
        if (hostConnectionOpt.isEmpty()) {
            LOGGER.warn("no connection to host - we can not send message!");
            return;
        }
        var outConnection = hostConnectionOpt.get();

        // Sends over the upstream adapter to the current host connection.
        sendAndLog(upstreamConnectionAdapter, outConnection, calnevanMessage, LOGGER);
    }

    public void sendOutChannel(
        CalnevanConnectionAdapter nodeAdapter, String outConnection, CalnevanMessageOut messageOut) {
        // Same send path as sendUpstream, but the caller chooses the adapter and connection, and
        // no host check is made.
        sendAndLog(nodeAdapter, outConnection, messageOut, LOGGER);
    }

    public void manageSysDisableMessage(byte[] msgAddr) {
        int localAddress = CalnevanMessageUtils.local(msgAddr);

        Predicate<Integer> numAddr =
            locAddr -> {
                // A local address of 0 in the request matches every key; otherwise only the equal
                // key matches, so a request for 3 changes only entry 3, and nothing if 3 is
                // unknown.
                return localAddress == 0 ? true : localAddress == locAddr;
            };

        // The keys are copied into a list first, so the loop walks a fixed snapshot while it
        // writes to releases.
        releases.entrySet().stream()
            .map(entry -> entry.getKey())
            .toList()
            .stream()
            .filter(numAddr)
            .forEach(
                locAddr -> {
                    LOGGER.debug("now we disable spontaneous messages for local address {}", locAddr);

                    releases.put(locAddr, Boolean.FALSE);
                    // Each changed address is announced locally so other handlers can react to the
                    // new state.
                    sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalSysDisabledMessage(locAddr));
                });
    }

    public void manageSysEnableMessage(byte[] msgAddr) {
        int localAddress = CalnevanMessageUtils.local(msgAddr);

        Predicate<Integer> numAddr =
            locAddr -> {
                return localAddress == 0 ? true : localAddress == locAddr;
            };

        releases.entrySet().stream()
            .map(entry -> entry.getKey())
            .toList()
            .stream()
            .filter(numAddr)
            .forEach(
                locAddr -> {
                    LOGGER.debug("now we enable spontaneous messages for local address {}", locAddr);

                    // Same selection rule as for disabling: 0 enables every registered address.
                    releases.put(locAddr, Boolean.TRUE);
                    sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalSysEnabledMessage(locAddr));
                });
    }

    public void manageSysGetMagicMessage(byte[] msgAddr) {
        LOGGER.debug("now we reset msgNum");

        // The raw msgAddr is passed on as a one-element list for the handlers that reset their
        // addresses.
        sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalResetAddressesMessage(List.of(msgAddr)));
    }

    public void manageSysIdentifyMessage(int state) {
        // we evaluate the state from the received message
        var soundState = state == 0x00 ? CalnevanMediaService.Sequence.Stop : CalnevanMediaService.Sequence.Loop;

        // State 0 maps to Stop and any other value to Loop, so 1 or 0xFF both start the looping
        // signal.
        sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalHandleSignallerMessage(soundState));
    }

    public void manageNodeNewMessage(String connection, String uid) {
        // Reports a sub-node connected on the given connection to local handlers.
        sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalSubNodeConnectedMessage(connection, uid));
    }

    public void manageNodeLostMessage(String connection, String uid) {
        // Reports a sub-node gone from the given connection to local handlers.
        sendLocalSimpleMessage(
            LOGGER, localSimpleChannel, new CalnevanLocalSubNodeUnconnectedMessage(connection, uid));
    }
}
