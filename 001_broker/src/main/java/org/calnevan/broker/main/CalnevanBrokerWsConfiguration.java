/*
 * Builds the broker's WebSocket endpoint, and all of it exists only when
 * calnevan-system.default-role is Hub. Clients connect to a ServerWebSocketContainer on the
 * configured path, and its inbound adapter dispatches through a single sub-protocol handler, with
 * frames from serverFlow parked on requestsChannel. Messages on serverInboundWsChannel become
 * CalnevanBag objects, and each bag's route sends it to the hub, pairing, unknown or ignore
 * handler. The connection handler writes replies to serverOutboundWsChannel, which are transformed
 * and pushed back through the same sub-protocol handler, and it also receives what is published on
 * localSimpleChannel.
 */
package org.calnevan.broker.main;

import java.util.List;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.in.upstream.CalnevanBagUpstreamNodeFactory;
import org.calnevan.broker.calnevan.pairing.NetCalnevanAcceptClientService;
import org.calnevan.broker.calnevan.pairing.NetCalnevanInitiativePairingService;
import org.calnevan.broker.calnevan.pairing.NetCalnevanServerWsConnectionHandler;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.broker.webbidib.CalnevanWsHandshakeInterceptor;
import org.calnevan.broker.webbidib.CalnevanWsSubProtocolHandler;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.CalnevanInboundTransformer;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.out.CalnevanOutboundTransformer;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanHubService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.channel.QueueChannel;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.websocket.ServerWebSocketContainer;
import org.springframework.integration.websocket.inbound.WebSocketInboundChannelAdapter;
import org.springframework.integration.websocket.support.SubProtocolHandlerRegistry;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.web.socket.config.annotation.ServletWebSocketHandlerRegistry;
import org.springframework.web.socket.messaging.SubProtocolHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * Spring configuration for CALNEVAN broker via WS connections.
 */
@ConditionalOnProperty(name = "calnevan-system.default-role", havingValue = "Hub")
@Configuration
public class CalnevanBrokerWsConfiguration {

    /** Default WebCalneVan-protocols */
    @Value("${connection.web-calnevan.protocols:webCalneVan}")
    private List<String> webCalnevanProtocolsDefault;

    /** Default context-path */
    @Value("${connection.web-calnevan.path:calnevan}")
    private String webCalnevanPathDefault;

    /** Default allowed origins */
    @Value("${connection.web-calnevan.origins:https://www.modelrail.example/}")
    private String[] webCalnevanOriginsDefault;

    /** Communication channel to the own services and messages */
    @Autowired
    private MessageChannel localSimpleChannel;

    /**
     * Handler for bags whose route is UpstreamMessage.
     */
    @Autowired
    private MessageHandler upstreamInboundHubHandler;

    /**
     * Handler for bags whose route is IgnoreMessage.
     */
    @Autowired
    private MessageHandler ignoreMessageHandler;

    /**
     * Handler for bags whose route is UnknownMessage.
     */
    @Autowired
    private MessageHandler unknownMessageHandler;

    /**
     * These services all go into the upstream node factory; all but hubService and nodeTabService
     * also go into the server connection handler.
     */
    @Autowired
    private CalnevanDescriptorService descriptorService;

    @Autowired
    private CalnevanMasterDataService masterDataService;

    @Autowired
    private CalnevanParticipantService participantService;

    @Autowired
    private NetCalnevanAcceptClientService acceptClientService;

    @Autowired
    private CalnevanHubService hubService;

    @Autowired
    private NetCalnevanInitiativePairingService initiativePairingService;

    @Autowired
    private CalnevanNodeTabService nodeTabService;

    @Autowired
    private CalnevanSurveillanceService surveillanceService;

    /**
     * Pollable queue that buffers what serverFlow takes from the WebSocket adapter until a
     * consumer polls it.
     */
    @Bean
    MessageChannel requestsChannel() {
        return new QueueChannel();
    }

    /**
     * Applied to every handshake on the container below.
     */
    @Bean
    HandshakeInterceptor handshakeInterceptor() {
        return new CalnevanWsHandshakeInterceptor();
    }

    /**
     * @return the standard Spring WS web-socket registry
     */
    @Bean
    ServletWebSocketHandlerRegistry webSocketHandler() {
        return new ServletWebSocketHandlerRegistry();
    }

    /**
     * Configure the ServerWebSocketContainer
     *
     * @return the ServerWebSocketContainer using the last '@Bean' WS handler
     */
    @Bean
    ServerWebSocketContainer serverWebSocketContainer() {
        // Origins outside the configured list are refused during the handshake, before any
        // sub-protocol handling.
        final ServerWebSocketContainer serverWebSocketContainer =
            new ServerWebSocketContainer(new String[] { this.webCalnevanPathDefault })
                .setAllowedOrigins(this.webCalnevanOriginsDefault)
                .setInterceptors(new HandshakeInterceptor[] { this.handshakeInterceptor() });
        // Hands over the registry so the container registers its own handler under the configured
        // path.
        serverWebSocketContainer.registerWebSocketHandlers(this.webSocketHandler());
        return serverWebSocketContainer;
    }

    /**
     * Direct channel, so a send runs serverInboundWsFlow's transform and routing synchronously on
     * the sender's thread.
     */
    @Bean
    MessageChannel serverInboundWsChannel() {
        return new DirectChannel();
    }

    @Bean
    SubProtocolHandler defaultProtocolHandler() {
        // Spring proxies these @Bean calls, so the connection handler passed here is the same
        // instance used for the Pairing route and for local messages.
        return new CalnevanWsSubProtocolHandler(this.webCalnevanProtocolsDefault,
            this.serverWsConnectionHandler(), this.serverInboundWsChannel(), this.localSimpleChannel);
    }

    @Bean
    WebSocketInboundChannelAdapter webSocketInboundChannelAdapter() {
        // The registry holds this handler as its default entry and has no other.
        final SubProtocolHandlerRegistry registry = new SubProtocolHandlerRegistry(this.defaultProtocolHandler());
        return new WebSocketInboundChannelAdapter(this.serverWebSocketContainer(), registry);
    }

    @Bean
    IntegrationFlow serverFlow() {
        // Everything the adapter emits is queued on requestsChannel.
        return IntegrationFlow.from(this.webSocketInboundChannelAdapter()).channel(this.requestsChannel()).get();
    }

    @Bean
    IntegrationFlow serverInboundWsFlow() {
        // Each bag's route() picks the branch; for example, a bag routed as Pairing reaches the
        // same connection handler that sends replies outbound.
        return IntegrationFlow.from(this.serverInboundWsChannel())
            .transform(new CalnevanInboundTransformer(
                new CalnevanBagUpstreamNodeFactory(this.descriptorService, this.masterDataService,
                    this.participantService, this.acceptClientService, this.hubService,
                    this.initiativePairingService, this.nodeTabService, this.surveillanceService),
                "IN_WS"))
            .route(CalnevanBag.class, bag -> bag.route(),
                m -> m.subFlowMapping(OutgoingRoute.UpstreamMessage,
                    f -> f.handle(this.upstreamInboundHubHandler))
                    .subFlowMapping(OutgoingRoute.Pairing,
                        f -> f.handle(this.serverWsConnectionHandler()))
                    .subFlowMapping(OutgoingRoute.UnknownMessage,
                        f -> f.handle(this.unknownMessageHandler))
                    .subFlowMapping(OutgoingRoute.IgnoreMessage, f -> f.handle(this.ignoreMessageHandler)))
            .get();
    }

    @Bean
    NetCalnevanConnectionHandler serverWsConnectionHandler() {
        // Replies are sent to serverOutboundWsChannel; local notifications go to
        // localSimpleChannel.
        return new NetCalnevanServerWsConnectionHandler(
            this.descriptorService, this.masterDataService, this.participantService, this.acceptClientService,
            this.initiativePairingService, this.surveillanceService, this.serverOutboundWsChannel(),
            this.localSimpleChannel);
    }

    /**
     * Direct channel, so an outbound send is transformed and written to the client on the sending
     * thread.
     */
    @Bean
    MessageChannel serverOutboundWsChannel() {
        return new DirectChannel();
    }

    @Bean
    IntegrationFlow serverOutboundWsFlow() {
        // The cast is needed because the bean is declared as SubProtocolHandler, while
        // handleMessageToClient belongs to the concrete class.
        return IntegrationFlow.from(this.serverOutboundWsChannel())
            .transform(this.serverOutboundWsTransformer())
            .handle(message -> ((CalnevanWsSubProtocolHandler) this.defaultProtocolHandler()).handleMessageToClient(message)
            )
            .get();
    }

    @Bean
    CalnevanOutboundTransformer serverOutboundWsTransformer() {
        // Kept as its own bean so serverOutboundWsFlow uses one container-managed instance.
        return new CalnevanOutboundTransformer("OUT_WS");
    }

    @Bean
    IntegrationFlow localSimpleFlowEnhancedWs() {
        // The connection handler subscribes to a publish-subscribe branch of localSimpleChannel;
        // payloads there must be CalnevanLocalSimpleMessage or the cast throws ClassCastException.
        return IntegrationFlow.from(this.localSimpleChannel).publishSubscribeChannel(
            c -> c.subscribe((f -> f.handle(m -> this.serverWsConnectionHandler()
                .handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload())))))
            .get();
    }
}
