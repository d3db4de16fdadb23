/*
 * Bundles a device with its UID string and the two adapters that serve it. The raw message handler
 * compares serialHostAdapter by identity to tell whether this context is the active one.
 */
package org.calnevan.broker.bidibser;

import org.calnevan.springbidib.services.CalnevanConnectionAdapter;

public record CalnevanDeviceContext(
        CalnevanDevice device,
        String uid,
        CalnevanConnectionAdapter connectionAdapter,
        CalnevanSerialHostAdapter serialHostAdapter) {

    @Override
    public String toString() {
        return "CalnevanDeviceContext:" + "\n" + device + "\n" + "UID: " + uid + "\n" + "ConnectionAdapter: "
                + connectionAdapter + "\n" + "SerialHostAdapter: " + serialHostAdapter;
    }
}
