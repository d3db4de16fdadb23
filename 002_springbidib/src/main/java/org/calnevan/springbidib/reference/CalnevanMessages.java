/*
 * Constant table of wire codes, grouped into downstream and upstream system and local message
 * types, MSG_LOCAL_LINK subtypes and feature numbers. In this table downstream types stay below
 * 0x80 and upstream types start at 0x81. The local types lie in 0x70 to 0x7F and from 0xF0 up, the
 * ranges that CalnevanMessageUtils.isLocalMessage tests.
 */
package org.calnevan.springbidib.reference;

/**
 * The BiDiB message types, netBiDiB link subtypes and feature numbers this project handles or sends. Read by
 * reflection (prefixes MSG_, CALNEVAN_LINK_, FEATURE_): the values of one prefix are unique.
 */
public final class CalnevanMessages {

    // downstream: system
    public static final int MSG_SYS_GET_MAGIC = 0x01;
    public static final int MSG_SYS_GET_P_VERSION = 0x02;
    public static final int MSG_SYS_ENABLE = 0x03;
    public static final int MSG_SYS_DISABLE = 0x04;
    public static final int MSG_SYS_GET_UNIQUE_ID = 0x05;
    public static final int MSG_SYS_GET_SW_VERSION = 0x06;
    public static final int MSG_SYS_PING = 0x07;
    public static final int MSG_SYS_IDENTIFY = 0x08;
    public static final int MSG_SYS_RESET = 0x09;
    public static final int MSG_NODETAB_GETALL = 0x0B;
    public static final int MSG_NODETAB_GETNEXT = 0x0C;
    public static final int MSG_NODE_CHANGED_ACK = 0x0D;
    public static final int MSG_FEATURE_GETALL = 0x10;
    public static final int MSG_FEATURE_GETNEXT = 0x11;
    public static final int MSG_FEATURE_GET = 0x12;
    public static final int MSG_FEATURE_SET = 0x13;
    public static final int MSG_SYS_CLOCK = 0x18;
    public static final int MSG_STRING_GET = 0x19;
    public static final int MSG_STRING_SET = 0x1A;
    /**
     * Its data embeds a target and a further message; CalnevanMessageUtils.subtypeGuestNotify
     * reads the embedded type after the target and one number byte.
     */
    public static final int MSG_GUEST_RESP_NOTIFY = 0x53;

    // downstream: local
    public static final int MSG_LOCAL_LOGON_ACK = 0x70;
    public static final int MSG_LOCAL_PING = 0x71;
    public static final int MSG_LOCAL_LOGON_REJECTED = 0x72;
    /**
     * Downstream local type in the 0x70 to 0x7F range that isLocalMessage treats as local.
     */
    public static final int MSG_LOCAL_BIDIB_DOWN = 0x7C;

    // upstream: system
    public static final int MSG_SYS_MAGIC = 0x81;
    public static final int MSG_SYS_PONG = 0x82;
    public static final int MSG_SYS_P_VERSION = 0x83;
    public static final int MSG_SYS_UNIQUE_ID = 0x84;
    public static final int MSG_SYS_SW_VERSION = 0x85;
    public static final int MSG_SYS_ERROR = 0x86;
    public static final int MSG_SYS_IDENTIFY_STATE = 0x87;
    public static final int MSG_NODETAB_COUNT = 0x88;
    public static final int MSG_NODETAB = 0x89;
    public static final int MSG_NODE_NA = 0x8B;
    public static final int MSG_NODE_LOST = 0x8C;
    /**
     * CalnevanMessageUtils.nodeUidFromPayload reads the node UID from data laid out as [version,
     * local address, uid]; the same layout holds for MSG_NODE_LOST.
     */
    public static final int MSG_NODE_NEW = 0x8D;
    public static final int MSG_FEATURE = 0x90;
    public static final int MSG_FEATURE_NA = 0x91;
    public static final int MSG_FEATURE_COUNT = 0x92;
    public static final int MSG_STRING = 0x95;
    /**
     * subtypeGuestSend reads the embedded type directly after the target, without a number byte in
     * between.
     */
    public static final int MSG_GUEST_REQ_SEND = 0xD2;

    // upstream: local
    public static final int MSG_LOCAL_LOGON = 0xF0;
    public static final int MSG_LOCAL_PONG = 0xF1;
    public static final int MSG_LOCAL_LOGOFF = 0xF2;
    public static final int MSG_LOCAL_BIDIB_UP = 0xFC;
    public static final int MSG_LOCAL_PROTOCOL_SIGNATURE = 0xFE;
    /**
     * The first data byte is one of the CALNEVAN_LINK_ subtypes below.
     * CALNEVAN_LINK_DESCRIPTOR_UID has the same value 0xFF, which is allowed because values only
     * need to be unique within one prefix.
     */
    public static final int MSG_LOCAL_LINK = 0xFF;

    // subtypes of MSG_LOCAL_LINK
    public static final int CALNEVAN_LINK_DESCRIPTOR_PROD_STRING = 0x00;
    public static final int CALNEVAN_LINK_DESCRIPTOR_USER_STRING = 0x01;
    /**
     * The data after this subtype holds the version as {minor, major}, e.g. bytes 08 00 read as
     * "0.8" through pVersionFromLittleEndian.
     */
    public static final int CALNEVAN_LINK_DESCRIPTOR_P_VERSION = 0x80;
    public static final int CALNEVAN_LINK_NODE_UNAVAILABLE = 0x81;
    public static final int CALNEVAN_LINK_NODE_AVAILABLE = 0x82;
    /**
     * Shares 0xFC with FEATURE_STRING_SIZE; the two prefixes are looked up separately, so they do
     * not clash.
     */
    public static final int CALNEVAN_LINK_PAIRING_REQUEST = 0xFC;
    public static final int CALNEVAN_LINK_STATUS_UNPAIRED = 0xFD;
    public static final int CALNEVAN_LINK_STATUS_PAIRED = 0xFE;
    /**
     * The data after this subtype holds a UID of CalnevanDescriptorUtils.UID_LENGTH bytes, read by
     * leftUid.
     */
    public static final int CALNEVAN_LINK_DESCRIPTOR_UID = 0xFF;

    // feature numbers
    public static final int FEATURE_STRING_SIZE = 0xFC;

    /**
     * Private constructor, since the class only holds constants.
     */
    private CalnevanMessages() {
    }
}
