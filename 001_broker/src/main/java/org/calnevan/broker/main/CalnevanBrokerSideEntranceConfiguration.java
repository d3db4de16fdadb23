/*
 * Runs a TCP server on the side-entrance port for a system in the Hub role and wires both
 * directions of traffic through it. Incoming frames are decoded by the shared codec, turned into
 * bags by the inbound transformer and routed by each bag's route value to the upstream, pairing,
 * unknown or ignore handler. Outgoing messages enter serverOutboundNodeChannel, are transformed
 * and written through the same server connection factory, so they go back over the connections
 * that clients opened. The pairing connection handler also receives the local simple messages
 * published on localSimpleChannel.
 */
package org.calnevan.broker.main;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.in.upstream.CalnevanBagUpstreamNodeFactory;
import org.calnevan.broker.calnevan.pairing.NetCalnevanAcceptClientService;
import org.calnevan.broker.calnevan.pairing.NetCalnevanInitiativePairingService;
import org.calnevan.broker.calnevan.pairing.NetCalnevanServerNodeConnectionHandler;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.CalnevanDeserializer;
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
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.ip.tcp.TcpReceivingChannelAdapter;
import org.springframework.integration.ip.tcp.TcpSendingMessageHandler;
import org.springframework.integration.ip.tcp.connection.AbstractServerConnectionFactory;
import org.springframework.integration.ip.tcp.connection.TcpNetServerConnectionFactory;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;

/**
 * This configuration provides all objects required for receiving data outside of system started as hub
 */
@Configuration
@ConditionalOnProperty(name = "calnevan-system.default-role", havingValue = "Hub")
public class CalnevanBrokerSideEntranceConfiguration {

    /**
     * Without the property the server listens on port 62874.
     */
    @Value("${connection.side-entrance.port:62874}")
    private int sideEntrancePortDefault;

    // hub specific stuff

    @Autowired
    private MessageChannel localSimpleChannel;

    /**
     * Several MessageHandler beans exist, so Spring picks each candidate by matching the field
     * name to a bean name; renaming one of these fields changes which handler is injected.
     */
    @Autowired
    private MessageHandler ignoreMessageHandler;

    @Autowired
    private MessageHandler upstreamInboundHubHandler;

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
    private CalnevanHubService hubService;

    @Autowired
    private NetCalnevanInitiativePairingService initiativePairingService;

    @Autowired
    private CalnevanNodeTabService nodeTabService;

    @Autowired
    private CalnevanSurveillanceService surveillanceService;

    @Bean
    MessageChannel serverInboundNodeChannel() {
        // A DirectChannel runs the transform and the routing on the thread that delivers the frame
        // from the socket, so a slow handler delays reading from that connection.
        return new DirectChannel();
    }

    /**
     * side entrance receiver flow to process a message and route it to the matching handler.
     *
     * @return the flow
     */
    @Bean
    IntegrationFlow serverInboundNodeFlow() {
        // The bag factory gets every service that an upstream bag may need to act on, and the
        // IN_SIDE label tags this transformer. Each OutgoingRoute value that a bag returns selects
        // one of the four sub-flows below, and the Pairing value reaches the connection-handler
        // singleton.
        return IntegrationFlow.from(serverInboundNodeChannel())
            // convert to CalnevanBag
            .transform(new CalnevanInboundTransformer(
                new CalnevanBagUpstreamNodeFactory(descriptorService, masterDataService, participantService,
                    acceptClientService, hubService, initiativePairingService, nodeTabService, surveillanceService),
                "IN_SIDE"))
            .route(CalnevanBag.class, CalnevanBag::route, m -> m
                .subFlowMapping(OutgoingRoute.UpstreamMessage, msg -> msg.handle(upstreamInboundHubHandler))

                .subFlowMapping(OutgoingRoute.Pairing, msg -> msg.handle(serverNodeConnectionHandler()))

                .subFlowMapping(OutgoingRoute.UnknownMessage, msg -> msg.handle(unknownMessageHandler))
                .subFlowMapping(OutgoingRoute.IgnoreMessage, msg -> msg.handle(ignoreMessageHandler)))
            .get();
    }

    /**
     * The parameter is filled by type with the server factory defined below. The receiving adapter
     * and the sending handler share it, so replies can go out on the connections that inbound
     * frames arrived on.
     */
    @Bean
    TcpReceivingChannelAdapter serverInboundNodeFactory(AbstractServerConnectionFactory serverOutboundNodeConnectionFactory) {
        // Connections are then identified by IP address only, with no reverse DNS lookup each time
        // a client connects.
        serverOutboundNodeConnectionFactory.setLookupHost(false);
        TcpReceivingChannelAdapter adapter = new TcpReceivingChannelAdapter();
        adapter.setConnectionFactory(serverOutboundNodeConnectionFactory);
        adapter.setOutputChannel(serverInboundNodeChannel());
        return adapter;
    }

    //
    // The communication data flow specific
    //

    @Bean
    NetCalnevanConnectionHandler serverNodeConnectionHandler() {

        // Inside a @Configuration class, the calls to the factory and channel methods return the
        // singleton beans. The handler therefore writes to the same server connections the adapter
        // reads from.
        return new NetCalnevanServerNodeConnectionHandler(
            this.descriptorService, this.masterDataService,
            this.participantService, this.acceptClientService, this.initiativePairingService,
            this.surveillanceService, serverOutboundNodeConnectionFactory(), serverOutboundNodeChannel(),
            localSimpleChannel);
    }

    @Bean
    MessageChannel serverOutboundNodeChannel() {
        return new DirectChannel();
    }

    @Bean
    IntegrationFlow serverOutboundNodeFlow() {
        return IntegrationFlow.from(serverOutboundNodeChannel())
            .transform(serverOutboundNodeTransformer())
            .handle(serverOutboundNodeSender())
            .get();
    }

    @Bean
    CalnevanOutboundTransformer serverOutboundNodeTransformer() {
        // The OUT_SIDE label mirrors the IN_SIDE label on the inbound transformer.
        return new CalnevanOutboundTransformer("OUT_SIDE");
    }

    @Bean
    MessageHandler serverOutboundNodeSender() {
        TcpSendingMessageHandler tcpSendingMessageHandler = new TcpSendingMessageHandler();

        // With a server connection factory, the handler picks the target connection from the
        // connection-id header of each message, so outbound messages must carry that header.
        tcpSendingMessageHandler.setConnectionFactory(serverOutboundNodeConnectionFactory());

        return tcpSendingMessageHandler;
    }

    @Bean(name = "serverOutboundNodeConnectionFactory")
    TcpNetServerConnectionFactory serverOutboundNodeConnectionFactory() {

        // One codec object serves as serializer and deserializer, so frames are split and written
        // with the same framing rules.
        TcpNetServerConnectionFactory factory = new TcpNetServerConnectionFactory(sideEntrancePortDefault);

        CalnevanDeserializer deAndSerializer = new CalnevanDeserializer();
        factory.setSerializer(deAndSerializer);
        factory.setDeserializer(deAndSerializer);

        return factory;
    }

    @Bean
    IntegrationFlow localSimpleFlowEnhanced() {
        // The payload is cast without a check, so a message on localSimpleChannel that does not
        // carry a CalnevanLocalSimpleMessage fails with a ClassCastException inside this
        // subscriber.
        return IntegrationFlow.from(localSimpleChannel)
            .publishSubscribeChannel(c -> c
                .subscribe(f -> f
                    .handle(m -> serverNodeConnectionHandler()
                        .handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload()))))
            .get();
    }

}
