/*
 * Reports node table changes (new or lost node) to the host and retries until the host
 * acknowledges that table version. Each version gets a CompletableFuture in a shared map;
 * futureNodeChanged creates it and starts a task that sends the message repeatedly through the
 * hub. manageNodeChangedAckMessage completes the future when the acknowledgement arrives, which
 * ends the retries, and the task then removes the entry. A version whose future is still pending
 * is not sent again.
 */
package org.calnevan.springbidib.services;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanNodeLostMessage;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanNodeNewMessage;
import org.calnevan.springbidib.entities.CalnevanNodeTabEntry;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalnevanNodeChangedService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanNodeChangedService.class);

    /**
     * Used only to send messages upstream.
     */
    private final CalnevanHubService hubService;

    /**
     * Collect all node changed futures for acknowledge.
     */
    private Map<Integer, CompletableFuture<Boolean>> nodeChangedFutures =
        Collections.synchronizedMap(new HashMap<>());

    CalnevanNodeChangedService(CalnevanHubService hubService) {
        this.hubService = hubService;
    }

    /**
     * Sends a LOST NODE message to the host.
     * 
     * @param node
     *            the lost node
     */
    void handleNodeLost(CalnevanNodeTabEntry node) {
        LOGGER.debug("handle node lost {}", node);

        // The map key keeps the full int, while the message carries it narrowed to a byte, so 257
        // is sent as 1.
        int newVersion = node.version();

        CalnevanMessageOut message =
            new CalnevanNodeLostMessage(
                CalnevanMessageUtils.reduceMsgAddr(node.msgAddr()), (byte) node.version(),
                CalnevanMessageUtils.local(node.msgAddr()), CalnevanByteUtils.parseHex(node.uid()));

        // The label only appears in the retry log lines.
        futureNodeChanged("NODE LOST", newVersion, message);
    }

    /**
     * Sends a NEW NODE message to the host.
     * 
     * @param node
     *            the new node.
     */
    void handleNodeNew(CalnevanNodeTabEntry node) {
        LOGGER.debug("handle node new {}", node);

        int newVersion = node.version();

        CalnevanMessageOut message =
            new CalnevanNodeNewMessage(
                CalnevanMessageUtils.reduceMsgAddr(node.msgAddr()), (byte) newVersion,
                CalnevanMessageUtils.local(node.msgAddr()), CalnevanByteUtils.parseHex(node.uid()));

        futureNodeChanged("NODE NEW", newVersion, message);
    }

    void manageNodeChangedAckMessage(int version) {
        // Looks up the future that futureNodeChanged registered for this version.
        var future = nodeChangedFutures.get(Integer.valueOf(version));
        if (future != null && !future.isDone()) {
            // Completing it makes the isDone check in executeNodeChanged true, ending the retry
            // loop early.
            future.complete(Boolean.TRUE);

            LOGGER.debug("we acknowledged tabVersion {} and completed with true future: {}", version, future);
        } else {
            // Also logged when no future exists for the version, for example after its entry was
            // removed.
            LOGGER.warn("tabVersion {} already completed!", version);
        }
    }

    /**
     * Synchronized so the pending check and the put act as one step for concurrent node changes.
     */
    private synchronized void futureNodeChanged(String msgType, int newVersion, CalnevanMessageOut message) {
        var futureActual = nodeChangedFutures.get(Integer.valueOf(newVersion));
        if (futureActual != null && !futureActual.isDone()) {
            LOGGER.debug("we already wait for acknowledge of tabVersion {}", newVersion);
        } else {
            // the future is there before any task looks for it
            nodeChangedFutures.put(newVersion, new CompletableFuture<>());
            // Sending and waiting run off the caller's thread.
            CompletableFuture.runAsync(() -> handleNodeChanged(msgType, newVersion, message));
        }
    }

    /**
     * handles a node changed message
     * 
     * @param msgType
     * @param version
     * @param message
     */
    private void handleNodeChanged(String msgType, int version, CalnevanMessageOut message) {
        try {
            var future = nodeChangedFutures.get(version);
            // After a 3 ms delay, executeNodeChanged runs and its TRUE or FALSE completes the
            // future unless the acknowledgement already did.
            future.completeAsync(
                () -> executeNodeChanged(msgType, version, message),
                CompletableFuture.delayedExecutor(3, TimeUnit.MILLISECONDS));

            LOGGER.debug("executed future {} and wait for finish of tabVersion {}", future, version);

            // Waits until either the acknowledgement or the retry loop has completed the future.
            @SuppressWarnings("unused")
            var successful = future.get();

            // once the future has successfully completed we remove it
            nodeChangedFutures.remove(Integer.valueOf(version), future);
        } catch (InterruptedException | ExecutionException e) {
            // Failures are only logged; the entry then stays in the map, already completed, so a
            // new change for this version will be sent again.
            LOGGER.error("future caused exception {} - {}", e.getLocalizedMessage(), e);
        }
    }

    private Boolean executeNodeChanged(String msgType, Integer version, CalnevanMessageOut message) {
        LOGGER.debug("execute message {}", message.getClass().getSimpleName());

        // first we remember the future
        var future = nodeChangedFutures.get(version);

        // Sends the message up to NODE_CHANGE_ACK_TRIES times, pausing
        // NODE_CHANGE_ACK_DELAY_MILLIS after each send.
        for (int i = 0; i < CalnevanMessageUtils.NODE_CHANGE_ACK_TRIES; i++) {
            LOGGER.debug(
                "try {}: {}/{}", msgType, i + 1, CalnevanMessageUtils.NODE_CHANGE_ACK_TRIES);

            // Without a host connection the send is dropped, but the loop still waits and retries.
            hubService.sendUpstream(message);

            try {
                TimeUnit.MILLISECONDS.sleep(CalnevanMessageUtils.NODE_CHANGE_ACK_DELAY_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt only ends the current pause; the loop continues with the next
                // check.
                e.printStackTrace();
            }

            // Done here means the acknowledgement has arrived in the meantime.
            if (future.isDone()) {
                return Boolean.TRUE;
            }
        }

        LOGGER
            .warn(
                "got no NODE_CHANGED_ACK for message [{}] {}", message.messageType(),
                message.calnevanMessage());

        // FALSE completes the future after all tries without acknowledgement, so the waiting task
        // still removes the entry.
        return Boolean.FALSE;
    }
}
