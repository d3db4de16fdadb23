/*
 * Stand-in for the outside library org.calnevan.jbidibc (no registry serves it): the members this project calls.
 */
package org.calnevan.jbidibc.messages.helpers;

/**
 * Named settings handed to a host adapter.
 */
public interface Context {

    Object register(String key, Object value);

    <T> T get(String key, Class<T> type);
}
