/*
 * Stand-in for the Raspberry-Pi connector of org.calnevan.jbidibc (no registry serves it, and there is no Pi here).
 */
package org.calnevan.jbidibc.pi;

public enum LedState {
    on, off
}
