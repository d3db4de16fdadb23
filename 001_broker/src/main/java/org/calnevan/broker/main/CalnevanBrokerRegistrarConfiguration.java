/*
 * Connects a state machine to a broker over a TCP client connection to localhost. Messages from
 * localGatewayChannel, and messages read from the TCP connection, both go to one
 * CalnevanIncomingStatemachineHandler, which is given toBrokerChannel for its output. Messages on
 * that channel are transformed with the label "OUT_REG" and written through the same connection
 * factory that the receiving adapter reads from.
 */
package org.calnevan.broker.main;

import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.springbidib.calnevan.in.CalnevanDeserializer;
import org.calnevan.springbidib.calnevan.out.CalnevanOutboundTransformer;
import org.calnevan.springbidib.statemachine.CalnevanIncomingStatemachineHandler;
import org.calnevan.springbidib.statemachine.CalnevanStates;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.channel.FluxMessageChannel;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.ip.tcp.TcpReceivingChannelAdapter;
import org.springframework.integration.ip.tcp.TcpSendingMessageHandler;
import org.springframework.integration.ip.tcp.connection.TcpNetClientConnectionFactory;
import org.springframework.messaging.MessageChannel;
import org.springframework.statemachine.StateMachine;

@Configuration
public class CalnevanBrokerRegistrarConfiguration {

    @Autowired
    private CalnevanMasterDataService masterDataService;

    @Autowired
    private MessageChannel localGatewayChannel;

    @Autowired
    private StateMachine<CalnevanStates, String> stateMachine;

    @Bean
    IntegrationFlow fromControllerFlow() {
        // Calls the handler method named "handleAndReplyDocket" for gateway messages, while broker
        // messages use the handler's default handling.
        return IntegrationFlow.from(localGatewayChannel)
            .publishSubscribeChannel(c -> c.subscribe(f -> f.handle(calnevanIncomingStatemachineHandler(),
                "handleAndReplyDocket")))
            .get();
    }

    @Bean
    CalnevanIncomingStatemachineHandler calnevanIncomingStatemachineHandler() {
        return new CalnevanIncomingStatemachineHandler(stateMachine, toBrokerChannel());
    }

    // ------- from broker ------
    @Bean
    MessageChannel fromBrokerChannel() {
        // A reactive channel: fromBrokerFlow subscribes to it, and the receiving adapter publishes
        // into it.
        return new FluxMessageChannel();
    }

    @Bean
    IntegrationFlow fromBrokerFlow() {
        return IntegrationFlow.from(fromBrokerChannel())
            .handle(calnevanIncomingStatemachineHandler())
            .get();
    }

    @Bean
    TcpReceivingChannelAdapter fromBrokerAdapter() {
        // Using the same client connection factory as toBrokerSender pairs the two adapters on one
        // connection, so data the broker sends back on it arrives here.
        TcpReceivingChannelAdapter adapter = new TcpReceivingChannelAdapter();
        adapter.setConnectionFactory(registrarConnectionFactory());
        adapter.setOutputChannel(fromBrokerChannel());
        return adapter;
    }

    // ------- to broker ------
    @Bean
    MessageChannel toBrokerChannel() {
        return new FluxMessageChannel();
    }

    @Bean
    IntegrationFlow toBrokerFlow() {
        return IntegrationFlow.from(toBrokerChannel())
            .transform(calnevanOutboundTransformer())
            .handle(toBrokerSender())
            .get();
    }

    @Bean
    CalnevanOutboundTransformer calnevanOutboundTransformer() {
        return new CalnevanOutboundTransformer("OUT_REG");
    }

    @Bean
    TcpSendingMessageHandler toBrokerSender() {
        // Writes the transformed bytes over the registrar connection.
        TcpSendingMessageHandler tcpSendingMessageHandler = new TcpSendingMessageHandler();
        tcpSendingMessageHandler.setConnectionFactory(registrarConnectionFactory());
        return tcpSendingMessageHandler;
    }

    // ------- connection ------
    @Bean
    TcpNetClientConnectionFactory registrarConnectionFactory() {
        // The broker's TCP port comes from master data when this bean is created, and the host is
        // fixed to localhost.
        TcpNetClientConnectionFactory factory = new TcpNetClientConnectionFactory("localhost",
            masterDataService.getNetCalnevanTcpPortNumber());

        // One instance does both framing jobs, so writing and reading use the same format.
        CalnevanDeserializer deAndSerializer = new CalnevanDeserializer();
        factory.setSerializer(deAndSerializer);
        factory.setDeserializer(deAndSerializer);
        return factory;
    }
}
