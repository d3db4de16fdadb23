/*
 * Stand-in for the outside library org.calnevan.jbidibc (no registry serves it): the members this project calls.
 */
package org.calnevan.jbidibc.messages.helpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultContext implements Context {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public Object register(String key, Object value) {
        return values.put(key, value);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }
}
