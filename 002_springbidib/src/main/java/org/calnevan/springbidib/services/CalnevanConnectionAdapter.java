package org.calnevan.springbidib.services;

import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;

/**
 * Sends an outbound message on one connection: a channel or the serial back-end.
 */
public interface CalnevanConnectionAdapter {

    void send(String connection, CalnevanMessageOut messageOut);
}
