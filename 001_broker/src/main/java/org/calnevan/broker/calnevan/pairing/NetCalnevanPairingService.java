/*
 * Marker type for pairing services, which handle local simple messages.
 */
package org.calnevan.broker.calnevan.pairing;

import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageHandler;

public interface NetCalnevanPairingService extends CalnevanLocalSimpleMessageHandler {

}
