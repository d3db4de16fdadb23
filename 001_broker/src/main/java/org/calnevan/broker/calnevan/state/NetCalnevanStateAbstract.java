/*
 * Supplies the shared behaviour of the connection states. A bag that is invalid in the current
 * state is only logged, with its type, the state's class name and the connection's hash code.
 * Every readiness query answers false, so a concrete state overrides only the queries that hold
 * for it.
 */
package org.calnevan.broker.calnevan.state;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The defaults of the connection states: an invalid message is logged and ignored, and no state is paired or
 * surveillant unless it says so.
 */
public abstract class NetCalnevanStateAbstract implements NetCalnevanState {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanStateAbstract.class);

    @Override
    public void handleInvalidBag(final CalnevanBag bag, final String connection,
        final NetCalnevanConnectionHandler connectionHandler) {
        // The bag gets no answer and no state change happens here. The connection's hash code is
        // logged in place of the connection string.
        LOGGER.warn("received invalid message [{}] in state {} - we ignore it! - {}", bag.messageType(), this,
            connection.hashCode());
    }

    @Override
    public boolean isReadyForPairing() {
        return false;
    }

    @Override
    public boolean isPairingPending() {
        return false;
    }

    @Override
    public boolean isAtLeastPaired() {
        return false;
    }

    @Override
    public boolean isSurveillant() {
        return false;
    }

    @Override
    public boolean isEqualState(final NetCalnevanState other) {
        // Compares classes, not instances, so any two objects of one state class count as equal.
        // Null is never equal.
        return other != null && getClass() == other.getClass();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
