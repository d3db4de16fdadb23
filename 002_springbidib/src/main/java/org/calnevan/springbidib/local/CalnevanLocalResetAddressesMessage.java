/*
 * Local message record holding a list of byte-array addresses, with a readable text form built by
 * a byte utility.
 */
package org.calnevan.springbidib.local;

import java.util.List;

import org.calnevan.springbidib.utils.CalnevanByteUtils;

public record CalnevanLocalResetAddressesMessage(List<byte[]> msgAddresses)
    implements CalnevanLocalSimpleMessage {

    @Override
    public String toString() {
        // The default record text would print each array as a type and identity hash, so the list
        // is rendered through CalnevanByteUtils.
        StringBuilder builder = new StringBuilder(this.getClass().getSimpleName()).append("[addresses=")
            .append(CalnevanByteUtils
                .asPrintableString(msgAddresses)).append("]");
        return builder.toString();
    }
}
