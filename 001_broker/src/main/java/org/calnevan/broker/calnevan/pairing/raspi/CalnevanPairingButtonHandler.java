/*
 * Turns pairing button press and release events into three outcomes: accept or reject a waiting
 * client, a short press, or a long press. All timing lives in one volatile optional future. A
 * pending accept check completes with false when its timeout runs out, unless a press completes it
 * with true first. A press with no pending check starts a future that turns true after the
 * long-press time, and the release completes it with false if it is still pending. Results go to
 * the registered listeners, and exclaim messages on the local channel report each phase.
 */
package org.calnevan.broker.calnevan.pairing.raspi;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.calnevan.broker.local.CalnevanLocalPairingExclaimMessage;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.jbidibc.pi.PairingButtonStateListener;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageChannel;

public class CalnevanPairingButtonHandler
    implements PairingButtonStateListener, CalnevanLocalSimpleMessageSender {

    final static Logger LOGGER = LoggerFactory.getLogger(CalnevanPairingButtonHandler.class);

    private Set<CalnevanPairingButtonShortPressedListener> shortPressedListeners = Collections
        .synchronizedSet(new HashSet<CalnevanPairingButtonShortPressedListener>());

    private Set<CalnevanPairingButtonLongPressedListener> longPressedListeners = Collections
        .synchronizedSet(new HashSet<CalnevanPairingButtonLongPressedListener>());

    private Set<NetCalnevanAcceptClientListener> netCalnevanAcceptClientListeners = Collections
        .synchronizedSet(new HashSet<NetCalnevanAcceptClientListener>());

    /**
     * Shared by the accept check and by press and release handling; empty means no timer is
     * tracked. It is volatile so a button event on one thread sees a future set on another.
     */
    private volatile Optional<CompletableFuture<Boolean>> eventHandlerAsyncOptional = Optional.empty();

    private final int pairingButtonLongPressedTimeSec;

    private final int pairingWaitTimeoutSec;

    private final MessageChannel localSimpleChannel;

    /**
     * Create the {@code CalnevanPairingButtonHandler} instance.
     * 
     * @param calnevanMasterDataService
     *            the {@code CalnevanMasterDataService} instance
     * @param localSimpleChannel
     *            the messageing channel from the raspi to the general handler
     */
    public CalnevanPairingButtonHandler(CalnevanMasterDataService calnevanMasterDataService, MessageChannel localSimpleChannel) {
        // Both settings are read once here; the handler does not consult master data again.
        this.pairingButtonLongPressedTimeSec = calnevanMasterDataService.getPairingButtonLongPressedTimeSec();
        this.pairingWaitTimeoutSec = calnevanMasterDataService.getPairingWaitTimeoutSec();
        this.localSimpleChannel = localSimpleChannel;
    }

    /**
     * Trigger a check which waits for the pairing button to accept a client
     * asynchronously. If the pairing button is not pressed before the timer
     * along {@code pairingWaitTimeoutSec} elapses the client is rejected. Otherwise, the
     * client is accepted.
     *
     * @param connection
     *            requested connection
     * @param pairingWaitTimeoutSec
     *            pairing wait timeout sec
     */
    public void checkButtonPressedWithTimeoutAsync(String connection, int pairingWaitTimeoutSec) {
        LOGGER.info("check pairing (max. {} seconds) to accept the client from remote host: {}", pairingWaitTimeoutSec,
            connection);
        sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalPairingExclaimMessage(
            CalnevanLocalPairingExclaimMessage.Topic.ATTENTION, pairingWaitTimeoutSec));
        // The supplier runs only after the delay; if the future is completed earlier, its later
        // false value is ignored, which is how a press within the window wins.
        Executor delayedExecutor = CompletableFuture.delayedExecutor(pairingWaitTimeoutSec, TimeUnit.SECONDS);
        CompletableFuture<Boolean> eventHandlerAsync = CompletableFuture.supplyAsync(() -> false, delayedExecutor);
        // Replaces any tracked future; an earlier check's future is no longer reachable from the
        // field, but its own callback still fires for its own connection when its timer ends.
        this.eventHandlerAsyncOptional = Optional.of(eventHandlerAsync);
        // Example with 30 s: a press after 10 s completes with true and listeners get (connection,
        // true); with no press, at 30 s they get (connection, false).
        eventHandlerAsync.thenAccept(accept -> notifyAcceptClientListeners(connection, accept));
    }

    private void notifyAcceptClientListeners(String connection, final Boolean message) {
        LOGGER.info("run tasks which handle accept ({}) ID-hash ({})", message, connection.hashCode());
        // parallelStream gives no order among listeners and may call them at the same time.
        netCalnevanAcceptClientListeners.parallelStream().forEach(e -> e.acceptClient(connection, message));
    }

    @Override
    public void pairingButtonStateChanged(boolean pressed) {
        if (pressed) {
            // an accept timer that has run out unpressed waits no more
            if (eventHandlerAsyncOptional.filter(eventHandlerAsync -> !eventHandlerAsync.isDone()).isPresent()) {
                LOGGER.debug("button pressed, and timer is running - we stop timer.");
                // Completing with true fires the accept callback attached in
                // checkButtonPressedWithTimeoutAsync; clearing the field makes the matching
                // release take the ignore branch.
                eventHandlerAsyncOptional.get().complete(true);
                eventHandlerAsyncOptional = Optional.empty();
            } else {
                // button pressed without asynchronous timer
                LOGGER.debug("button pressed - continue {} seconds to remove trusted partners",
                    pairingButtonLongPressedTimeSec);
                // This ALERT message carries pairingWaitTimeoutSec, but the pairing service takes
                // the ALERT blink length from the long-press setting instead.
                sendLocalSimpleMessage(
                    LOGGER,
                    localSimpleChannel,
                    new CalnevanLocalPairingExclaimMessage(CalnevanLocalPairingExclaimMessage.Topic.ALERT,
                        pairingWaitTimeoutSec));
                Executor delayedExecutor =
                    CompletableFuture.delayedExecutor(pairingButtonLongPressedTimeSec, TimeUnit.SECONDS);
                // Turns true on its own once the long-press time passes while the button is still
                // held; no callback is attached until release.
                CompletableFuture<Boolean> eventHandlerAsync = CompletableFuture.supplyAsync(() -> true, delayedExecutor);
                eventHandlerAsyncOptional = Optional.of(eventHandlerAsync);
            }
        } else {
            // button released in valid or timing-wise invalid state
            if (eventHandlerAsyncOptional.isEmpty()) {
                // timer has not been started or has been stopped before
                LOGGER.debug("button released and timer had been stopped before - we ignore event.");
            } else {
                // timer started on press - its result tells short or long press
                LOGGER.debug("button released and timer is still running, means \"short pressed\"");
                sendLocalSimpleMessage(LOGGER, localSimpleChannel,
                    new CalnevanLocalPairingExclaimMessage(CalnevanLocalPairingExclaimMessage.Topic.SMOOTH,
                        pairingWaitTimeoutSec));
                CompletableFuture<Boolean> eventHandlerAsync = eventHandlerAsyncOptional.get();
                // complete(false) has effect only while the timer is pending. With a 5 s
                // long-press time, a release at 2 s yields false and short-press listeners run; a
                // release at 6 s finds the future already true, so long-press listeners run
                // despite the log text.
                eventHandlerAsync.complete(false); // button pressed short.
                // The future is already complete here, so the callback runs at once on the calling
                // thread.
                eventHandlerAsync.thenAccept(this::notifySubscribers);
                eventHandlerAsyncOptional = Optional.empty();
            }
        }
    }

    private void notifySubscribers(final Boolean message) {
        if (message) {
            LOGGER.debug("run tasks which handle long pressed pairing button");
            longPressedListeners.parallelStream().forEach(e -> e.pairingButtonLongPressed());
        } else {
            LOGGER.debug("run tasks which handle short pressed pairing button");
            shortPressedListeners.parallelStream().forEach(e -> e.pairingButtonShortPressed());
        }
    }

    /**
     * Set semantics: adding a listener that is already present returns false and it is still
     * called only once.
     */
    public boolean addShortPressedListener(CalnevanPairingButtonShortPressedListener listener) {
        LOGGER.debug("add 'Short Pressed Listener' {}", listener.getClass().getSimpleName());
        return shortPressedListeners.add(listener);
    }

    public boolean addLongPressedListener(CalnevanPairingButtonLongPressedListener listener) {
        LOGGER.debug("add 'Long Pressed Listener' {}", listener.getClass().getSimpleName());
        return longPressedListeners.add(listener);
    }

    /**
     * 
     * @param listener
     *            new listener
     * @return result of add
     */
    public boolean addAcceptClientListener(NetCalnevanAcceptClientListener listener) {
        LOGGER.debug("add 'Accept Client Listener' {}", listener.getClass().getSimpleName());
        return netCalnevanAcceptClientListeners.add(listener);
    }
}
