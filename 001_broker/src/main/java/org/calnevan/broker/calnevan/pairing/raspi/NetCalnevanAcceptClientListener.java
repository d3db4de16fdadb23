/*
 * Receives a connection id and whether the pairing button accepted it in time.
 */
package org.calnevan.broker.calnevan.pairing.raspi;

@FunctionalInterface
public interface NetCalnevanAcceptClientListener {

    public void acceptClient(String connection, Boolean accept);
}
