/*
 * Starts brokers in the Hub role to check the registrar endpoint, which admits a UID as a trusted
 * participant. One context serves its web pages on a fixed free port that is also the registrar
 * port, so GET /trust/{uid} and the library's register call both reach it. The other context
 * points the registrar port at a port nobody listens on. The tests read the JSON answers, the
 * participant service and the library's quote.
 */
package org.calnevan.broker.main;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Optional;

import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.local.CalnevanLocalRegisterClientMessage;
import org.calnevan.springbidib.rest.CalnevanRestQuote;
import org.calnevan.springbidib.rest.CalnevanRestService;
import org.calnevan.springbidib.rest.CalnevanResultSumming;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.calnevan.springbidib.utils.CalnevanConnectionProperties;
import org.calnevan.springbidib.utils.CalnevanRestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The registrar makes the broker trust a UID by pairing with the broker's own netBiDiB port.
 */
class CalnevanRegistrarTest {

    /**
     * Base of both nested cases. Before each test it hands this context's connection settings to
     * the library, and register asks the library to have a UID admitted.
     */
    abstract static class Broker {
        @Autowired
        CalnevanConnectionProperties connectionProperties;

        @BeforeEach
        void connectionSettingsOfThisBroker() {
            // the static settings belong to the broker started last
            CalnevanRestUtils.setProperties(connectionProperties);
        }

        /**
         * Sends a register-client message with a descriptor of the UID through a new RestTemplate;
         * the quote's summing tells the outcome.
         */
        Optional<CalnevanRestQuote> register(String uid) {
            return new CalnevanRestService(new RestTemplate())
                .handleLocalGatewayMessage(new CalnevanLocalRegisterClientMessage(new CalnevanDescriptor2(uid)));
        }
    }

    /**
     * DEFINED_PORT makes the web server use server.port. The property method sets that to the same
     * free port as the registrar port, so the library's request lands on this broker.
     */
    @Nested
    @SpringBootTest(classes = CalnevanBrokerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
    @ActiveProfiles("junit-test")
    class Registrar extends Broker {
        @LocalServerPort
        int webPort;

        @Autowired
        CalnevanParticipantService participantService;

        private final RestTemplate restTemplate = new RestTemplate();

        @DynamicPropertySource
        static void properties(DynamicPropertyRegistry registry) {
            CalnevanBrokerTestSupport.brokerProperties(registry, "Hub", "None");
            String webPort = String.valueOf(CalnevanBrokerTestSupport.freePort());
            registry.add("server.port", () -> webPort);
            registry.add("connection.registrar.port", () -> webPort);
        }

        /**
         * The UID and any query string go into the path as given.
         */
        private JsonNode trust(String uidAndParameters) {
            return restTemplate.getForObject("http://localhost:" + webPort + "/trust/" + uidAndParameters, JsonNode.class);
        }

        /**
         * Expects a 400 and returns its JSON body for the caller's checks; an answer without an
         * error fails the test.
         */
        private JsonNode badRequest(String uidAndParameters) {
            try {
                trust(uidAndParameters);
            } catch (HttpClientErrorException e) {
                assertThat(e.getStatusCode().value()).isEqualTo(400);
                return e.getResponseBodyAs(JsonNode.class);
            }
            // Thrown outside the try, so the catch for HTTP errors cannot swallow it.
            throw new AssertionError("no bad request: " + uidAndParameters);
        }

        @Test
        void admitsAFreshUidAndTheLibraryRegistersAnother() {
            // The signature and a timeout of 10 pass, and the answer's register entry holds a UID
            // of 14 characters.
            JsonNode answer = trust("0000AB01020331?signature=CalneVan-Test&timeout=10");
            assertThat(answer.get("summing").asText()).isEqualTo("ADMITTED");
            assertThat(answer.get("register").get("uid").asText()).hasSize(14);
            assertThat(participantService.isTrustedParticipant("0000AB01020331")).isTrue();

            // The second UID goes through the library instead of a direct GET, and it is trusted
            // as well.
            Optional<CalnevanRestQuote> quote = register("0000AB01020332");
            assertThat(quote).get().extracting(CalnevanRestQuote::summing).isEqualTo(CalnevanResultSumming.ADMITTED);
            assertThat(participantService.isTrustedParticipant("0000AB01020332")).isTrue();
        }

        @Test
        void refusesABadDocket() {
            // A five-character UID is refused as a whole; a wrong signature, and timeouts of 256
            // or a non-number, each get a message naming the failing parameter.
            assertThat(badRequest("0000A").get("summing").asText()).isEqualTo("BAD_REQUEST");
            assertThat(badRequest("0000AB01020333?signature=BiDiB").get("message").asText()).contains("wrong emitter");
            assertThat(badRequest("0000AB01020333?timeout=256").get("message").asText()).contains("wrong timeout");
            assertThat(badRequest("0000AB01020333?timeout=x").get("message").asText()).contains("wrong timeout");
        }

        @Test
        void answersUnknownPathsWithTheUsage() {
            try {
                restTemplate.getForObject("http://localhost:" + webPort + "/nothing", JsonNode.class);
                // Inside the try but not an HttpClientErrorException, so it passes the catch and
                // fails the test.
                throw new AssertionError("found /nothing");
            } catch (HttpClientErrorException e) {
                assertThat(e.getStatusCode().value()).isEqualTo(404);
                // The 404 body carries the usage in its note field.
                assertThat(e.getResponseBodyAs(JsonNode.class).get("note").asText()).startsWith("GET /trust/{uid}");
            }
        }
    }

    @Nested
    @SpringBootTest(classes = CalnevanBrokerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
    @ActiveProfiles("junit-test")
    class WithoutRegistrar extends Broker {
        @DynamicPropertySource
        static void properties(DynamicPropertyRegistry registry) {
            CalnevanBrokerTestSupport.brokerProperties(registry, "Hub", "None");
            // freePort closes its probe socket, so nothing listens on this port and the library's
            // attempts to reach the registrar fail.
            String closedPort = String.valueOf(CalnevanBrokerTestSupport.freePort());
            registry.add("connection.registrar.port", () -> closedPort);
            // Two delay steps, 0 and 1, after which the library answers SERVER_UNAVAILABLE.
            registry.add("connection.delay-steps", () -> "0,1");
        }

        @Test
        void theLibraryGivesUpAfterItsDelaySteps() {
            assertThat(register("0000AB01020334")).get().extracting(CalnevanRestQuote::summing)
                .isEqualTo(CalnevanResultSumming.SERVER_UNAVAILABLE);
        }
    }
}
