/*
 * Holds descriptor settings read from descriptor.* keys: fixed field lengths, three UID base
 * strings, and defaults for the host name, MAC, version, product string and user string. Field
 * values come from @Value placeholders, while the two maximum string lengths come from the
 * constructor's stringSize argument (default 24). Package-private getters expose the length values
 * to CalnevanDescriptorUtils.setProperties, which copies them into static fields. The setters are
 * package-private too.
 */
package org.calnevan.springbidib.utils;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@ConfigurationProperties
@Validated
public class CalnevanDescriptorProperties {

    // calnevan
    @Min(7)
    @Max(7)
    @Value("${descriptor.uid-length:7}")
    private int uidLength;

    /**
     * Min and max are equal, so validation accepts only 2 here, just as it accepts only 7 for the
     * UID length above.
     */
    @Min(2)
    @Max(2)
    @Value("${descriptor.p-version-length:2}")
    private int pVersionLength;

    // both must be equal
    private int prodStringMaxLength;
    private int userStringMaxLength;

    /**
     * All three UID base keys share the same ten-character default.
     */
    @NotNull
    @Value("${descriptor.uid-host-base:00000D0000}")
    private String uidHostBase;

    @NotNull
    @Value("${descriptor.uid-hub-base:00000D0000}")
    private String uidHubBase;

    @NotNull
    @Value("${descriptor.uid-client-base:00000D0000}")
    private String uidClientBase;

    // System Defaults
    @NotNull
    @Value("${descriptor.hostname-default:CalneVan-Broker}")
    private String hostNameDefault;

    /**
     * Default is a list of six zeros.
     */
    @Value("${descriptor.mac-default:0,0,0,0,0,0}")
    private List<Integer> macDefault;

    @NotNull
    @Value("${descriptor.p-version-default:0.7}")
    private String pVersionDefault;

    @NotNull
    @Value("${descriptor.prod-string-default:netCalneVan-Participant}")
    private String prodStringDefault;

    @NotNull
    @Value("${descriptor.user-string-default:netCalneVan-User}")
    private String userStringDefault;

    @SuppressWarnings("SameParameterValue")
    public CalnevanDescriptorProperties(@Value("${stringSize:24}") int stringSize) {
        prodStringMaxLength = stringSize;
        userStringMaxLength = stringSize;
    }

    int uidLength() {
        return uidLength;
    }

    void uidLength(int uidLength) {
        this.uidLength = uidLength;
    }

    int pVersionLength() {
        return pVersionLength;
    }

    void pVersionLength(int pVersionLength) {
        this.pVersionLength = pVersionLength;
    }

    int prodStringMaxLength() {
        return prodStringMaxLength;
    }

    /**
     * Package-private setters like this one can make the product and user maximum lengths differ.
     */
    void prodStringMaxLength(int prodStringMaxLength) {
        this.prodStringMaxLength = prodStringMaxLength;
    }

    public int userStringMaxLength() {
        return userStringMaxLength;
    }

    void userStringMaxLength(int userMaxStringLength) {
        this.userStringMaxLength = userMaxStringLength;
    }

    public String uidHostBase() {
        return uidHostBase;
    }

    void uidHostBase(String uidHostBase) {
        this.uidHostBase = uidHostBase;
    }

    public String uidHubBase() {
        return uidHubBase;
    }

    void uidHubBase(String uidHubBase) {
        this.uidHubBase = uidHubBase;
    }

    public String uidClientBase() {
        return uidClientBase;
    }

    void uidClientBase(String uidClientBase) {
        this.uidClientBase = uidClientBase;
    }

    public String hostNameDefault() {
        return hostNameDefault;
    }

    void hostNameDefault(String hostNameDefault) {
        this.hostNameDefault = hostNameDefault;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Integer> macDefault() {
        return macDefault;
    }

    void macDefault(List<Integer> macDefault) {
        this.macDefault = macDefault;
    }

    public String pVersionDefault() {
        return pVersionDefault;
    }

    void pVersionDefault(String pVersionDefault) {
        this.pVersionDefault = pVersionDefault;
    }

    public String prodStringDefault() {
        return prodStringDefault;
    }

    void prodStringDefault(String prodStringDefault) {
        this.prodStringDefault = prodStringDefault;
    }

    public String userStringDefault() {
        return userStringDefault;
    }

    void userStringDefault(String userStringDefault) {
        this.userStringDefault = userStringDefault;
    }
}
