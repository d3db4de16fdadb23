/*
 * Stand-in for the outside library org.calnevan.jbidibc (no registry serves it): the members this project calls.
 */
package org.calnevan.jbidibc.messages;

/**
 * A BiDiB node; only the address of the interface (root) node is used.
 */
public class Node {

    /** the address of the root node, with its 0 terminator */
    public static final byte[] ROOTNODE_ADDR = { 0 };

    private Node() {
    }
}
