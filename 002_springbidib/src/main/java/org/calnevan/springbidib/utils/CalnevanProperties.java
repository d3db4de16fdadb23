/*
 * Holds message-format settings read from calnevan.* keys, plus one deactivate time under
 * master-data, each with a built-in default and validation constraints. Most numeric settings have
 * equal min and max, so validation accepts only their default value. The magic values are kept as
 * hex text and turned into byte arrays on each read by a private helper, which parses the hex and
 * swaps the first two bytes. All accessors are package-private.
 */
package org.calnevan.springbidib.utils;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.lang.Nullable;
import org.springframework.validation.annotation.Validated;

@ConfigurationProperties
@Validated
public class CalnevanProperties {
    // calnevan

    @Min(3)
    @Max(3)
    @Value("${calnevan.msg-min-len:3}")
    private int msgMinLen;

    @Min(5)
    @Max(5)
    @Value("${calnevan.msg-addr-max-len:5}")
    private int msgAddrMaxLen;

    @Min(0)
    @Max(0)
    @Value("${calnevan.msg-addr-delimiter:0}")
    private int msgAddrDelimiter;

    @Min(1)
    @Max(1)
    @Value("${calnevan.msg-addr-delimiter-size:1}")
    private int msgAddrDelimiterSize;

    @Min(0)
    @Max(0)
    @Value("${calnevan.root-addr:0}")
    private int rootAddr;

    @NotNull
    @Value("${calnevan.supported-p-version:0.8}")
    private String supportedPVersion;

    /**
     * Unlike the fixed values above, this accepts any value in 1..8, default 4.
     */
    @Min(1)
    @Max(8)
    @Value("${calnevan.msg-max-multi:4}")
    private int msgMaxMulti;

    /**
     * Must be four characters when set, which is two bytes of hex.
     */
    @Nullable
    @Size(min = 4, max = 4)
    @Value("${calnevan.magic:AFFE}")
    private String magic;

    @Value("${calnevan.supported-magics: AFFE,B00D,FACE,C0DE}")
    private List<String> supportedMagics;

    /**
     * Allowed range is 100..10000 ms, default 3000, and the key sits under master-data rather than
     * calnevan.
     */
    @Min(100)
    @Max(10000)
    @Value("${master-data.calnevan-ser-deactivate-time-ms:3000}")
    private int calnevanSerDeactivateTimeMs;

    int msgMinLen() {
        return msgMinLen;
    }

    void msgMinLen(int msgMinLen) {
        this.msgMinLen = msgMinLen;
    }

    int msgAddrMaxLen() {
        return msgAddrMaxLen;
    }

    void msgAddrMaxLen(int msgAddrMaxLen) {
        this.msgAddrMaxLen = msgAddrMaxLen;
    }

    int msgAddrDelimiter() {
        return msgAddrDelimiter;
    }

    void msgAddrDelimiter(int msgAddrDelimiter) {
        this.msgAddrDelimiter = msgAddrDelimiter;
    }

    int msgAddrDelimiterSize() {
        return msgAddrDelimiterSize;
    }

    void msgAddrDelimiterSize(int msgAddrDelimiterSize) {
        this.msgAddrDelimiterSize = msgAddrDelimiterSize;
    }

    int rootAddr() {
        return rootAddr;
    }

    void rootAddr(int rootAddr) {
        this.rootAddr = rootAddr;
    }

    String supportedPVersion() {
        return supportedPVersion;
    }

    void supportedPVersion(String supportedPVersion) {
        this.supportedPVersion = supportedPVersion;
    }

    int msgMaxMulti() {
        return msgMaxMulti;
    }

    void msgMaxMulti(int msgMaxMulti) {
        this.msgMaxMulti = msgMaxMulti;
    }

    /**
     * Parses on every call and returns a new array, so changing the returned array does not change
     * later results.
     */
    byte[] magic() {
        return toHexAndSwapped(magic);
    }

    /**
     * Builds a fresh list on each call, one swapped byte array per entry, in the configured order;
     * Stream.toList gives a list that cannot be modified.
     */
    List<byte[]> supportedMagics() {
        return supportedMagics
            .stream()
            //
            .map(magic -> toHexAndSwapped(magic))
            //
            .toList();
    }

    // parses the hex string and swaps the first two bytes
    private byte[] toHexAndSwapped(String magic) {
        // Example: AFFE parses to AF FE, and the swap yields FE AF. An odd-length or non-hex
        // string makes parseHex throw IllegalArgumentException. Only bytes 0 and 1 are exchanged,
        // so longer input keeps its remaining bytes in place.
        byte[] magicBytes = CalnevanByteUtils.parseHex(magic);
        ArrayUtils.swap(magicBytes, 0, 1);

        return magicBytes;
    }

    void supportedMagics(List<String> supportedMagics) {
        this.supportedMagics = supportedMagics;
    }

    void magic(String magic) {
        this.magic = magic;
    }

    int calnevanSerDeactivateTimeMs() {
        return calnevanSerDeactivateTimeMs;
    }

    void calnevanSerDeactivateTimeMs(int calnevanSerDeactivateTimeMs) {
        this.calnevanSerDeactivateTimeMs = calnevanSerDeactivateTimeMs;
    }
}
