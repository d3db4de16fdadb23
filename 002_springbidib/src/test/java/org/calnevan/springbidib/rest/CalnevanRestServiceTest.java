/*
 * Checks that the rest service asks the registrar again when an answer carries no body, and that
 * it returns the quote from the next answer.
 */
package org.calnevan.springbidib.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import java.util.List;
import java.util.Optional;

import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.local.CalnevanLocalRegisterClientMessage;
import org.calnevan.springbidib.utils.CalnevanRestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

class CalnevanRestServiceTest {

    @Test
    void anAnswerWithoutBodyIsAskedAgain() {
        // The static settings are set by hand, and two zero delay steps allow the second request
        // without a wait.
        CalnevanRestUtils.DELAY_STEPS = List.of(0, 0);
        CalnevanRestUtils.REGISTRAR_HOST = "localhost";
        CalnevanRestUtils.REGISTRAR_PORT = 62876;
        CalnevanRestUtils.REGISTRAR_PAIRING_TIMEOUT_SEC = 10;
        RestTemplate restTemplate = new RestTemplate();
        MockRestServiceServer registrar = MockRestServiceServer.bindTo(restTemplate).build();
        // The first answer is a success with no body. The second carries summing ADMITTED, which
        // the quote must hold.
        registrar.expect(requestTo(containsString("/trust/0000AB01020371"))).andRespond(withSuccess());
        registrar.expect(requestTo(containsString("/trust/0000AB01020371")))
            .andRespond(withSuccess("{\"summing\":\"ADMITTED\"}", MediaType.APPLICATION_JSON));

        Optional<CalnevanRestQuote> quote = new CalnevanRestService(restTemplate).handleLocalGatewayMessage(
            new CalnevanLocalRegisterClientMessage(new CalnevanDescriptor2("0000AB01020371")));

        assertThat(quote).hasValueSatisfying(answer -> assertThat(answer.summing()).isEqualTo(CalnevanResultSumming.ADMITTED));
        // verify fails unless both expected requests were made, so the empty answer must have led
        // to the second request.
        registrar.verify();
    }
}
