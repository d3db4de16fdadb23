/*
 * Immutable pair of a port number and its list of parameter bytes. Equality and hash code use only
 * the port. Two instances with the same port but different bytes are therefore equal, and a hash
 * set keeps just one of them.
 */
package org.calnevan.springbidib.entities;

import java.util.List;
import java.util.Objects;

public class CalnevanConfigX {

    private final int port;
    /**
     * Stored and returned as passed in, without a copy, so the caller's later changes to the list
     * show through.
     */
    private final List<Byte> parameter;

    public CalnevanConfigX(int port, List<Byte> parameter) {
        super();
        this.port = port;
        this.parameter = parameter;
    }

    /**
     * @return the port
     */
    public int port() {
        return this.port;
    }

    /**
     * @return the parameter
     */
    public List<Byte> parameter() {
        return this.parameter;
    }

    @Override
    public int hashCode() {
        return Objects.hash(port());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CalnevanConfigX other = (CalnevanConfigX) obj;
        return port() == other.port();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("port=").append(port());
        builder.append(", parameter=").append(parameter());
        return builder.toString();
    }
}
