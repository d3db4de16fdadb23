/*
 * Stand-in for the outside library org.calnevan.jbidibc (no registry serves it): the members this project calls.
 */
package org.calnevan.jbidibc.messages.message;

/**
 * A BiDiB message to send.
 */
public interface CalnevanMessageInterface {

    void setAddr(byte[] addr);

    /**
     * @return the whole message [LEN, ADDR..., 0, NUM, TYPE, DATA...] without serial framing
     */
    byte[] getContent();
}
