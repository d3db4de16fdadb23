/*
 * Wires the Spring Integration flows that run when the property calnevan-system.default-role is
 * Hub. Bytes on downstreamInboundHostChannel are split by whether they carry an interface address:
 * those become bags routed by their route value to downstream, upstream, pairing, unknown or
 * ignore handlers, while the rest go to the downstream node handler as local or node messages.
 * Serial input and TCP node input are likewise turned into bags and routed, and outbound node
 * messages reach TCP through the ToTCP gateway and the client router. localSimpleChannel hands
 * each local simple message to eight subscribers, so several services react to the same event.
 */
package org.calnevan.broker.main;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.in.downstream.CalnevanBagDownstreamHubFactory;
import org.calnevan.broker.calnevan.in.upstream.CalnevanBagUpstreamCalnevanSerFactory;
import org.calnevan.broker.calnevan.in.upstream.CalnevanBagUpstreamNodeFactory;
import org.calnevan.broker.calnevan.pairing.NetCalnevanAcceptClientService;
import org.calnevan.broker.calnevan.pairing.NetCalnevanDownstreamHubConnectionHandler;
import org.calnevan.broker.calnevan.pairing.NetCalnevanInitiativePairingService;
import org.calnevan.broker.calnevan.pairing.NetCalnevanUpstreamConnectionHandler;
import org.calnevan.broker.bidibser.CalnevanSerialHostAdapterService;
import org.calnevan.broker.hub.CalnevanDownstreamHubHandler;
import org.calnevan.broker.hub.CalnevanDownstreamNodeHandler;
import org.calnevan.broker.hub.CalnevanUpstreamHubHandler;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.broker.services.CalnevanTcpClientRouter;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.CalnevanInboundTransformer;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.CalnevanOutboundTransformer;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanFeatureService;
import org.calnevan.springbidib.services.CalnevanHubService;
import org.calnevan.springbidib.services.CalnevanMediaService;
import org.calnevan.springbidib.services.CalnevanOutChannelAdapter;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.integration.annotation.MessagingGateway;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.dsl.context.IntegrationFlowContext;
import org.springframework.integration.ip.tcp.connection.AbstractConnectionFactory;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.handler.annotation.Header;

@Configuration
@ConditionalOnProperty(name = "calnevan-system.default-role", havingValue = "Hub")
public class CalnevanBrokerHubConfiguration {

    /**
     * Sound file passed only to the media service bean.
     */
    @Value("classpath:media/Windows_Standard.wav")
    private Resource soundResource;

    /**
     * Falls back to localhost when the property is unset, and the port below falls back to 0.
     */
    @Value("${connection.host.address:localhost}")
    private String hostAddressDefault;

    @Value("${connection.host.port:0}")
    private int hostPortDefault;

    /**
     * Used to fetch the ToTCP gateway proxy, which is generated from the interface at the end of
     * this class and has no bean method of its own here.
     */
    @Autowired
    private ApplicationContext ctx;

    @Autowired
    private MessageChannel downstreamInboundHostChannel;

    @Autowired
    private MessageChannel localSimpleChannel;

    @Autowired
    private MessageChannel upstreamInboundCalnevanSerialChannel;

    @Autowired
    private MessageChannel upstreamOutboundHostChannel;

    @Autowired
    private AbstractConnectionFactory upstreamOutboundHostConnectionFactory;

    @Autowired
    private IntegrationFlowContext flowContext;

    @Autowired
    private MessageHandler ignoreMessageHandler;

    @Autowired
    private MessageHandler unknownMessageHandler;

    @Autowired
    private CalnevanDescriptorService descriptorService;

    @Autowired
    private CalnevanMasterDataService masterDataService;

    @Autowired
    private CalnevanParticipantService participantService;

    @Autowired
    private NetCalnevanAcceptClientService acceptClientService;

    @Autowired
    private CalnevanBrokerSystemService brokerSystemService;

    @Autowired
    private CalnevanFeatureService featureService;

    @Autowired
    private NetCalnevanInitiativePairingService initiativePairingService;

    @Autowired
    private CalnevanSerialHostAdapterService serialHostAdapterService;

    @Autowired
    private CalnevanSurveillanceService surveillanceService;

    @Bean
    IntegrationFlow downstreamInboundHostFlow() {
        // The first route asks CalnevanMessageUtils.isInterfaceAddress about the raw bytes. If it
        // is true, the bytes become a bag tagged "IN_HOST", and the bag's own route() picks one of
        // five handlers. If it is false, a second test on the bytes sends local messages and node
        // messages to separate methods of the same downstream node handler.
        return IntegrationFlow.from(downstreamInboundHostChannel)
            .route(byte[].class, p -> CalnevanMessageUtils.isInterfaceAddress(p),
                f -> f.subFlowMapping(true,
                    sf -> sf
                        .transform(new CalnevanInboundTransformer(new CalnevanBagDownstreamHubFactory(descriptorService,
                            masterDataService, participantService, acceptClientService, featureService, hubService(),
                            initiativePairingService, nodeTabService(), surveillanceService), "IN_HOST"))
                        .route(CalnevanBag.class, bag -> bag.route(),
                            m -> m.subFlowMapping(OutgoingRoute.DownstreamMessage,
                                sm -> sm.handle(new CalnevanDownstreamHubHandler(nodeTabService())))
                                .subFlowMapping(OutgoingRoute.UpstreamMessage,
                                    sm -> sm.handle(upstreamInboundHubHandler()))
                                .subFlowMapping(OutgoingRoute.Pairing,
                                    sm -> sm.handle(downstreamHubConnectionHandler()))
                                .subFlowMapping(OutgoingRoute.UnknownMessage, sm -> sm.handle(unknownMessageHandler))
                                .subFlowMapping(OutgoingRoute.IgnoreMessage, sm -> sm.handle(ignoreMessageHandler))))
                    .subFlowMapping(false,
                        sf -> sf.route(byte[].class, p -> CalnevanMessageUtils.isLocalMessage(p),
                            fl -> fl
                                .subFlowMapping(true, sfl -> sfl.handle(message -> {
                                    // this is a local message for node 0.0 and goes to the associated handler
                                    // directly
                                    downstreamNodeHandler().handleLocalMessage(message);
                                }))
                                .subFlowMapping(false, sfl -> {
                                    // Any non-interface message that is not local ends here and
                                    // goes to handleMessage.
                                    sfl.handle(message -> {
                                        // this is a node message - addressed with 0.0.<uid> -> forward it to the components
                                        downstreamNodeHandler().handleMessage(message);
                                    });

                                }))))
            .get();

    }

    /**
     * Handles pairing bags that come from the host side and also subscribes to local simple
     * messages. It gets the upstream TCP connection factory and channel, so it can act on the
     * upstream host link.
     */
    @Bean
    NetCalnevanConnectionHandler downstreamHubConnectionHandler() {
        return new NetCalnevanDownstreamHubConnectionHandler(
            descriptorService, masterDataService, participantService, acceptClientService, initiativePairingService,
            surveillanceService, upstreamOutboundHostConnectionFactory, upstreamOutboundHostChannel, localSimpleChannel);
    }

    /**
     * Shares the "IN_HOST" label with the inbound transformer above and sends its output to
     * upstreamOutboundHostChannel.
     */
    @Bean
    CalnevanDownstreamNodeHandler downstreamNodeHandler() {
        return new CalnevanDownstreamNodeHandler(nodeTabService(), "IN_HOST", upstreamOutboundHostChannel);
    }

    /**
     * Single "OUT_NODE" transformer shared by the TCP client router and the local simple fan-out,
     * so both see the same instance.
     */
    @Bean
    CalnevanOutboundTransformer downstreamOutboundNodeTransformer() {
        return new CalnevanOutboundTransformer("OUT_NODE");
    }

    /**
     * The lambda flow's input channel is named "toTcp.input", the default request channel of
     * ToTCP, so every ToTCP.send call enters here and is handed to the router.
     */
    @Bean
    IntegrationFlow toTcp() {
        return f -> f
            .route(tcpClientRouter());
    }

    /**
     * Receives upstreamInboundNodeChannel, so messages it places there pass through
     * upstreamInboundNodeFlow. It also receives the flow context and the local simple channel.
     */
    @Bean
    CalnevanTcpClientRouter tcpClientRouter() {
        return new CalnevanTcpClientRouter(downstreamOutboundNodeTransformer(), upstreamConnectionHandler(),
            flowContext, upstreamInboundNodeChannel(), localSimpleChannel);
    }

    @Bean
    IntegrationFlow upstreamInboundCalnevanSerialFlow() {
        // Serial input is turned into a bag tagged "IN_SER". Whether the bag's input bytes are a
        // local message decides if the local hub service or the upstream hub handler gets it.
        return IntegrationFlow.from(upstreamInboundCalnevanSerialChannel)
            .transform(new CalnevanInboundTransformer(
                new CalnevanBagUpstreamCalnevanSerFactory(nodeTabService(), hubService()), "IN_SER"))
            .route(CalnevanBag.class, bag -> CalnevanMessageUtils.isLocalMessage(bag.message().input()),
                f -> f.subFlowMapping(true, sf -> {
                    // this is a local message for node 0.0 and goes to the associated handler
                    // directly
                    sf.handle(message -> {
                        // Local serial messages bypass the hub handler and go to the serial host
                        // adapter service.
                        serialHostAdapterService.handleLocalHubMessage(message);
                    });
                }).subFlowMapping(false, sf -> {
                    // All non-local serial messages go upstream through the shared hub handler.
                    sf.handle(upstreamInboundHubHandler());
                })
            )

            .get();
    }

    /**
     * One handler serves the host, serial and node flows, and it writes through
     * upstreamConnectionAdapter.
     */
    @Bean
    CalnevanUpstreamHubHandler upstreamInboundHubHandler() {
        return new CalnevanUpstreamHubHandler(hubService(), upstreamConnectionAdapter());
    }

    /**
     * A DirectChannel runs upstreamInboundNodeFlow on the thread that sends to it.
     */
    @Bean
    MessageChannel upstreamInboundNodeChannel() {
        return new DirectChannel();
    }

    @Bean
    IntegrationFlow upstreamInboundNodeFlow() {
        // Node input becomes a bag tagged "IN_NODE". Unlike the host flow, there is no
        // DownstreamMessage mapping here, and pairing bags go to the upstream connection handler
        // instead of the downstream one.
        return IntegrationFlow.from(upstreamInboundNodeChannel())
            .transform(new CalnevanInboundTransformer(new CalnevanBagUpstreamNodeFactory(descriptorService, masterDataService,
                participantService, acceptClientService, hubService(), initiativePairingService, nodeTabService(), surveillanceService), "IN_NODE"))
            .route(CalnevanBag.class, bag -> bag.route(), m -> m
                .subFlowMapping(OutgoingRoute.UpstreamMessage, msg -> msg.handle(upstreamInboundHubHandler()))
                .subFlowMapping(OutgoingRoute.Pairing, msg -> msg.handle(upstreamConnectionHandler()))
                .subFlowMapping(OutgoingRoute.UnknownMessage, msg -> msg.handle(unknownMessageHandler))
                .subFlowMapping(OutgoingRoute.IgnoreMessage, msg -> msg.handle(ignoreMessageHandler)))
            .get();
    }

    /**
     * Used both as the pairing handler for node input and by the TCP client router, and it also
     * subscribes to local simple messages.
     */
    @Bean
    NetCalnevanConnectionHandler upstreamConnectionHandler() {
        return new NetCalnevanUpstreamConnectionHandler(descriptorService, masterDataService, participantService,
            acceptClientService, initiativePairingService, surveillanceService, localSimpleChannel);
    }

    @Bean
    IntegrationFlow localSimpleFlowHub() {

        // Each chained publishSubscribeChannel adds one subscriber and passes the message on, so
        // every local simple message is delivered to all eight handlers in turn. Each handler
        // casts the payload, so only CalnevanLocalSimpleMessage payloads may be sent to
        // localSimpleChannel.
        return IntegrationFlow
            .from(localSimpleChannel)
            .publishSubscribeChannel(c -> c
                .subscribe(
                    f -> f.handle(
                        m -> downstreamOutboundNodeTransformer().handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload())))
            )
            .publishSubscribeChannel(c -> c.subscribe(f -> f
                .handle(m -> upstreamConnectionHandler().handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload())))
            )
            .publishSubscribeChannel(
                c -> c.subscribe(f -> f.handle(m -> nodeTabService().handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload())))
            )
            .publishSubscribeChannel(
                c -> c.subscribe(f -> f.handle(m -> tcpClientRouter().handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload())))
            )
            .publishSubscribeChannel(
                c -> c.subscribe(f -> f.handle(m -> hubService().handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload())))
            )
            .publishSubscribeChannel(
                c -> c.subscribe(f -> f
                    .handle(m -> mediaService().handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload())))
            )
            .publishSubscribeChannel(
                c -> c.subscribe(f -> f.handle(
                    m -> brokerSystemService.handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload())))
            )
            .publishSubscribeChannel(
                c -> c.subscribe(f -> f
                    .handle(m -> downstreamHubConnectionHandler().handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload())))
            )
            .get();
    }

    @Bean
    CalnevanNodeTabService nodeTabService() {
        // The gateway proxy is looked up when this bean is created and is kept by the node tab
        // service for sending to TCP.
        ToTCP downstreamGateway = ctx.getBean(ToTCP.class);

        return new CalnevanNodeTabService(descriptorService, hubService(), downstreamGateway, localSimpleChannel,
            masterDataService.getNetCalnevanSignature());
    }

    /**
     * Sends through the upstream adapter and publishes on localSimpleChannel, and it also consumes
     * messages from that channel in the fan-out above.
     */
    @Bean
    CalnevanHubService hubService() {
        return new CalnevanHubService(upstreamConnectionAdapter(), localSimpleChannel);
    }

    @Bean
    CalnevanMediaService mediaService() {
        return new CalnevanMediaService(soundResource);
    }

    /**
     * Wraps upstreamOutboundHostChannel. The hub service and the upstream hub handler both get
     * this same adapter instance.
     */
    @Bean
    CalnevanOutChannelAdapter upstreamConnectionAdapter() {
        return new CalnevanOutChannelAdapter(upstreamOutboundHostChannel);
    }

    // ------------------------------------------------------------------------------------------
    @MessagingGateway(defaultRequestChannel = "toTcp.input")
    public interface ToTCP {

        /**
         * The four headers travel with the message to the TCP client router.
         */
        void send(CalnevanMessageOut msgOut, @Header("discoveryKey") String discoveryKey,
            @Header("hostName") String hostName, @Header("port") Integer port,
            @Header("hostAddress") String hostAddress);
    }

}
