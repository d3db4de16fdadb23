package org.calnevan.springbidib.calnevan;

/**
 * The way a bag takes through the integration flows.
 */
public enum OutgoingRoute {
    Pairing,
    UpstreamMessage,
    DownstreamMessage,
    IgnoreMessage,
    UnknownMessage,
    RawMessage
}
