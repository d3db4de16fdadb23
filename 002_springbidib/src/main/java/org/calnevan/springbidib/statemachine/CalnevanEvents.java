package org.calnevan.springbidib.statemachine;

import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanRemoteContentUtils;

/**
 * The event names of the state machines: message types by type, link messages by subtype. Slots without a message
 * start with "not defined".
 */
public final class CalnevanEvents {

    /**
     * Both tables are indexed by the unsigned byte 0..255 and every slot is filled.
     */
    public static final String[] globalMsgNames = new String[256];
    public static final String[] localMsgNames = new String[256];

    private static final String UNKNOWN = "UNKNOWN";
    private static final String LINK_PREFIX = "CALNEVAN_LINK_";

    static {
        for (int idx = 0; idx < 256; idx++) {
            String msgName = CalnevanRemoteContentUtils.messageType(idx);
            globalMsgNames[idx] = UNKNOWN.equals(msgName) ? "not defined " + idx : msgName;

            // the link type is appended to the name of a MSG_LOCAL_LINK
            String linkName = CalnevanRemoteContentUtils.messageType(new byte[] { 4, 0, 0, (byte) CalnevanMessages.MSG_LOCAL_LINK, (byte) idx });
            // Keeps only the part after " + ", which is the name of the link type.
            linkName = linkName.substring(linkName.indexOf(" + ") + 3);
            if (UNKNOWN.equals(linkName)) {
                localMsgNames[idx] = "not defined " + idx;
            } else {
                // the descriptor events go without prefix
                localMsgNames[idx] = linkName.startsWith(LINK_PREFIX + "DESCRIPTOR_") ? linkName.substring(LINK_PREFIX.length()) : linkName;
            }
        }
    }

    private CalnevanEvents() {
    }
}
