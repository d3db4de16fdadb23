/*
 * Stand-in for the outside library org.calnevan.jbidibc (no registry serves it): the members this project calls.
 */
package org.calnevan.jbidibc.core.message;

import java.io.ByteArrayOutputStream;

import org.calnevan.jbidibc.messages.exception.ProtocolException;
import org.calnevan.jbidibc.messages.message.CalnevanCommand;

/**
 * Builds the BiDiB requests the broker sends to a serial interface.
 */
public class CalnevanRequestFactory {

    private static final int MSG_SYS_GET_P_VERSION = 0x02;
    private static final int MSG_SYS_DISABLE = 0x04;
    private static final int MSG_SYS_GET_UNIQUE_ID = 0x05;
    private static final int MSG_SYS_RESET = 0x09;
    private static final int MSG_STRING_GET = 0x19;
    private static final int MSG_LOCAL_BIDIB_DOWN = 0x7C;

    public void initialize() {
        // nothing to prepare
    }

    public CalnevanCommand createSysResetMessage() throws ProtocolException {
        return new CalnevanCommand(MSG_SYS_RESET);
    }

    public CalnevanCommand createSysDisable() {
        return new CalnevanCommand(MSG_SYS_DISABLE);
    }

    public CalnevanCommand createSysGetPVersion() {
        return new CalnevanCommand(MSG_SYS_GET_P_VERSION);
    }

    public CalnevanCommand createStringGet(int namespace, int stringId) {
        return new CalnevanCommand(MSG_STRING_GET, (byte) namespace, (byte) stringId);
    }

    public CalnevanCommand createSysGetUniqueId() {
        return new CalnevanCommand(MSG_SYS_GET_UNIQUE_ID);
    }

    /**
     * @return the request wrapped for the interface itself: [..., 0x7C, inner type, inner data...]
     */
    public CalnevanCommand createLocalCalnevanDown(CalnevanCommand inner) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(inner.getType());
        data.writeBytes(inner.getData());
        return new CalnevanCommand(MSG_LOCAL_BIDIB_DOWN, data.toByteArray());
    }
}
