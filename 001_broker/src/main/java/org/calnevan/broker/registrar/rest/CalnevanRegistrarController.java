/*
 * Exposes a GET endpoint that forwards a trust order for a node uid to a registrar through the
 * inherited CalnevanController logic, then closes the registrar TCP connection. Node address "0",
 * sendDisable "false" and service type "IN_REG" are fixed, while the optional query parameters are
 * passed through unchanged. Every answer is wrapped in a CalnevanRegistrarControllerResponse with
 * HTTP 200.
 */
package org.calnevan.broker.registrar.rest;

import java.util.Optional;

import org.calnevan.springbidib.rest.CalnevanController;
import org.calnevan.springbidib.rest.CalnevanControllerReceptionist;
import org.calnevan.springbidib.rest.CalnevanControllerResponse;
import org.calnevan.springbidib.rest.CalnevanResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.integration.core.MessagingTemplate;
import org.springframework.integration.ip.tcp.connection.TcpNetClientConnectionFactory;
import org.springframework.messaging.MessageChannel;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Reacts on user REST requests to send CalneVan commands to a registrar.
 */
@RestController
public class CalnevanRegistrarController extends CalnevanController {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanRegistrarController.class);

    /**
     * Registrar TCP connection factory whose connection is closed after each forwarded order.
     */
    private final TcpNetClientConnectionFactory tcpNetClientConnectionFactory;

    public CalnevanRegistrarController(@Qualifier("localSimpleChannel") MessageChannel localSimpleChannel,
        @Qualifier("messagingTemplate") MessagingTemplate messagingTemplate,
        CalnevanControllerReceptionist receptionist, ErrorAttributes errorAttributes,
        @Qualifier("registrarConnectionFactory") TcpNetClientConnectionFactory tcpNetClientConnectionFactory) {
        super(localSimpleChannel, messagingTemplate, receptionist, errorAttributes, LOGGER);
        this.tcpNetClientConnectionFactory = tcpNetClientConnectionFactory;
    }

    /**
     * synchronized serialises calls on this controller instance, so one request's forward and the
     * close that follows never overlap another request's.
     */
    @GetMapping(path = "/trust/{uid}")
    public synchronized ResponseEntity<CalnevanControllerResponse> forwardOrder(@PathVariable final String uid,
        @RequestParam("signature") Optional<String> signature, @RequestParam("p-version") Optional<String> pVersion,
        @RequestParam("prod-string") Optional<String> prodString,
        @RequestParam("user-string") Optional<String> userString, @RequestParam("timeout") Optional<String> timeout) {
        // The caller supplies only uid and the optional parameters; these three values cannot be
        // overridden.
        final String nodeAddr = "0";
        final Optional<String> sendDisableOpt = Optional.of("false");
        final Optional<String> serviceTypeOpt = Optional.of("IN_REG");
        final ResponseEntity<CalnevanControllerResponse> order = super.forwardOrder(uid, nodeAddr, signature, pVersion,
            prodString, userString, timeout, sendDisableOpt, serviceTypeOpt);
        LOGGER.debug("we response {}", order);
        // Runs only after super.forwardOrder has returned; if that call throws, the close is
        // skipped.
        super.closeConnection(this.tcpNetClientConnectionFactory);
        return order;
    }

    @Override
    protected CalnevanControllerResponse createCalnevanControllerResponse(CalnevanResult answer) {
        return new CalnevanRegistrarControllerResponse(answer, HttpStatus.OK, "");
    }

}
