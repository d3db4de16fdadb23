/*
 * Spring controller that lets a browser dialog drive pairing over STOMP via SockJS. It registers
 * the endpoint and a simple broker whose replies on /topic go to every subscriber. It forwards the
 * dialog's actions to the rest of the broker as local simple messages on localSimpleChannel.
 * Pending accept decisions are kept as one future per connection: acceptClient creates a future
 * that turns false after the timeout unless allow, cancel or completeAcceptClient completes it
 * first. Whichever result wins is sent back as an accept-client response. Candidates, application
 * version and host address are set from outside and returned to the dialog unchanged.
 */
package org.calnevan.broker.calnevan.pairing.websocket;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.calnevan.broker.entities.CalnevanActualParticipant;
import org.calnevan.broker.local.CalnevanLocalOfferLogonMessage;
import org.calnevan.broker.local.CalnevanLocalPairingAcceptClientResponse;
import org.calnevan.broker.local.CalnevanLocalPairingCancelMessage;
import org.calnevan.broker.local.CalnevanLocalPairingDeletionWantedMessage;
import org.calnevan.broker.local.CalnevanLocalPairingWantedRequestMessage;
import org.calnevan.broker.services.CalnevanBrokerParticipantService;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.stereotype.Controller;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

@Controller
@EnableWebSocketMessageBroker
public class NetCalnevanDialogPairingController
		implements WebSocketMessageBrokerConfigurer, CalnevanLocalSimpleMessageSender {

	private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanDialogPairingController.class);

	private final CalnevanBrokerParticipantService calnevanParticipantService;

	private final MessageChannel localSimpleChannel;

	/**
	 * Entries are removed on the delayed executor's thread when a future finishes, while the
	 * message handlers read them, so the map is wrapped synchronized.
	 */
	private Map<String, CompletableFuture<Boolean>> acceptClientFutures =
			Collections.synchronizedMap(new HashMap<>());

	/**
	 * Starts as an empty list, so a candidate request before the first
	 * setCandidateParticipantValues call answers with an empty list rather than null.
	 */
	private List<CalnevanActualParticipant> candidates = List.of();

	/**
	 * Remains null until setApplicationVersion is called, and the handler below then returns null.
	 */
	private String applicationVersion;

	private String hostAddress;

	public NetCalnevanDialogPairingController(final CalnevanBrokerParticipantService calnevanParticipantService,
										   final MessageChannel localSimpleChannel) {
		LOGGER.info("we start the dialog pairing controller: {}", this.getClass().getSimpleName());
		this.calnevanParticipantService = calnevanParticipantService;
		this.localSimpleChannel = localSimpleChannel;
	}

	@Override
	public void registerStompEndpoints(StompEndpointRegistry registry) {
		LOGGER.info("we register STOMP endpoint with registry: {}", registry);
		registry.addEndpoint("/calnevan-broker-websocket").withSockJS();
	}

	@Override
	public void configureMessageBroker(MessageBrokerRegistry config) {
		LOGGER.info("we configure message broker with: {}", config);
		// Clients send to /app/pairing/..., which reaches the @MessageMapping methods; their
		// return values go to the matching /topic destination through the simple broker.
		config.enableSimpleBroker("/topic");
		config.setApplicationDestinationPrefixes("/app");
	}

	@MessageMapping("/hello")
	public void helloBy(PairingDialogMessage message) throws Exception {
		LOGGER.info("got Hello from client: {}", message.getSource());
	}

	@MessageMapping("/goodBy")
	public void goodBy(PairingDialogMessage message) throws Exception {
		LOGGER.info("got Good By from client: {}", message.getSource());
	}

	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	@MessageMapping("/pairing/applicationVersion")
	@SendTo("/topic/applicationVersion")
	public String applicationVersion(PairingDialogMessage message) throws Exception {
		LOGGER.debug("got request for application version from {}", message.getSource());
		return applicationVersion;
	}

	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}

	@MessageMapping("/pairing/hostAddress")
	@SendTo("/topic/hostAddress")
	public String hostAddress(PairingDialogMessage message) throws Exception {
		LOGGER.debug("got request for hostAddress from {}", message.getSource());
		return hostAddress;
	}

	@MessageMapping("/pairing/candidates")
	@SendTo("/topic/candidates")
	public List<CalnevanActualParticipant> pairingCandidates(PairingDialogMessage message) throws Exception {
		LOGGER.debug("got request for candidate(s) from {}", message.getSource());
		return getCandidateParticipantValues();
	}

	@MessageMapping("/pairing/request")
	@SendTo("/topic/candidates")
	public List<CalnevanActualParticipant> allow(PairingDialogMessage message) throws Exception {
		// A message without a connection makes the hashCode call below throw before anything is
		// looked up.
		String connection = message.getConnection();
		LOGGER.debug("got message to allow client with connection ID-hash={} from {}",
				connection.hashCode(), message.getSource());
		// If no future is pending for this connection, because it was never requested or has
		// already timed out and been removed, the allow has no effect, but the candidate list is
		// still returned.
		CompletableFuture<Boolean> future = this.acceptClientFutures.get(connection);
		if (future != null) {
			// Completing with true first means the timed supplier's later false is ignored, since
			// a CompletableFuture keeps only its first result; the response chain in acceptClient
			// fires right away.
			future.complete(true);
		}
		return getCandidateParticipantValues();
	}

	@MessageMapping("/pairing/cancel")
	@SendTo("/topic/candidates")
	public List<CalnevanActualParticipant> cancel(PairingDialogMessage message) throws Exception {
		String connection = message.getConnection();
		LOGGER.debug("got message to cancel pairing with client with connection ID-hash={} from {}",
				connection.hashCode(), message.getSource());
		CompletableFuture<Boolean> future = this.acceptClientFutures.get(connection);
		if (future != null) {
			// Same as allow but with false, so the peer gets a rejection at once instead of
			// waiting for the timeout.
			future.complete(false);
		}
		return getCandidateParticipantValues();
	}

	@MessageMapping("/pairing/my-request")
	@SendTo("/topic/candidates")
	public List<CalnevanActualParticipant> myRequest(PairingDialogMessage message) throws Exception {
		String connection = message.getConnection();
		LOGGER.debug("got message to request for pairing client with connection ID-hash={} from {}",
				connection.hashCode(), message.getSource());

		// Pairing is started from this side here; the request leaves as a local message and no
		// future is involved.
		sendLocalSimpleMessage(LOGGER, localSimpleChannel,
				new CalnevanLocalPairingWantedRequestMessage(connection));
		return getCandidateParticipantValues();
	}

	@MessageMapping("/pairing/offer-logon")
	@SendTo("/topic/candidates")
	public List<CalnevanActualParticipant> offerLogon(PairingDialogMessage message) throws Exception {
		String connection = message.getConnection();
		LOGGER.debug("got message to offer logon for client with connection ID-hash={} from {}",
				connection.hashCode(), message.getSource());

		sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalOfferLogonMessage(connection));
		return getCandidateParticipantValues();
	}

	@MessageMapping("/pairing/my-cancel")
	@SendTo("/topic/candidates")
	public List<CalnevanActualParticipant> myCancel(PairingDialogMessage message) throws Exception {
		String connection = message.getConnection();
		LOGGER.debug("got message to cancel my pairing with client with connection ID-hash={} from {}",
				connection.hashCode(), message.getSource());

		sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalPairingCancelMessage(connection));
		return getCandidateParticipantValues();
	}

	@MessageMapping("/pairing/participants")
	@SendTo("/topic/participants")
	public List<CalnevanActualParticipant> trustedParticipants(PairingDialogMessage message) throws Exception {
		LOGGER.debug("got request for candidate(s) from {}", message.getSource());
		return calnevanParticipantService.getTrustedParticipantsWithConnection();
	}

	@MessageMapping("/pairing/clear")
	@SendTo("/topic/participants")
	public List<CalnevanActualParticipant> clearAll(PairingDialogMessage message) throws Exception {
		LOGGER.debug("got message to clear trusted participant(s) from {}", message.getSource());

		// Asks for deletion of every trusted participant in one message; the returned list is read
		// immediately after sending, so it shows what the service holds at that moment.
		sendLocalSimpleMessage(LOGGER, localSimpleChannel,
				new CalnevanLocalPairingDeletionWantedMessage(calnevanParticipantService.getTrustedParticipants()));
		return calnevanParticipantService.getTrustedParticipantsWithConnection();
	}

	@MessageMapping("/pairing/delete")
	@SendTo("/topic/participants")
	public List<CalnevanActualParticipant> delete(PairingDialogMessage message) throws Exception {
		String uid = message.getUid();
		LOGGER.debug("got message to break trust of participant with UID {} from {}", uid, message.getSource());

		sendLocalSimpleMessage(LOGGER, localSimpleChannel,
				new CalnevanLocalPairingDeletionWantedMessage(calnevanParticipantService.getTrustedParticipant(uid)));
		return calnevanParticipantService.getTrustedParticipantsWithConnection();
	}

	void acceptClient(String connection, int pairingWaitTimeoutSec) {
		// The supplier below runs only after pairingWaitTimeoutSec seconds; with 30, the dialog
		// has 30 seconds to allow or cancel before false is supplied.
		Executor executor = CompletableFuture.delayedExecutor(pairingWaitTimeoutSec, TimeUnit.SECONDS);
		CompletableFuture<Boolean> acceptClientFuture =
				CompletableFuture.supplyAsync(() -> false, executor);

		// The chain runs once, whenever the future completes, whether by allow, cancel,
		// completeAcceptClient or timeout. The response is sent first, then the map entry is
		// removed.
		acceptClientFuture
				// send the response with the accepted result
				.thenAccept(
						result -> sendLocalSimpleMessage(LOGGER, localSimpleChannel,
								new CalnevanLocalPairingAcceptClientResponse(connection, result)))
				// remove me from the accepted-map
				.thenAccept(result -> this.acceptClientFutures.remove(connection));

		// A second call for a connection that already has a pending future keeps the stored one.
		// The new future still fires after its own timeout, sends its own false response and
		// removes whatever entry the connection has then.
		this.acceptClientFutures.putIfAbsent(connection, acceptClientFuture);
	}

	/**
	 * Forces an early false answer, like cancel, but sends no candidate list to the dialog; it
	 * does nothing if no future is pending.
	 */
	void completeAcceptClient(String connection) {
		CompletableFuture<Boolean> future = this.acceptClientFutures.get(connection);
		if (future != null) {
			future.complete(false);
		}
	}

	/**
	 * Stores the list reference as given; every later candidate reply returns this same list.
	 */
	void setCandidateParticipantValues(List<CalnevanActualParticipant> candidates) {
		this.candidates = candidates;
	}

	private List<CalnevanActualParticipant> getCandidateParticipantValues() {
		return candidates;
	}
}
