/*
 * Decides which bag represents a received message on a connection.
 */
package org.calnevan.springbidib.calnevan.in.bag;

import org.calnevan.springbidib.calnevan.CalnevanMessage;

public interface CalnevanBagFactory {

    CalnevanBag createCalnevanBag(String connection, CalnevanMessage message);
}
