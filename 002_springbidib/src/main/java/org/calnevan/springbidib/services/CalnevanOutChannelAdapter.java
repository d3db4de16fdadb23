/*
 * Wraps a message channel as a connection adapter: each outgoing message becomes the payload of a
 * Spring message whose ip_connectionId header carries the connection name.
 */
package org.calnevan.springbidib.services;

import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.MessageChannel;

public record CalnevanOutChannelAdapter(MessageChannel outChannel) implements CalnevanConnectionAdapter {
	@Override
	public void send(final String connection, final CalnevanMessageOut messageOut) {
		outChannel.send(MessageBuilder.withPayload(messageOut).setHeader("ip_connectionId", connection).build());
	}
}
