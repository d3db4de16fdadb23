/*
 * Contract for per-connection states. Each state routes incoming messages to its own step of a
 * CalnevanStateResolver and decides how invalid bags are treated. It also hooks into sending and
 * answers flag queries about pairing progress.
 */
package org.calnevan.broker.calnevan.state;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.calnevan.broker.local.CalnevanLocalRawMessageSetForbiddenMessage;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.slf4j.Logger;

public interface NetCalnevanState {
    void handleMessage(final CalnevanStateResolver stateResolver, final NetCalnevanConnectionHandler connectionHandler);

    void handleInvalidBag(final CalnevanBag bag, final String connection,
        final NetCalnevanConnectionHandler connectionHandler);

    /**
     * By default, before a send, a raw-message-set-forbidden message for the connection is passed
     * to the handler. States override this to add to that step or to skip it.
     */
    default void preSend(final Logger logger, final String connection,
        final NetCalnevanConnectionHandler connectionHandler) {
        connectionHandler.sendLocalSimpleMessage(logger, new CalnevanLocalRawMessageSetForbiddenMessage(connection));
    }

    /**
     * postSend does nothing unless a state overrides it.
     */
    default void postSend(final Logger logger, final String connection,
        final NetCalnevanConnectionHandler connectionHandler) {
        // do nothing as default
    }

    boolean isReadyForPairing();

    boolean isPairingPending();

    boolean isAtLeastPaired();

    boolean isSurveillant();

    boolean isEqualState(NetCalnevanState other);
}
