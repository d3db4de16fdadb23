package org.calnevan.springbidib.discovery;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@ConfigurationProperties
@Validated
public class CalnevanDiscoveryProperties {

    /**
     * The pattern must match the whole value, so the type has to start with "_calnevan.".
     */
    @NotNull
    @Pattern(regexp = "_calnevan\\..*")
    @Value("${discovery.type:_calnevan._tcp.*}")
    private String type;

    /**
     * Written to the TXT key "calnevan"; the listener only accepts peers whose value is "node", so
     * an instance set to "interface" is not reported by other instances.
     */
    @NotNull
    @Pattern(regexp = "(interface|node)")
    @Value("${discovery.record.calnevan:node}")
    private String participant;

    /**
     * Passed to ServiceInfo.create as the service weight, 0 to 100.
     */
    @Min(0)
    @Max(100)
    @Value("${discovery.weight:0}")
    private int weight;

    /**
     * Passed to ServiceInfo.create as the service priority, 0 to 10.
     */
    @Min(0)
    @Max(10)
    @Value("${discovery.priority:0}")
    private int priority;

    @Value("${discovery.persistent:true}")
    private boolean persistent;

    /**
     * @return the type
     */
    public String type() {
        return this.type;
    }

    /**
     * @param type
     *            the type to set
     */
    public void type(String type) {
        this.type = type;
    }

    /**
     * @return the participant
     */
    public String participant() {
        return this.participant;
    }

    /**
     * @param participant
     *            the participant to set
     */
    public void participant(String participant) {
        this.participant = participant;
    }

    /**
     * @return the weight
     */
    public int weight() {
        return this.weight;
    }

    /**
     * @param weight
     *            the weight to set
     */
    public void weight(int weight) {
        this.weight = weight;
    }

    /**
     * @return the priority
     */
    public int priority() {
        return this.priority;
    }

    /**
     * @param priority
     *            the priority to set
     */
    public void priority(int priority) {
        this.priority = priority;
    }

    /**
     * @return the persistent
     */
    public boolean persistent() {
        return this.persistent;
    }

    /**
     * @param persistent
     *            the persistent to set
     */
    public void persistent(boolean persistent) {
        this.persistent = persistent;
    }

}
