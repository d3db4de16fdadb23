/*
 * Stand-in for the outside library org.calnevan.jbidibc (no registry serves it): the members this project calls.
 */
package org.calnevan.jbidibc.messages;

/**
 * Receives the messages a host adapter reads from its back-end, one message at a time.
 */
public interface CalnevanMessagePublisher<T> {

    void publishCalnevanMessage(String contextKey, SequenceNumberProvider sequenceNumberProvider, T message);
}
