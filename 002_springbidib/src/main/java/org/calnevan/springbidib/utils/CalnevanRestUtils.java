/*
 * Copies connection settings from a CalnevanConnectionProperties into public static fields, so
 * static code can read registrar and harvester hosts, ports, pairing timeouts and delay steps
 * without the properties object. The fields stay null or zero until setProperties runs, and each
 * call replaces all seven, with no locking.
 */
package org.calnevan.springbidib.utils;

import java.util.List;

public class CalnevanRestUtils {

  public static List<Integer> DELAY_STEPS;
  public static String REGISTRAR_HOST;
  public static int REGISTRAR_PORT;
  public static int REGISTRAR_PAIRING_TIMEOUT_SEC;
  public static String HARVESTER_HOST;
  public static int HARVESTER_PORT;
  public static int HARVESTER_PAIRING_TIMEOUT_SEC;

  private CalnevanRestUtils() {
  } // instance

  public static void setProperties(CalnevanConnectionProperties connectionProperties) {
    DELAY_STEPS = connectionProperties.delaySteps();
    REGISTRAR_HOST = connectionProperties.registrarHost();
    REGISTRAR_PORT = connectionProperties.registrarPort();
    REGISTRAR_PAIRING_TIMEOUT_SEC = connectionProperties.registrarPairingTimeoutSec();
    HARVESTER_HOST = connectionProperties.harvesterHost();
    HARVESTER_PORT = connectionProperties.harvesterPort();
    HARVESTER_PAIRING_TIMEOUT_SEC = connectionProperties.harvesterPairingTimeoutSec();
  } // setProperties
} // CalnevanRestUtils
