package org.calnevan.springbidib.calnevan.in.bag;

/**
 * Marker for everything a bag answers with: an outbound message, a collection of them or a state resolver.
 */
public interface CalnevanMessageResponse {
}
