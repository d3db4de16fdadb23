package org.calnevan.springbidib.utils;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.calnevan.springbidib.calnevan.CalnevanMessage;

/**
 * Static holder for the message settings and the helpers that parse and build BiDiB messages
 * {@code [LEN][ADDR..., 0][NUM][TYPE][DATA...]}.
 */
public final class CalnevanMessageUtils {

    public static String EMITTER;
    public static String SIGNATURE_DEFAULT;
    public static String MATCH_UID;
    public static String MATCH_TIMEOUT;
    public static int TIMEOUT_DEFAULT_SEC;

    /** bounds of the length byte of a MSG_LOCAL_PROTOCOL_SIGNATURE: address, number and type plus the text */
    public static int MSG_EMITTER_MIN_LEN;
    public static final int MSG_EMITTER_MAX_LEN = 127;

    public static byte[] MAGIC;
    public static byte[] HOST_MSG_ADDR;
    public static byte[] INTERFACE_MSG_ADDR;

    public static final int NODE_CHANGE_ACK_TRIES = 3;
    public static final long NODE_CHANGE_ACK_DELAY_MILLIS = 1000;

    public static int MSG_MIN_LEN;
    public static int MSG_ADDR_MAX_LEN;
    public static byte MSG_ADDR_DELIMITER;
    public static int MSG_ADDR_DELIMITER_SIZE;

    private static final byte LOCAL_LINK = (byte) 0xFF;

    /**
     * Hides the implicit class constructor
     */
    private CalnevanMessageUtils() {
    }

    public static void setProperties(CalnevanProperties calnevanProperties, NetCalnevanProperties netCalnevanProperties,
        CalnevanDescriptorProperties descriptorProperties) {
        MSG_MIN_LEN = calnevanProperties.msgMinLen();
        MSG_ADDR_MAX_LEN = calnevanProperties.msgAddrMaxLen();
        MSG_ADDR_DELIMITER = (byte) calnevanProperties.msgAddrDelimiter();
        MSG_ADDR_DELIMITER_SIZE = calnevanProperties.msgAddrDelimiterSize();
        HOST_MSG_ADDR = new byte[] { (byte) calnevanProperties.rootAddr() };
        INTERFACE_MSG_ADDR = new byte[] { (byte) calnevanProperties.rootAddr() };
        MAGIC = calnevanProperties.magic();

        EMITTER = netCalnevanProperties.emitter();
        SIGNATURE_DEFAULT = netCalnevanProperties.signature();
        TIMEOUT_DEFAULT_SEC = netCalnevanProperties.timeoutSec();
        MATCH_TIMEOUT = netCalnevanProperties.matchTimeout();
        MATCH_UID = netCalnevanProperties.matchUid();
        MSG_EMITTER_MIN_LEN = MSG_MIN_LEN + EMITTER.length();
    }

    // -----------------------------------------
    // parse and build
    // -----------------------------------------

    /**
     * @param payload a whole message, starting with its length byte
     * @return the parsed message
     */
    public static CalnevanMessage createCalnevanMessage(byte[] payload) {
        int typeIdx = typeIdx(payload);
        int end = Math.min(payload.length, (payload[0] & 0xFF) + 1);
        byte[] input = Arrays.copyOf(payload, end);
        byte[] msgAddr = Arrays.copyOfRange(payload, 1, typeIdx - 1);
        byte[] data = Arrays.copyOfRange(payload, Math.min(typeIdx + 1, end), end);
        return new CalnevanMessage(input, payload[0] & 0xFF, msgAddr, payload[typeIdx - 1] & 0xFF, payload[typeIdx], data);
    }

    /**
     * @return a new message with message number 0
     */
    public static CalnevanMessage createCalnevanMessage(byte[] msgAddr, byte msgType, byte[] data) {
        byte[] body = ArrayUtils.addAll(ArrayUtils.addAll(msgAddr, (byte) 0, msgType), data);
        return createCalnevanMessage(ArrayUtils.addFirst(body, (byte) body.length));
    }

    /**
     * @param data the type followed by its data
     * @return a local message to the interface address
     */
    public static CalnevanMessage createCalnevanLocalMessage(byte[] data) {
        return createCalnevanMessage(INTERFACE_MSG_ADDR, data[0], Arrays.copyOfRange(data, 1, data.length));
    }

    /**
     * @param data the link subtype followed by its data
     * @return a MSG_LOCAL_LINK message
     */
    public static CalnevanMessage createCalnevanLocalLinkMessage(byte[] data) {
        return createCalnevanMessage(INTERFACE_MSG_ADDR, LOCAL_LINK, data);
    }

    // -----------------------------------------
    // positions in a payload
    // -----------------------------------------

    /**
     * @return the index of MSG_NUM: the byte after the address delimiter
     */
    public static int numIdx(byte[] payload) {
        int idx = 1;
        while (idx < payload.length - 1 && idx < MSG_ADDR_MAX_LEN && payload[idx] != MSG_ADDR_DELIMITER) {
            idx++;
        }
        return idx + MSG_ADDR_DELIMITER_SIZE;
    }

    public static int typeIdx(byte[] payload) {
        return numIdx(payload) + 1;
    }

    public static byte type(byte[] payload) {
        return payload[typeIdx(payload)];
    }

    public static byte subtype(byte[] payload) {
        return payload[typeIdx(payload) + 1];
    }

    /**
     * @return the embedded type of a MSG_GUEST_REQ_SEND: [TARGET_MODE, TARGET..., TYPE, ...]
     */
    public static byte subtypeGuestSend(byte[] payload) {
        byte[] data = dataFromPayload(payload);
        return data[guestTargetSize(data)];
    }

    /**
     * @return the embedded type of a MSG_GUEST_RESP_NOTIFY: [TARGET_MODE, TARGET..., NUM, TYPE, ...]
     */
    public static byte subtypeGuestNotify(byte[] payload) {
        byte[] data = dataFromPayload(payload);
        return data[guestTargetSize(data) + 1];
    }

    private static int guestTargetSize(byte[] data) {
        // target mode 0 addresses by UID, the others carry no target bytes
        return data[0] == 0 ? 1 + CalnevanDescriptorUtils.UID_LENGTH : 1;
    }

    public static byte[] dataFromPayload(byte[] payload) {
        return Arrays.copyOfRange(payload, typeIdx(payload) + 1, payload.length);
    }

    private static byte[] addressFromPayload(byte[] payload) {
        return Arrays.copyOfRange(payload, 1, numIdx(payload));
    }

    public static boolean isLocalMessage(byte[] payload) {
        int type = type(payload) & 0xFF;
        return (type >= 0x70 && type <= 0x7F) || type >= 0xF0;
    }

    public static boolean isInterfaceAddress(byte[] payload) {
        return Arrays.equals(addressFromPayload(payload), INTERFACE_MSG_ADDR);
    }

    public static String addressFormatHexFromPayload(byte[] payload) {
        return CalnevanByteUtils.formatHexWithDash(addressFromPayload(payload));
    }

    public static int addressHashCodeFromPayload(byte[] payload) {
        return Arrays.hashCode(addressFromPayload(payload));
    }

    // -----------------------------------------
    // addresses
    // -----------------------------------------

    public static byte local(byte[] msgAddr) {
        return msgAddr[0];
    }

    /**
     * @return the address without its first level: {n,0} becomes {0}
     */
    public static byte[] reduceMsgAddr(byte[] msgAddr) {
        return msgAddr.length > 1 ? Arrays.copyOfRange(msgAddr, 1, msgAddr.length) : msgAddr;
    }

    /**
     * @param nodeAddr an address like "1,0"
     * @return its bytes, the interface address if none is given
     */
    public static byte[] commaSeparatedAddress(String nodeAddr) {
        if (StringUtils.isBlank(nodeAddr)) {
            return INTERFACE_MSG_ADDR;
        }
        String[] parts = nodeAddr.split(",");
        byte[] msgAddr = new byte[parts.length];
        for (int idx = 0; idx < parts.length; idx++) {
            msgAddr[idx] = (byte) Integer.parseInt(parts[idx].trim());
        }
        return msgAddr;
    }

    // -----------------------------------------
    // UIDs and descriptors
    // -----------------------------------------

    /**
     * @return the UID without its class bytes: vendor and product
     */
    public static String vidPidFromUid(String uid) {
        return StringUtils.substring(uid, 4);
    }

    /**
     * @param x [subtype or id, size, chars...]
     * @return the chars as string
     */
    public static String descriptor(byte[] x) {
        return new String(x, 2, x[1] & 0xFF);
    }

    /**
     * @param x [subtype, uid..., ...]
     * @return the uid after the first byte
     */
    public static byte[] leftUid(byte[] x) {
        return Arrays.copyOfRange(x, 1, 1 + CalnevanDescriptorUtils.UID_LENGTH);
    }

    public static String leftUidFormatHex(byte[] x) {
        return CalnevanByteUtils.formatHex(leftUid(x));
    }

    public static boolean isUidLeftOf(String uid, byte[] data) {
        return leftUidFormatHex(data).equalsIgnoreCase(uid);
    }

    /**
     * @param data [subtype, uid1, uid2]
     */
    public static boolean isUidOnOneSideOf(String uid, byte[] data) {
        byte[] rightUid = Arrays.copyOfRange(data, 1 + CalnevanDescriptorUtils.UID_LENGTH, 1 + 2 * CalnevanDescriptorUtils.UID_LENGTH);
        return isUidLeftOf(uid, data) || CalnevanByteUtils.formatHex(rightUid).equalsIgnoreCase(uid);
    }

    /**
     * @param payload a NODE_NEW or NODE_LOST with data [version, local address, uid]
     */
    public static byte[] nodeUidFromPayload(byte[] payload) {
        byte[] data = dataFromPayload(payload);
        return Arrays.copyOfRange(data, 2, 2 + CalnevanDescriptorUtils.UID_LENGTH);
    }

    /**
     * @param pVersion like "0.8"
     * @return {minor, major}
     */
    public static byte[] pVersionAsLittleEndian(String pVersion) {
        String[] parts = pVersion.split("\\.");
        byte major = (byte) Integer.parseInt(parts[0].trim());
        byte minor = parts.length > 1 ? (byte) Integer.parseInt(parts[1].trim()) : 0;
        return new byte[] { minor, major };
    }

    /**
     * @param value {minor, major}
     * @return like "0.8"
     */
    public static String pVersionFromLittleEndian(byte[] value) {
        return (value[1] & 0xFF) + "." + (value[0] & 0xFF);
    }

    /**
     * @param version like "1.2.3" or "1.2.3-SNAPSHOT"
     * @return {patch, minor, major}
     */
    public static byte[] appVersionAsLittleEndian(String version) {
        String[] parts = StringUtils.defaultString(version).split("[^0-9]+");
        byte[] result = new byte[3];
        for (int idx = 0; idx < 3 && idx < parts.length; idx++) {
            result[2 - idx] = parts[idx].isEmpty() ? 0 : (byte) Integer.parseInt(parts[idx]);
        }
        return result;
    }
}
