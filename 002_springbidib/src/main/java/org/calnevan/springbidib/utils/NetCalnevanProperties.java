/*
 * Holds netbidib settings injected by Spring through @Value, each with a default, and exposes them
 * through package-private getters and setters.
 */
package org.calnevan.springbidib.utils;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@ConfigurationProperties
@Validated
public class NetCalnevanProperties {

  /**
   * The pattern must match the whole value, so only exactly CalneVan passes; the default does.
   */
  @Pattern(regexp = "CalneVan")
  @Value("${netbidib.emitter:CalneVan}")
  private String emitter;

  /**
   * Any value starting with CalneVan passes, such as the default CalneVan-Broker-Family.
   */
  @Pattern(regexp = "CalneVan.*")
  @Value("${netbidib.signature:CalneVan-Broker-Family}")
  private String signature;

  @Value("${netbidib.timeout-sec:30}")
  private int timeoutSec;

  /**
   * The default is the text of a regular expression for one to three decimal digits, not a number.
   */
  @NotNull
  @Value("${netbidib.match-timeout:[0-9]{1,3}}")
  private String matchTimeout;

  /**
   * The default is a regular expression for fourteen hex digits in either case.
   */
  @NotNull
  @Value("${netbidib.match-uid:[0-9a-fA-F]{14}}")
  private String matchUid;

  String emitter() {
    return emitter;
  } // emitter

  void emitter(final String emitter) {
    this.emitter = emitter;
  } // emitter

  String signature() {
    return signature;
  } // signature

  void signature(final String signature) {
    this.signature = signature;
  } // signature

  int timeoutSec() {
    return timeoutSec;
  } // timeoutSec

  void timeoutSec(final int timeoutSec) {
    this.timeoutSec = timeoutSec;
  } // timeoutSec

  String matchTimeout() {
    return matchTimeout;
  } // matchTimeout

  void matchTimeout(final String matchTimeout) {
    this.matchTimeout = matchTimeout;
  } // matchTimeout

  String matchUid() {
    return matchUid;
  } // matchUid

  void matchUid(final String matchUid) {
    this.matchUid = matchUid;
  } // matchUid

} // NetCalnevanProperties
