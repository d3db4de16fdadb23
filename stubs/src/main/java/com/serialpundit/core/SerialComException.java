/*
 * Stand-in for the outside library SerialPundit (com.serialpundit, no registry serves it): the members this project
 * calls.
 */
package com.serialpundit.core;

import java.io.IOException;

public class SerialComException extends IOException {

    private static final long serialVersionUID = 1L;

    public SerialComException(String message) {
        super(message);
    }
}
