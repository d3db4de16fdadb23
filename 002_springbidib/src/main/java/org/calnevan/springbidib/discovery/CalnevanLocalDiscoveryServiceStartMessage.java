/*
 * Empty local message whose arrival starts the discovery service.
 */
package org.calnevan.springbidib.discovery;

import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

public record CalnevanLocalDiscoveryServiceStartMessage() implements CalnevanLocalSimpleMessage {

}
