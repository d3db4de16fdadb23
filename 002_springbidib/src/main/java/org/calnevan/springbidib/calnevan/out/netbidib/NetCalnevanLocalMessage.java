package org.calnevan.springbidib.calnevan.out.netbidib;

/**
 * This is a marker interface to indicate the local messages
 */
public interface NetCalnevanLocalMessage {
}
