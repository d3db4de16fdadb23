/*
 * Controller response for registrar orders that adds nothing to its parent and only passes the
 * result, HTTP status and message to the parent constructor.
 */
package org.calnevan.broker.registrar.rest;

import org.calnevan.springbidib.rest.CalnevanControllerResponse;
import org.calnevan.springbidib.rest.CalnevanResult;
import org.springframework.http.HttpStatus;

public class CalnevanRegistrarControllerResponse extends CalnevanControllerResponse {

    public CalnevanRegistrarControllerResponse(CalnevanResult calnevanResult, HttpStatus status, String message) {
        super(calnevanResult, status, message);
    }

}
