/*
 * Logs each WebSocket handshake of the endpoint with its remote address and Origin header, then
 * logs the outcome. It never refuses or changes a handshake.
 */
package org.calnevan.broker.webbidib;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * Logs the handshakes of the webBiDiB endpoint.
 */
public class CalnevanWsHandshakeInterceptor implements HandshakeInterceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanWsHandshakeInterceptor.class);

    @Override
    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler,
        Map<String, Object> attributes) {
        LOGGER.info("webCalneVan handshake from {} (origin {})", request.getRemoteAddress(),
            request.getHeaders().getOrigin());
        // Returning true lets every handshake go ahead, whatever its origin.
        return true;
    }

    @Override
    public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler,
        Exception exception) {
        // A null exception means the handshake completed. Otherwise the exception's message is
        // logged at debug level.
        LOGGER.debug("webCalneVan handshake done with {}", exception == null ? "success" : exception.getLocalizedMessage());
    }
}
