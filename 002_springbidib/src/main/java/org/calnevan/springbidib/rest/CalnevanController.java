/*
 * Abstract REST base that checks an order request, exchanges it with a counterpart over a
 * messaging template and turns the reply into an HTTP response. forwardOrder has the receptionist
 * check and collect the path and query values, answers 400 for an invalid docket and otherwise
 * hands it to sendAndReceive. Each CalnevanResult reply first triggers a reset-addresses message
 * on the local channel, then its summing selects the status; subclasses build the response for
 * ordinary outcomes. The class also answers /error with a usage note and can shut down and close
 * the open connections of a TCP client factory.
 */
package org.calnevan.springbidib.rest;

import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.calnevan.springbidib.local.CalnevanLocalResetAddressesMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.integration.core.MessagingTemplate;
import org.springframework.integration.ip.tcp.connection.TcpConnectionSupport;
import org.springframework.integration.ip.tcp.connection.TcpNetClientConnectionFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.WebRequest;

@SuppressWarnings("restriction")
public abstract class CalnevanController implements CalnevanLocalSimpleMessageSender, ErrorController {

    /**
     * Usage text read from server.usage and returned under the "note" key of every /error answer.
     */
    @NotNull
    @Value("${server.usage}")
    private String usage;

    /**
     * Pause in milliseconds between shutting a connection's streams and closing it; 300 when the
     * property is absent.
     */
    @NotNull
    @Value("${server.so-wait-close-time-ms:300}")
    private Integer soWaitCloseTimeMs;

    /**
     * Receives a reset-addresses message built from the addresses of every CalnevanResult reply.
     */
    private final MessageChannel localChannel;
    private final MessagingTemplate messagingTemplate;
    private final CalnevanControllerReceptionist receptionist;
    private final ErrorAttributes errorAttributes;
    private final Logger logger;

    public CalnevanController(final MessageChannel localSimpleChannel, final MessagingTemplate messagingTemplate,
            final CalnevanControllerReceptionist receptionist, final ErrorAttributes errorAttributes,
            final Logger logger) {
        this.localChannel = localSimpleChannel;
        this.messagingTemplate = messagingTemplate;
        this.receptionist = receptionist;
        this.errorAttributes = errorAttributes;
        this.logger = logger;
    }

    /**
     * Builds the response for ADMITTED, DECLINED, LEAVED, ACCEPTED, FRUITLESS, FRUITFUL, UNPAIRED
     * and TIMEOUT replies, so the HTTP status for these comes from the subclass.
     */
    protected abstract CalnevanControllerResponse createCalnevanControllerResponse(CalnevanResult answer);

    @GetMapping("/error")
    public Map<String, Object> error(WebRequest request) {
        // Adds message, binding errors and exception to the default error attributes before they
        // are read.
        ErrorAttributeOptions options = ErrorAttributeOptions.defaults()
                .including(ErrorAttributeOptions.Include.MESSAGE).including(ErrorAttributeOptions.Include.BINDING_ERRORS)
                .including(ErrorAttributeOptions.Include.EXCEPTION);

        // This result only feeds the warning; the body is the servlet error attributes plus the
        // usage note.
        CalnevanResult result = CalnevanResult.emptyResult(CalnevanResultSumming.ENDPOINT_NOT_FOUND);
        logger.warn("Rest-API: invalid input {} - we ignore it!", result.summing());

        Map<String, Object> attributes = this.errorAttributes.getErrorAttributes(request, options);
        attributes.put("note", usage);
        return attributes;
    }

    /**
     * Synchronized on the controller, so only one order is checked and sent at a time.
     * serviceTypeOpt has no request annotation and comes from the caller rather than a query
     * parameter.
     */
    protected synchronized ResponseEntity<CalnevanControllerResponse> forwardOrder(@PathVariable final String uid, @PathVariable final String nodeAddr,
            @RequestParam("signature") final Optional<String> signature, @RequestParam("p-version") final Optional<String> pVersion,
            @RequestParam("prod-string") final Optional<String> prodString, @RequestParam("user-string") final Optional<String> userString,
            @RequestParam("timeout") final Optional<String> timeout, @RequestParam("send-disable") final Optional<String> sendDisable,
            final Optional<String> serviceTypeOpt) {
        CalnevanDocket docket = receptionist.fillOut(uid, nodeAddr, signature, pVersion, prodString, userString, timeout, sendDisable, serviceTypeOpt);
        this.logger.info("handle params {}", docket);
        // An invalid docket is never sent; the 400 body carries the receptionist's collected
        // message, which names each failing field.
        if (docket.invalid()) {
            CalnevanResult result = CalnevanResult.emptyResult(CalnevanResultSumming.BAD_REQUEST);
            logger.warn("invalid input {} - we ignore it!", result.summing());

            CalnevanControllerResponse response = new CalnevanControllerResponse(result, HttpStatus.BAD_REQUEST, docket.toString());

            return new ResponseEntity<>(response, response.status());
        }

        CalnevanControllerResponse response = sendAndReceive(docket);
        return new ResponseEntity<>(response, response.status());
    }

    @SuppressWarnings("unused")
    private CalnevanControllerResponse sendAndReceive(CalnevanDocket docket) {
        // Only logged: the wait for a reply is governed by the receive timeout configured on the
        // template, not by this value.
        int receiveTimeout = docket.timeout();

        logger.debug("send to counterpart and wait {} seconds for reply: {}", receiveTimeout, docket);

        // No channel is given, so the template's default channel receives the docket; a null reply
        // means nothing came back in time.
        Message<?> receiveMsg = messagingTemplate.sendAndReceive(MessageBuilder.withPayload(docket).build());

        // Anything other than a present CalnevanResult inside an Optional payload, including a
        // null reply, falls through to the 500 answer at the end.
        if (receiveMsg != null && receiveMsg.getPayload() instanceof Optional) {
            @SuppressWarnings("unchecked")
            Optional<Object> payload = (Optional<Object>) receiveMsg.getPayload();
            if (payload != null && payload.isPresent()) {
                Object result = payload.get();
                logger.debug("counterpart replied: {}", result);
                if (result instanceof CalnevanResult answer) {
                    // Sent before the summing is inspected, so addresses are reset for every
                    // result kind, error results included.
                    sendLocalSimpleMessage(this.logger, localChannel, new CalnevanLocalResetAddressesMessage(answer.addresses()));

                    CalnevanControllerResponse response;
                    switch (answer.summing()) {
                    case ADMITTED:
                    case DECLINED:
                        response = createCalnevanControllerResponse(answer);
                        break;

                    case LEAVED:
                    case ACCEPTED:
                        response = createCalnevanControllerResponse(answer);
                        break;

                    case FRUITLESS:
                    case FRUITFUL:
                        response = createCalnevanControllerResponse(answer);
                        break;

                    case UNPAIRED:
                        response = createCalnevanControllerResponse(answer);
                        break;

                    case TIMEOUT:
                        response = createCalnevanControllerResponse(answer);
                        break;

                    // A PROTOCOL_ERROR reply becomes 501 and keeps the counterpart's result in the
                    // body.
                    case PROTOCOL_ERROR:
                        response = new CalnevanControllerResponse(answer, HttpStatus.NOT_IMPLEMENTED, docket.toString());
                        break;

                    // SERVER_UNAVAILABLE and INTERNAL_ERROR both map to 503, not 500.
                    case SERVER_UNAVAILABLE:
                    case INTERNAL_ERROR:
                        response = new CalnevanControllerResponse(answer, HttpStatus.SERVICE_UNAVAILABLE, docket.toString());
                        break;

                    // Any other summing is not passed on; an empty INTERNAL_ERROR result with
                    // status 500 is returned instead.
                    default:
                        CalnevanResult internalError = CalnevanResult.emptyResult(CalnevanResultSumming.INTERNAL_ERROR);
                        response = new CalnevanControllerResponse(internalError, HttpStatus.INTERNAL_SERVER_ERROR, docket.toString());
                        break;
                    }

                    return response;
                }
            }
        }

        // Reached when no usable reply arrived; the body still holds the docket message for
        // diagnosis.
        CalnevanResult result = CalnevanResult.emptyResult(CalnevanResultSumming.INTERNAL_ERROR);
        return new CalnevanControllerResponse(result, HttpStatus.INTERNAL_SERVER_ERROR, docket.toString());
    }

    @SuppressWarnings("unused")
    protected void closeConnection(TcpNetClientConnectionFactory tcpNetClientConnectionFactory) {
        List<String> openConnectionIds = tcpNetClientConnectionFactory.getOpenConnectionIds();
        openConnectionIds.stream().forEach(connection -> {
            // Logs the hash of the id string, not the id itself.
            this.logger.debug("close connection - {}", connection.hashCode());
            try {
                TcpConnectionSupport connectionSupport = tcpNetClientConnectionFactory.getConnection();
                // the factory hands out its current connection, which may be another one by now
                if (connection.equals(connectionSupport.getConnectionId())) {
                    connectionSupport.shutdownInput();
                    connectionSupport.shutdownOutput();
                }

                // give the counterpart time to notice the shutdown before closing
                Thread.sleep(soWaitCloseTimeMs);
                tcpNetClientConnectionFactory.closeConnection(connection);
                this.logger.debug("connection closed - {}", connection.hashCode());
            } catch (InterruptedException | IOException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                this.logger.warn("caught exception closing connection ({}): {}", connection.hashCode(), e.getLocalizedMessage());
            }
        });
    }

}
