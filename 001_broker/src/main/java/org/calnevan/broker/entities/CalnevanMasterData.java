/*
 * Carries the broker's settings as an immutable record. Each with method builds a new record that
 * differs from this one in exactly one field and copies all the others.
 */
package org.calnevan.broker.entities;

/**
 * The master data of the broker, kept in the file MasterData&lt;suffix&gt;.yml.
 */
public record CalnevanMasterData(String signature, int netCalnevanTcpPortNumber, int pairingWaitTimeoutSec,
        int pairingButtonLongPressedTimeSec, boolean pairingWaitTimeoutWithRequest) {

    /**
     * The record it is called on stays unchanged, so the returned copy has to be stored to take
     * effect.
     */
    public CalnevanMasterData withSignature(String signature) {
        return new CalnevanMasterData(signature, netCalnevanTcpPortNumber, pairingWaitTimeoutSec,
            pairingButtonLongPressedTimeSec, pairingWaitTimeoutWithRequest);
    }

    public CalnevanMasterData withNetCalnevanTcpPortNumber(int netCalnevanTcpPortNumber) {
        return new CalnevanMasterData(signature, netCalnevanTcpPortNumber, pairingWaitTimeoutSec,
            pairingButtonLongPressedTimeSec, pairingWaitTimeoutWithRequest);
    }

    public CalnevanMasterData withPairingWaitTimeoutSec(int pairingWaitTimeoutSec) {
        return new CalnevanMasterData(signature, netCalnevanTcpPortNumber, pairingWaitTimeoutSec,
            pairingButtonLongPressedTimeSec, pairingWaitTimeoutWithRequest);
    }

    /**
     * Like the other with methods, it copies pairingWaitTimeoutWithRequest unchanged.
     */
    public CalnevanMasterData withPairingButtonLongPressedTimeSec(int pairingButtonLongPressedTimeSec) {
        return new CalnevanMasterData(signature, netCalnevanTcpPortNumber, pairingWaitTimeoutSec,
            pairingButtonLongPressedTimeSec, pairingWaitTimeoutWithRequest);
    }
}
