/*
 * Carries netBiDiB messages in binary WebSocket frames. Each binary frame from a client is copied
 * into a byte array and sent to the inbound channel, with the session id in the ip_connectionId
 * header. Replies find their session again through that header and the session map. When a session
 * starts, it is registered, announced to the connection handler as a guest entry, and a connect
 * event is published. When it ends, it is unregistered and a disconnect event is published.
 */
package org.calnevan.broker.webbidib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.local.CalnevanLocalGuestEntryConnectMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.messaging.SessionConnectEvent;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;
import org.springframework.web.socket.messaging.SubProtocolHandler;

/**
 * webBiDiB: netBiDiB messages in binary WebSocket frames. Each session is a connection of the WS connection handler;
 * its start and end are published as session events.
 */
public class CalnevanWsSubProtocolHandler
    implements SubProtocolHandler, ApplicationEventPublisherAware, CalnevanLocalSimpleMessageSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanWsSubProtocolHandler.class);
    /**
     * Has the same name as the connection id header of Spring Integration's IP support.
     */
    private static final String CONNECTION_ID = "ip_connectionId";

    private final List<String> protocols;
    private final NetCalnevanConnectionHandler connectionHandler;
    private final MessageChannel inboundChannel;
    private final MessageChannel localSimpleChannel;
    /**
     * The WebSocket container adds and removes sessions while replies look them up, so a
     * concurrent map is used.
     */
    private final Map<String, WebSocketSession> sessions = new ConcurrentHashMap<>();
    /**
     * Stays null until Spring calls setApplicationEventPublisher. Both session callbacks
     * dereference it.
     */
    private ApplicationEventPublisher eventPublisher;

    public CalnevanWsSubProtocolHandler(List<String> protocols, NetCalnevanConnectionHandler connectionHandler,
        MessageChannel inboundChannel, MessageChannel localSimpleChannel) {
        this.protocols = protocols;
        this.connectionHandler = connectionHandler;
        this.inboundChannel = inboundChannel;
        this.localSimpleChannel = localSimpleChannel;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.eventPublisher = applicationEventPublisher;
    }

    /**
     * @return the protocols in lower case, as the handshake looks each asked protocol up (the registry ignores case)
     */
    @Override
    public List<String> getSupportedProtocols() {
        // For example, a configured netBiDiB is offered as netbidib.
        return protocols.stream().map(String::toLowerCase).toList();
    }

    @Override
    public void handleMessageFromClient(WebSocketSession session, WebSocketMessage<?> message, MessageChannel outputChannel) {
        if (message instanceof BinaryMessage binaryMessage) {
            ByteBuffer buffer = binaryMessage.getPayload();
            // Copies only the bytes from the buffer's current position to its limit, so the array
            // holds exactly the frame's payload.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            inboundChannel.send(MessageBuilder.withPayload(bytes).setHeader(CONNECTION_ID, session.getId()).build());
        } else {
            // Text and other frames are dropped. Only the hash code of the session id is logged.
            LOGGER.warn("we accept binary messages only - we ignore it! - {}", session.getId().hashCode());
        }
    }

    @Override
    public void handleMessageToClient(WebSocketSession session, Message<?> message) throws IOException {
        // The payload must be a byte array, and any other type ends in ClassCastException. An
        // empty array sends no frame.
        byte[] payload = (byte[]) message.getPayload();
        if (payload.length > 0) {
            // Synchronized on the session because a WebSocket session does not support concurrent
            // sends, and replies for one session may arrive from several threads.
            synchronized (session) {
                session.sendMessage(new BinaryMessage(payload));
            }
        }
    }

    /**
     * Sends the message to the session named by its connection header.
     */
    public void handleMessageToClient(Message<?> message) {
        String sessionId = resolveSessionId(message);
        // A message without the header yields a null id. It is treated like an unknown session:
        // logged and not sent.
        WebSocketSession session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null) {
            LOGGER.warn("no WebSocket session {} - we can not send!", sessionId);
            return;
        }
        try {
            handleMessageToClient(session, message);
        } catch (IOException e) {
            LOGGER.error("could not send to WebSocket session {}: {}", sessionId, e.getLocalizedMessage());
        }
    }

    @Override
    public String resolveSessionId(Message<?> message) {
        return message.getHeaders().get(CONNECTION_ID, String.class);
    }

    @Override
    public void afterSessionStarted(WebSocketSession session, MessageChannel outputChannel) {
        String sessionId = session.getId();
        // Registered before the guest entry is announced, so replies the connection handler sends
        // straight away can find the session.
        sessions.put(sessionId, session);
        sendLocalSimpleMessage(LOGGER, localSimpleChannel,
            new CalnevanLocalGuestEntryConnectMessage(sessionId, connectionHandler.outboundChannel(sessionId).orElse(null),
                connectionHandler));
        // Origin falls back to unknown when the handshake had no Origin header. The event carries
        // an empty payload and identifies the session through the simpSessionId header.
        String origin = session.getHandshakeHeaders().getOrigin();
        eventPublisher.publishEvent(new SessionConnectEvent(this, MessageBuilder.withPayload(new byte[0])
            .setHeader("simpSessionId", sessionId).setHeader("Origin", origin == null ? "unknown" : origin).build()));
    }

    @Override
    public void afterSessionEnded(WebSocketSession session, CloseStatus closeStatus, MessageChannel outputChannel) {
        String sessionId = session.getId();
        // Removed before the event is published, so any send made after this point finds no
        // session and is only logged.
        sessions.remove(sessionId);
        eventPublisher.publishEvent(new SessionDisconnectEvent(this,
            MessageBuilder.withPayload(new byte[0]).setHeader("simpSessionId", sessionId).build(), sessionId,
            closeStatus));
    }
}
