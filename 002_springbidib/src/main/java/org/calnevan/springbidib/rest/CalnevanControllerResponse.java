/*
 * Response body for the REST endpoints: the descriptor and summing taken from a CalnevanResult, a
 * text message, and the HTTP status the controller also uses for the ResponseEntity.
 */
package org.calnevan.springbidib.rest;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.springframework.http.HttpStatus;

public class CalnevanControllerResponse {

    private final CalnevanDescriptor2 descriptor;
    private final CalnevanResultSumming summing;
    private final String message;

    private final HttpStatus status;

    /**
     * Reads descriptor and summing from the result once; passing a null result throws a
     * NullPointerException.
     */
    public CalnevanControllerResponse(final CalnevanResult calnevanResult, final HttpStatus status, final String message) {
        this.status = status;
        this.message = message;
        this.descriptor = calnevanResult.descriptor();
        this.summing = calnevanResult.summing();
    }

    public HttpStatus status() {
        return status;
    }

    public CalnevanDescriptor2 descriptor() {
        return descriptor;
    }

    public String message() {
        return message;
    }

    public CalnevanResultSumming summing() {
        return summing;
    }

    @Override
    public String toString() {
        // Used in log lines; the field labels carry a leading space.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("Http status", status).append(" descriptor", descriptor)
                .append(" message", message).append(" summing", summing).toString();
    }

}
