package org.calnevan.springbidib.utils;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

public class CalnevanByteUtils {

    /**
     * HexFormat instances are immutable, so one shared upper-case instance serves every call.
     */
    private static HexFormat hexFormat = HexFormat.of().withUpperCase();

    /**
     * Same upper-case format with "-" between bytes, e.g. {0x0A, 0xFF} gives "0A-FF".
     */
    private static HexFormat hexFormatWithDash = HexFormat.of().withDelimiter("-").withUpperCase();

    /**
     * Hides the implicit class constructor
     */
    private CalnevanByteUtils() {
    }

    /**
     * Converts a byte into the corresponding pair of hex digits. The characters 0-9 and letters A-F are used as hex
     * digits.
     *
     * @param data the byte to be converted.
     * @return The hex digits representing the byte.
     */
    public static String toHexDigits(byte data) {
        return hexFormat.toHexDigits(data);
    }

    /**
     * Converts a byte array into the corresponding sequence of hex-char pairs delimited by a dash. The characters 0-9
     * and letters A-F are used as hex digits.
     *
     * @param data the byte array to be converted.
     * @return The sequence of hex-char pairs delimited by a dash, representing the byte-array.
     */
    public static String formatHexWithDash(byte[] data) {
        return hexFormatWithDash.formatHex(data);
    }

    /**
     * Converts a byte array into the corresponding sequence of hex-char pairs, without any delimiter. The characters
     * 0-9 and letters A-F are used as hex digits.
     *
     * @param data the byte array to be converted.
     * @return The sequence of hex-char pairs representing the byte-array.
     */
    public static String formatHex(byte[] data) {
        return hexFormat.formatHex(data);
    }

    /**
     * Converts a byte array into the corresponding sequence of hex-char pairs delimited by a dash if some non-printable
     * chars occur or returns the content as text if no non-printable char inside. The characters 0-9 and letters A-F
     * are used as hex digits.
     *
     * @param data the byte array to be converted.
     * @return The sequence of hex-char pairs delimited by a dash if some non-printable chars occur. The text content
     *         representing the byte-array, otherwise.
     */
    public static String formatHexWithDashOrText(byte[] data) {

        String retval = "";

        // Empty input returns before data[0] is read; null input throws NullPointerException here.
        if (data.length == 0) {
            return "";
        } else {
            byte[] content;

            // if message might contain length byte at start (obviously)
            if (data[0] == data.length - 1) {
                // then take it to link-length but print as hex
                retval = String.format("l=%x: ", data[0]);
                // A first byte equal to the count of the remaining bytes is taken as a length
                // prefix, e.g. {3,'a','b','c'} gives "l=3: abc"; only the bytes after it are
                // checked and printed.
                content = Arrays.copyOfRange(data, 1, data.length);
            } else {
                // else print content as is
                content = data;
            }

            for (byte c : content) {
                // Bytes are signed, so values 128..255 arrive negative and are caught by c <= 31;
                // c >= 127 matches only 127.
                if (c <= 31 || c >= 127) {
                    // Hex output covers the whole input, so a detected length byte shows as the
                    // first hex pair and the "l=" text is dropped.
                    return formatHexWithDash(data);
                }
            }

            // Only bytes 32..126 reach here; new String uses the platform default charset.
            return retval + new String(content);
        }
    }

    /**
     * Converts the specified sequence of hex-char pairs in hexString to a new byte array. Each hex-char pair maps to one
     * resulting byte, in the same sequential order. If the length of hexString is zero, returns a zero-length byte
     * array. The characters 0-9, A-F and a-f are used as hex digits.
     *
     * @param hexString the sequence of hex-char pairs to map to bytes.
     * @return the byte array corresponding to the hex-char pairs.
     * @throws IllegalArgumentException if hexString is of odd length or holds a character that is no hex digit.
     */
    public static byte[] parseHex(String hexString) {
        return hexFormat.parseHex(hexString);
    }

    /**
     * convert the byte array to a string using Arrays.toString (e.g. "[0, 1, 2, 3]").
     *
     * @param data the byte array to convert.
     * @return the string representation of the array.
     */
    public static String asString(byte[] data) {
        return Arrays.toString(data);
    }

    /**
     * creates a readable string representation from a list of byte arrays
     * 
     * @param dataList the list containing all items to print
     * @return A string representation of all items in the list
     */
    public static String asPrintableString(List<byte[]> dataList) {
        return dataList.stream()
                //
                .map(msgAddr -> asString(msgAddr))
                //
                .collect(Collectors.joining(","));
    }

    public static byte[] asByteArray(String name) {
        // Uses the platform default charset, so a non-ASCII character may become several bytes.
        return name.getBytes();
    }

    public static byte[] asByteArrayWithLength(String value) {
        byte[] bytes = value.getBytes();
        // Prepends the byte count, e.g. "abc" gives {3,'a','b','c'}; the cast keeps only the low 8
        // bits of the count, so counts above 127 come out negative.
        return ArrayUtils.addFirst(bytes, (byte) bytes.length);
    }

    /**
     * convert a list of int into a byte array stripping the 24 MSB bits.
     *
     * @param intList a list containing int items
     * @return a new byte array, containing same length as intList
     */
    public static byte[] asByteArray(List<Integer> intList) {
        byte[] retval = new byte[intList.size()];

        for (int idx = 0; idx < intList.size(); idx++) {
            // Masking keeps the low 8 bits, e.g. 300 (0x12C) becomes 0x2C; a null element throws
            // on unboxing.
            retval[idx] = (byte) (intList.get(idx) & 0xFF);
        }
        return retval;
    }

    public static int[] asIntArray(byte[] msgAddr) {
        // Null input yields an empty array instead of an exception.
        if (msgAddr == null) {
            return new int[0];
        }

        int[] msgAddrAsInt = new int[msgAddr.length];

        for (int i = 0; i < msgAddr.length; i++) {
            // Sign-extended: byte 0xFF becomes -1, not 255.
            msgAddrAsInt[i] = msgAddr[i];
        }

        return msgAddrAsInt;
    }

    @Deprecated
    public static int toIntKey(byte fAddrMsb, byte fAddrLsb, byte fAsp) {
        // MSB is not masked and is sign-extended, LSB is masked to 0..255, e.g. MSB 0x01 and LSB
        // 0x80 give 0x180 = 384.
        int dccAddr = (fAddrMsb << 8) + (fAddrLsb & 0xFF);

        return toIntKey(dccAddr, fAsp);
    }

    @Deprecated
    public static int toIntKey(int dccAddr, byte dccAsp) {
        // Keeps the low 10 bits of the address; the result is laid out as [addr:10][asp:8][0:8],
        // e.g. addr 5, asp 2 give 0x050200. dccAsp is added signed.
        int key = dccAddr & 0x3FF;
        key <<= 8;
        key += dccAsp;
        key <<= 8;

        return key;
    }

    @Deprecated
    public static int toIntKey(String vidPid, byte accNo, byte aspNo) {
        byte[] vidPidArray = vidPid.getBytes();

        int key = 0;
        // Each byte shifts the key left by 8, so earlier bytes leave the int; only the last byte
        // of vidPid stays, in bits 24..31, above accNo and aspNo.
        for (int idx = 0; idx < vidPidArray.length; idx++) {
            key += vidPidArray[idx];
            key <<= 8;
        }

        key += accNo;
        key <<= 8;

        key += aspNo;
        key <<= 8;

        return key;
    }

    public static byte lowByte(int value) {
        return (byte) (value & 0xFF);
    }

    public static byte highByte(int value) {
        // The mask removes sign bits from the arithmetic shift, e.g. 0x1234 gives 0x12 here and
        // 0x34 from lowByte.
        return (byte) ((value >> 8) & 0xFF);
    }
}
