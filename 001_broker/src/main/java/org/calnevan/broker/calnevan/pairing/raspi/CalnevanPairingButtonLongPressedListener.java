/*
 * Callback run when the pairing button is held past the long-press time.
 */
package org.calnevan.broker.calnevan.pairing.raspi;

@FunctionalInterface
public interface CalnevanPairingButtonLongPressedListener {

    public void pairingButtonLongPressed();
}
