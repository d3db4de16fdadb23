/*
 * Registrar request result holding a descriptor and summing, and passing an empty immutable list
 * as the parent's third argument.
 */
package org.calnevan.broker.registrar.rest;

import java.util.List;

import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.rest.CalnevanResult;
import org.calnevan.springbidib.rest.CalnevanResultSumming;

public class CalnevanRegistrarResult extends CalnevanResult {

    public CalnevanRegistrarResult(CalnevanDescriptor2 descriptor, CalnevanResultSumming summing) {
        super(descriptor, summing, List.of());
    }

    @Override
    public String toString() {
        // Prints as "(register: <descriptor>) summing=<summing>".
        return "(register: " + this.descriptor() + ") summing=" + this.summing();
    }

}
