/*
 * Wires the Spring Integration flows the broker uses in the Avatar role. Messages from the
 * downstream host become bags, and each bag picks its route: the raw-message handler, the pairing
 * connection handler, or the unknown or ignore handlers. Serial bytes are split by whether they
 * are local. Local simple messages go to both the raw-message handler and the downstream
 * connection handler, which are given the same upstream outbound and local channels.
 */
package org.calnevan.broker.main;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.in.downstream.CalnevanBagDownstreamAvatarFactory;
import org.calnevan.broker.calnevan.pairing.NetCalnevanAcceptClientService;
import org.calnevan.broker.calnevan.pairing.NetCalnevanDownstreamAvatarConnectionHandler;
import org.calnevan.broker.calnevan.pairing.NetCalnevanInitiativePairingService;
import org.calnevan.broker.bidibser.CalnevanRawMessageHandler;
import org.calnevan.broker.bidibser.CalnevanSerialHostAdapterService;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.CalnevanInboundTransformer;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.ip.tcp.connection.AbstractConnectionFactory;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;

/**
 * The class, with all its beans and flows, is registered only when calnevan-system.default-role
 * equals Avatar; any other value or a missing property leaves these flows out.
 */
@Configuration
@ConditionalOnProperty(name = "calnevan-system.default-role", havingValue = "Avatar")
public class CalnevanBrokerAvatarConfiguration {

	/**
	 * Where several beans share the MessageChannel or MessageHandler type, Spring picks one by
	 * matching the field name to a bean name, so renaming a field can change which bean is
	 * injected or make startup fail.
	 */
	@Autowired
	private MessageChannel localSimpleChannel;

	@Autowired
	private MessageChannel downstreamInboundHostChannel;

	@Autowired
	private MessageChannel upstreamOutboundHostChannel;

	@Autowired
	private MessageChannel upstreamInboundCalnevanSerialChannel;

	@Autowired
	private AbstractConnectionFactory upstreamOutboundHostConnectionFactory;

	@Autowired
	private MessageHandler unknownMessageHandler;

	@Autowired
	private MessageHandler ignoreMessageHandler;

	@Autowired
	private CalnevanDescriptorService descriptorService;

	@Autowired
	private CalnevanMasterDataService masterDataService;

	@Autowired
	private CalnevanParticipantService participantService;

	@Autowired
	private NetCalnevanAcceptClientService acceptClientService;

	@Autowired
	private NetCalnevanInitiativePairingService initiativePairingService;

	@Autowired
	private CalnevanSerialHostAdapterService serialHostAdapterService;

	@Autowired
	private CalnevanSurveillanceService surveillanceService;

	@Bean
	IntegrationFlow downstreamInboundAvatarFlow() {
		// process from downstream to upstream
		return IntegrationFlow
		// listen for messages from downstream host
			.from(downstreamInboundHostChannel).transform(new CalnevanInboundTransformer(
					// the bag factory is used to select the correct bag implementation
					new CalnevanBagDownstreamAvatarFactory(descriptorService, masterDataService, participantService,
							acceptClientService, initiativePairingService, surveillanceService),
					// define the constant prefix of the transformed message
					"IN_HOST"))
			.route(CalnevanBag.class, (bag) -> {
				// The transformer has already turned the payload into a CalnevanBag, so the bag
				// alone chooses the OutgoingRoute, and each of the four mapped values has its own
				// subflow.
				return bag.route();
			}, m -> m
				.subFlowMapping(OutgoingRoute.RawMessage,
						f -> f.handle(message -> rawMessageHandler().handleRawMessage(message)))
				.subFlowMapping(OutgoingRoute.Pairing,
						msg -> msg.handle(downstreamAvatarConnectionHandler()))
				.subFlowMapping(OutgoingRoute.UnknownMessage, msg -> msg.handle(unknownMessageHandler))
				.subFlowMapping(OutgoingRoute.IgnoreMessage, msg -> msg.handle(ignoreMessageHandler)))
			.get();
	}

	@Bean
	NetCalnevanConnectionHandler downstreamAvatarConnectionHandler() {
		// Gets the same upstream outbound channel and local channel as the raw-message handler,
		// plus the upstream connection factory, so both handlers work on the same channels.
		return new NetCalnevanDownstreamAvatarConnectionHandler(descriptorService, masterDataService, participantService,
					acceptClientService, initiativePairingService, surveillanceService,
					upstreamOutboundHostConnectionFactory, upstreamOutboundHostChannel, localSimpleChannel);
	}

	@Bean
	CalnevanRawMessageHandler rawMessageHandler() {
		// Calls to this method from the flows go through the Spring configuration proxy, so every
		// subflow reaches this one singleton handler rather than a new instance.
		return new CalnevanRawMessageHandler(upstreamOutboundHostChannel, localSimpleChannel);
	}

	@Bean
	IntegrationFlow upstreamInboundRawFlow() {
		return IntegrationFlow.from(upstreamInboundCalnevanSerialChannel).route(byte[].class,
		// split messages to local and remote
				(byte[] payload) -> {
					// Only the true and false keys are mapped, so this local check alone splits
					// the serial traffic between the adapter service and the raw-message handler.
					return CalnevanMessageUtils.isLocalMessage(payload);
				},
		// sub flow for local messages
				f -> f.subFlowMapping(true,
						sf -> sf.handle(message -> serialHostAdapterService.handleLocalAvatarMessage(message)))
					// sub flow for messages to handle
					.subFlowMapping(false,
							sf -> sf.handle(message -> rawMessageHandler().handleMessage(message))))
			.get();
	}

	@Bean
	IntegrationFlow localSimpleFlowAvatar() {
		// Each local simple message reaches both handlers: the first publish-subscribe channel
		// hands it to the raw-message handler's subscriber and also passes it along the flow to
		// the second, which hands it to the downstream connection handler. Both casts need a
		// CalnevanLocalSimpleMessage payload, otherwise a ClassCastException is thrown.
		return IntegrationFlow.from(localSimpleChannel)
				.publishSubscribeChannel(c -> c.subscribe(
					// upstream messages
					f -> f.handle(m -> rawMessageHandler().handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload()))))

				.publishSubscribeChannel(c -> c.subscribe(
					// downstream messages
					f -> f.handle(
							m -> downstreamAvatarConnectionHandler()
									.handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload()))))
				.get();
	}
}
