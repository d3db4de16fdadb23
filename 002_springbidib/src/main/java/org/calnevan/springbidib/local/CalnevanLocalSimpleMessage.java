package org.calnevan.springbidib.local;

/** any message to communicate locally (within the binary) */
public interface CalnevanLocalSimpleMessage {
}
