/*
 * Creates and tracks one outbound TCP client flow for each discovered node, keyed by the
 * discoveryKey header. The first message for a key builds a connection factory, a sender and a
 * receiver that share it, and registers them as a dynamic flow. The router then stores the
 * registration and announces the flow's input channel to the connection handler; later messages
 * for that key go straight to that channel. A lost-node message removes and destroys the flow, so
 * the next message for the key builds a fresh one. Both paths synchronize on the router.
 */
package org.calnevan.broker.services;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.local.CalnevanLocalGuestEntryConnectMessage;
import org.calnevan.springbidib.calnevan.in.CalnevanDeserializer;
import org.calnevan.springbidib.calnevan.out.CalnevanOutboundTransformer;
import org.calnevan.springbidib.local.CalnevanLocalNodeLostDiscoveredMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageHandler;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.dsl.context.IntegrationFlowContext;
import org.springframework.integration.dsl.context.IntegrationFlowContext.IntegrationFlowRegistration;
import org.springframework.integration.ip.tcp.TcpReceivingChannelAdapter;
import org.springframework.integration.ip.tcp.TcpSendingMessageHandler;
import org.springframework.integration.ip.tcp.connection.TcpNetClientConnectionFactory;
import org.springframework.integration.router.AbstractMessageRouter;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

/**
 * Routes the messages to the nodes found by discovery: one TCP client flow per node, registered when its first
 * message comes, and removed when the node is lost.
 */
public class CalnevanTcpClientRouter extends AbstractMessageRouter
    implements CalnevanLocalSimpleMessageHandler, CalnevanLocalSimpleMessageSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanTcpClientRouter.class);

    private final CalnevanOutboundTransformer outboundTransformer;
    private final NetCalnevanConnectionHandler connectionHandler;
    private final IntegrationFlowContext flowContext;
    private final MessageChannel inboundChannel;
    private final MessageChannel localSimpleChannel;

    /**
     * Maps each discovery key to its registered flow. A plain HashMap is used, and every access to
     * it is inside a synchronized method.
     */
    private final Map<String, IntegrationFlowRegistration> subFlows = new HashMap<>();

    public CalnevanTcpClientRouter(CalnevanOutboundTransformer outboundTransformer,
        NetCalnevanConnectionHandler connectionHandler, IntegrationFlowContext flowContext, MessageChannel inboundChannel,
        MessageChannel localSimpleChannel) {
        this.outboundTransformer = outboundTransformer;
        this.connectionHandler = connectionHandler;
        this.flowContext = flowContext;
        this.inboundChannel = inboundChannel;
        this.localSimpleChannel = localSimpleChannel;
    }

    @Override
    protected synchronized Collection<MessageChannel> determineTargetChannels(Message<?> message) {
        // A message for a new key must also carry hostAddress and port headers. A missing port
        // header is unboxed to int and throws NullPointerException.
        String discoveryKey = message.getHeaders().get("discoveryKey", String.class);
        IntegrationFlowRegistration registration = subFlows.get(discoveryKey);
        if (registration == null) {
            registration = createSubFlow(discoveryKey, message.getHeaders().get("hostAddress", String.class),
                message.getHeaders().get("port", Integer.class));
        }
        return Collections.singletonList(registration.getInputChannel());
    }

    private IntegrationFlowRegistration createSubFlow(String discoveryKey, String hostAddress, int port) {
        LOGGER.info("create TCP client flow to {}:{} for {}", hostAddress, port, discoveryKey);
        TcpNetClientConnectionFactory connectionFactory = new TcpNetClientConnectionFactory(hostAddress, port);
        // Connection ids use the IP address and skip the reverse host name lookup.
        connectionFactory.setLookupHost(false);
        // One instance serves both directions: incoming frames are read as a length byte plus
        // body, and outgoing bytes are written unchanged.
        CalnevanDeserializer deAndSerializer = new CalnevanDeserializer();
        connectionFactory.setSerializer(deAndSerializer);
        connectionFactory.setDeserializer(deAndSerializer);

        TcpSendingMessageHandler sender = new TcpSendingMessageHandler();
        sender.setConnectionFactory(connectionFactory);
        // The sender and the receiver share one factory, so replies arriving on the connection the
        // sender opens are passed to the inbound channel.
        TcpReceivingChannelAdapter receiver = new TcpReceivingChannelAdapter();
        receiver.setConnectionFactory(connectionFactory);
        receiver.setOutputChannel(inboundChannel);

        // The outbound transformer turns each outgoing message into bytes before the sender writes
        // them.
        IntegrationFlow flow = f -> f.transform(outboundTransformer).handle(sender);
        // The factory and the receiver are added as beans of the registration, so removing the
        // registration by its id also stops and discards them.
        IntegrationFlowRegistration registration = flowContext.registration(flow)
            .id("tcpClient." + discoveryKey).addBean(connectionFactory).addBean(receiver).register();
        // Stored so that later messages with the same key reuse this flow rather than opening
        // another connection.
        subFlows.put(discoveryKey, registration);

        // the connection handler answers the node on this flow
        sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalGuestEntryConnectMessage(
            hostAddress + ":" + port, registration.getInputChannel(), connectionHandler));
        return registration;
    }

    @Override
    public synchronized void handleLocalSimpleMessage(CalnevanLocalSimpleMessage localMessage) {
        if (localMessage instanceof CalnevanLocalNodeLostDiscoveredMessage lostMessage) {
            // An unknown key does nothing. After a removal, the next message for the same key
            // creates a new flow with a new connection.
            IntegrationFlowRegistration registration = subFlows.remove(lostMessage.key());
            if (registration != null) {
                LOGGER.info("remove TCP client flow for {}", lostMessage.key());
                flowContext.remove(registration.getId());
            }
        }
    }
}
