/*
 * Wires the Spring Integration flows. Outgoing messages go from a flux channel through an outbound
 * transformer to a TCP client, and incoming TCP frames go to a state machine handler. Local
 * gateway requests reach that same handler's handleAndReplyDocket, while local simple messages and
 * errors reach the transformer. One client connection factory with a custom codec is shared by the
 * TCP sender and the receiving adapter. The class also builds file-based descriptor and feature
 * services under a data directory that depends on the active profile, and pushes property objects
 * into static utility classes.
 */
package org.calnevan.springbidib.main;

import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.util.Map;
import java.util.Optional;

import org.calnevan.springbidib.CalnevanErrorHandler;
import org.calnevan.springbidib.calnevan.in.CalnevanDeserializer;
import org.calnevan.springbidib.calnevan.out.CalnevanOutboundTransformer;
import org.calnevan.springbidib.entities.CalnevanFeature;
import org.calnevan.springbidib.entities.DefaultObjectMapper;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.rest.CalnevanControllerReceptionist;
import org.calnevan.springbidib.rest.serializer.CalnevanConfigXSerializer;
import org.calnevan.springbidib.rest.serializer.CalnevanControllerResponseSerializer;
import org.calnevan.springbidib.rest.serializer.CalnevanDescriptorSerializer;
import org.calnevan.springbidib.rest.serializer.CalnevanFeatureSerializer;
import org.calnevan.springbidib.rest.serializer.CalnevanNodeTabEntrySerializer;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanFeatureService;
import org.calnevan.springbidib.statemachine.CalnevanIncomingStatemachineHandler;
import org.calnevan.springbidib.statemachine.CalnevanStates;
import org.calnevan.springbidib.utils.CalnevanDescriptorProperties;
import org.calnevan.springbidib.utils.CalnevanDescriptorUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.calnevan.springbidib.utils.CalnevanProperties;
import org.calnevan.springbidib.utils.NetCalnevanProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.integration.channel.FluxMessageChannel;
import org.springframework.integration.channel.PublishSubscribeChannel;
import org.springframework.integration.core.MessagingTemplate;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.ip.tcp.TcpReceivingChannelAdapter;
import org.springframework.integration.ip.tcp.TcpSendingMessageHandler;
import org.springframework.integration.ip.tcp.connection.TcpNetClientConnectionFactory;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.statemachine.StateMachine;

@Configuration
@ImportResource(locations = { "classpath:beans.xml" })
@Import({
    CalnevanControllerResponseSerializer.class,
    CalnevanNodeTabEntrySerializer.class,
    CalnevanFeatureSerializer.class,
    CalnevanConfigXSerializer.class,
    CalnevanDescriptorSerializer.class
})
public class CalnevanBrokerFamilyConfiguration {

    // Both are read once at class load. The home directory is the data root for normal runs, and
    // the temp directory is the root under the junit-test profile.
    private static final String HOME = System.getProperty("user.home");
    private static final String TEMP = System.getProperty("java.io.tmpdir");
    // Fallback string size used when the feature service has no string size entry.
    private static final int DEFAULT_STRING_SIZE = 24;

    // Host of the TCP partner; it is localhost when the property is unset.
    @Value("${partner.address:localhost}")
    private String partnerAddress;

    // Kept as a String and parsed in brokerConnectionFactory, so a non-numeric value fails there
    // with a NumberFormatException during context startup.
    @Value("${partner.port:62875}")
    private String partnerPort;

    /** base path like ${home}/.calnevan/<profile> */
    @Value("${base-data.file-base:.calnevan/broker-family}")
    private String fileBase;

    // SpEL map literal that defaults to an empty map when the property is unset; it is passed to
    // the feature service.
    @Value("#{${calnevan.features:{}}}")
    private Map<String, Map<String, Byte>> calnevanFeatures;

    // Name suffix handed to the feature service; the descriptor service gets the fixed name Core
    // instead.
    @Value("${descriptor.suffix:Broker}")
    private String descriptorSuffix;

    @Autowired
    private StateMachine<CalnevanStates, String> stateMachine;

    @Autowired
    private ApplicationContext ctx;

    // With the default fileBase this yields <home>/.calnevan/broker-family/data, using the
    // platform file separator.
    @Bean(name = "dataBase")
    @Profile("!junit-test")
    String homeBase() {
        String separator = System.getProperty("file.separator");
        return HOME + separator + fileBase + separator + "data";
    }

    // Shares the bean name with homeBase, and the profile conditions are opposite, so exactly one
    // of the two is ever registered.
    @Bean(name = "dataBase")
    @Profile("junit-test")
    String tempBase() {
        String separator = System.getProperty("file.separator");
        return TEMP + separator + fileBase + separator + "data";
    }

    // Not a bean. It looks up whichever dataBase bean the active profile created, so the service
    // beans need not know the profile.
    String dataBase() {
        return ctx.getBean("dataBase", String.class);
    }

    // Entry channel for messages bound for the partner; the state machine handler is built with
    // this channel as its output.
    @Bean
    MessageChannel toBrokerChannel() {
        return new FluxMessageChannel();
    }

    // Each message is transformed to wire form and then written over the shared TCP client
    // connection.
    @Bean
    IntegrationFlow toBrokerFlow() {
        return IntegrationFlow
            .from(toBrokerChannel())
            // define our custom transformer
            .transform(calnevanOutboundTransformer())
            .handle(toBrokerSender()).get();
    }

    // The same transformer bean also receives local simple messages in localFlow.
    @Bean
    CalnevanOutboundTransformer calnevanOutboundTransformer() {
        return new CalnevanOutboundTransformer("OUT_TCP");
    }

    @Bean
    TcpSendingMessageHandler toBrokerSender() {
        TcpSendingMessageHandler tcpSendingMessageHandler = new TcpSendingMessageHandler();
        // Uses the same factory as fromBrokerAdapter, so data from the partner arrives on the
        // connection that outgoing messages use.
        tcpSendingMessageHandler.setConnectionFactory(brokerConnectionFactory());
        return tcpSendingMessageHandler;
    }

    @Bean
    TcpNetClientConnectionFactory brokerConnectionFactory() {
        // partnerPort is parsed here.
        TcpNetClientConnectionFactory factory = new TcpNetClientConnectionFactory(partnerAddress,
            Integer.parseInt(partnerPort));
        // One CalnevanDeserializer instance is both serializer and deserializer, so both
        // directions use the same codec object.
        CalnevanDeserializer deAndSerializer = new CalnevanDeserializer();
        factory.setSerializer(deAndSerializer);
        factory.setDeserializer(deAndSerializer);
        return factory;
    }

    // Receives the messages that fromBrokerAdapter decodes from the partner connection.
    @Bean
    MessageChannel fromBrokerChannel() {
        return new FluxMessageChannel();
    }

    @Bean
    IntegrationFlow fromBrokerFlow() {
        // No method name is given, so Spring chooses which method of
        // CalnevanIncomingStatemachineHandler handles each incoming message.
        return IntegrationFlow
            .from(fromBrokerChannel())
            .handle(calnevanIncomingStatemachineHandler())
            .get();
    }

    @Bean
    TcpReceivingChannelAdapter fromBrokerAdapter() {
        TcpReceivingChannelAdapter adapter = new TcpReceivingChannelAdapter();
        adapter.setConnectionFactory(brokerConnectionFactory());
        adapter.setOutputChannel(fromBrokerChannel());
        return adapter;
    }

    @Bean
    CalnevanControllerReceptionist calnevanControllerReceptionist() {
        return new CalnevanControllerReceptionist();
    }

    // Request/reply channel that the messagingTemplate bean sends on.
    @Bean(name = "localGatewayChannel")
    MessageChannel localGatewayChannel() {
        return new FluxMessageChannel();
    }

    @Bean
    IntegrationFlow fromControllerFlow() {
        // The handler method is named explicitly, and a non-null return value goes back as the
        // reply to a sendAndReceive caller.
        return IntegrationFlow
            .from(localGatewayChannel())
            .publishSubscribeChannel(c -> c
                .subscribe(f -> f
                    .handle(calnevanIncomingStatemachineHandler(), "handleAndReplyDocket")))
            .get();
    }

    // Fire-and-forget channel for local simple messages; the error handler is also given this
    // channel.
    @Bean(name = "localSimpleChannel")
    MessageChannel localSimpleChannel() {
        return new FluxMessageChannel();
    }

    @Bean
    IntegrationFlow localFlow() {
        return IntegrationFlow.from(localSimpleChannel())
            .publishSubscribeChannel(c -> c
                .subscribe(f -> f
                    .handle(m -> 
                        calnevanOutboundTransformer().handleLocalSimpleMessage((CalnevanLocalSimpleMessage)m.getPayload()))))
            .get();

    }

    // A singleton shared by fromBrokerFlow and fromControllerFlow, so broker input and gateway
    // requests drive the same state machine. Its output goes to toBrokerChannel.
    @Bean
    CalnevanIncomingStatemachineHandler calnevanIncomingStatemachineHandler() {
        return new CalnevanIncomingStatemachineHandler(stateMachine, toBrokerChannel());
    }

    // Named template bound to localGatewayChannel, so requests sent through it reach
    // handleAndReplyDocket.
    @Bean(name = "messagingTemplate")
    MessagingTemplate messagingTemplate() {
        return new MessagingTemplate(localGatewayChannel());
    }

    // A bean named errorChannel replaces Spring Integration's default error channel, so errors
    // raised in the flows reach CalnevanErrorHandler.
    @Bean
    MessageChannel errorChannel() {
        return new PublishSubscribeChannel();
    }

    @Bean
    IntegrationFlow errorFlow() {
        return IntegrationFlow.from(errorChannel())
            .publishSubscribeChannel(c -> c.subscribe(f -> f.handle(calnevanErrorHandler()))).get();
    }

    @Bean
    MessageHandler calnevanErrorHandler() {
        // The error handler is given localSimpleChannel, whose flow ends at the outbound
        // transformer.
        return new CalnevanErrorHandler(localSimpleChannel());
    }

    @Bean
    CalnevanDescriptorService descriptorService() {
        // Calls descriptorProperties, which in turn reads featureService, so the feature service
        // is built before the descriptor service.
        return new CalnevanDescriptorService(descriptorProperties(), dataBase(), "Core",
            defaultObjectMapper());
    }

    @Bean
    DefaultObjectMapper defaultObjectMapper() {
        // A single YAML-backed mapper shared by the descriptor and feature services, so both
        // serialize with YAML.
        return new DefaultObjectMapper(new YAMLFactory());
    }

    @Bean
    CalnevanFeatureService featureService() {
        return new CalnevanFeatureService(dataBase(), descriptorSuffix, defaultObjectMapper(), calnevanFeatures);
    }

    @Bean
    CalnevanProperties calnevanProperties() {
        return new CalnevanProperties();
    }

    @Bean
    NetCalnevanProperties netCalnevanProperties() {
        return new NetCalnevanProperties();
    }

    @Bean
    CalnevanDescriptorProperties descriptorProperties() {
        // If the feature service has a string size entry, its value is cast to int; otherwise the
        // size is 24. For example, a stored value of 40 gives 40, and no entry gives 24.
        Optional<CalnevanFeature> stringSizeOpt = featureService().getEntry((byte) CalnevanMessages.FEATURE_STRING_SIZE);
        int stringSize = stringSizeOpt.isPresent() ? (int) stringSizeOpt.get().value() : DEFAULT_STRING_SIZE;
        return new CalnevanDescriptorProperties(stringSize);
    }

    // A boolean bean kept only for its side effect. Creating it sets static properties in
    // CalnevanMessageUtils and CalnevanDescriptorUtils, and the returned true carries no
    // information.
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    boolean initialiseCalnevanUtils() {
        CalnevanMessageUtils.setProperties(calnevanProperties(), netCalnevanProperties(), descriptorProperties());
        // Receives the same descriptorProperties singleton that was passed above, because the
        // proxied @Configuration class returns the existing bean on repeated calls.
        CalnevanDescriptorUtils.setProperties(descriptorProperties());
        return true;
    }
}
