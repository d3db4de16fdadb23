/*
 * Stand-in for the outside library org.calnevan.jbidibc (no registry serves it): the members this project calls.
 */
package org.calnevan.jbidibc.messages;

import org.calnevan.jbidibc.messages.helpers.Context;

/**
 * Message I/O towards a BiDiB back-end.
 */
public interface HostAdapter<T> {

    void initialize(Context context);

    void setToGuestPublisher(CalnevanMessagePublisher<T> publisher);

    void forwardMessageToBackend(T message);

    void signalConnectionOpened(Context context) throws Exception;

    void signalConnectionClosed(Context context) throws Exception;
}
