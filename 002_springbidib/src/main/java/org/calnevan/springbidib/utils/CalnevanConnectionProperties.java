/*
 * Holds the host, port and pairing-timeout settings for four named connection ends (partner,
 * registrar, harvester and barker), plus a list of delay steps. Each value comes from a
 * connection.* key and has a built-in default. Spring injects every field through its @Value
 * placeholder when the bean is created, and the @Validated constraints range-check the ports.
 * Public accessors read the values, while the setters are package-private, so only code in this
 * package can overwrite them after startup.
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
public class CalnevanConnectionProperties {

    /**
     * Default is the comma-separated list 0,3,5,7, converted to integers in that order.
     */
    @Value("${connection.delay-steps:0,3,5,7}")
    private List<Integer> delaySteps;

    // partner
    @NotNull
    @Value("${connection.partner.host:localhost}")
    private String partnerHost;

    /**
     * Each port must lie in 49152..65535, the dynamic port range; the defaults 62875, 62876, 62878
     * and 62879 all fall inside it.
     */
    @Min(49152)
    @Max(65535)
    @Value("${connection.partner.port:62875}")
    private int partnerPort;

    // registrar connection settings
    @NotNull
    @Value("${connection.registrar.host:localhost}")
    private String registrarHost;

    @Min(49152)
    @Max(65535)
    @Value("${connection.registrar.port:62876}")
    private int registrarPort;

    /**
     * Pairing timeout in seconds, default 30 here against 3 for the harvester.
     */
    @NotNull
    @Value("${connection.registrar.pairing-timeout-sec:30}")
    private int registrarPairingTimeoutSec;

    // harvester connection settings
    @NotNull
    @Value("${connection.harvester.host:localhost}")
    private String harvesterHost;

    @Min(49152)
    @Max(65535)
    @Value("${connection.harvester.port:62878}")
    private int harvesterPort;

    @NotNull
    @Value("${connection.harvester.pairing-timeout-sec:3}")
    private int harvesterPairingTimeoutSec;

    // barker connection settings
    @NotNull
    @Value("${connection.barker.host:localhost}")
    private String barkerHost;

    @Min(49152)
    @Max(65535)
    @Value("${connection.barker.port:62879}")
    private int barkerPort;

    /**
     * Returns the stored list itself, so a caller that changes it changes this bean's settings.
     */
    public List<Integer> delaySteps() {
        return delaySteps;
    }

    void delaySteps(List<Integer> delaySteps) {
        this.delaySteps = delaySteps;
    }

    // partner
    public String partnerHost() {
        return partnerHost;
    }

    void partnerHost(String partnerHost) {
        this.partnerHost = partnerHost;
    }

    public int partnerPort() {
        return partnerPort;
    }

    void partnerPort(int partnerPort) {
        this.partnerPort = partnerPort;
    }

    // registrar
    public String registrarHost() {
        return registrarHost;
    }

    void registrarHost(String registrarHost) {
        this.registrarHost = registrarHost;
    }

    public int registrarPort() {
        return registrarPort;
    }

    void registrarPort(int registrarPort) {
        this.registrarPort = registrarPort;
    }

    public int registrarPairingTimeoutSec() {
        return registrarPairingTimeoutSec;
    }

    /**
     * Takes a byte, so only -128..127 can be set this way even though the field is an int.
     */
    void registrarPairingTimeoutSec(byte pairingTimeoutSec) {
        this.registrarPairingTimeoutSec = pairingTimeoutSec;
    }

    // harvester
    public String harvesterHost() {
        return harvesterHost;
    }

    void harvesterHost(String harvesterHost) {
        this.harvesterHost = harvesterHost;
    }

    public int harvesterPort() {
        return harvesterPort;
    }

    int harvesterPairingTimeoutSec() {
        return harvesterPairingTimeoutSec;
    }

    public void harvesterPairingTimeoutSec(byte pairingTimeoutSec) {
        this.harvesterPairingTimeoutSec = pairingTimeoutSec;
    }

    void harvesterPort(int harvesterPort) {
        this.harvesterPort = harvesterPort;
    }

    // barker
    public String barkerHost() {
        return barkerHost;
    }

    void barkerHost(String barkerHost) {
        this.barkerHost = barkerHost;
    }

    public int barkerPort() {
        return barkerPort;
    }

    void barkerPort(int barkerPort) {
        this.barkerPort = barkerPort;
    }

}
