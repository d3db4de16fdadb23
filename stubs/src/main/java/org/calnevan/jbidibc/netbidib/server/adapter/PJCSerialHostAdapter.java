/*
 * Stand-in for the outside library org.calnevan.jbidibc (no registry serves it): the members this project calls.
 */
package org.calnevan.jbidibc.netbidib.server.adapter;

import java.util.function.Function;

import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;

/**
 * The serial host adapter chosen by serial-device.host-adapter; all of them do the same serial I/O here.
 */
public class PJCSerialHostAdapter extends CalnevanSerialHostAdapterSupport {

    public PJCSerialHostAdapter(Function<CalnevanMessageInterface, byte[]> messageConverter) {
        super(messageConverter);
    }
}
