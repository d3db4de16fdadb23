/*
 * Callback run when the pairing button is released before the long-press time.
 */
package org.calnevan.broker.calnevan.pairing.raspi;

@FunctionalInterface
public interface CalnevanPairingButtonShortPressedListener  {

    public void pairingButtonShortPressed();
}
