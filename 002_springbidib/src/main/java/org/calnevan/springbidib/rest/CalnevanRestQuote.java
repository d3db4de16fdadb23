/*
 * Common reply type; its summing names the outcome the gateway logs.
 */
package org.calnevan.springbidib.rest;

public interface CalnevanRestQuote {

    CalnevanResultSumming summing();

}
