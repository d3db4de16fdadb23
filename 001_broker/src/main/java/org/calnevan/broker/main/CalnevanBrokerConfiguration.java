/*
 * Wires the broker's Spring context. A TCP server, whose port comes from the master data service,
 * takes host frames in through a receiving adapter and sends replies out through a
 * transform-then-send flow, and both use the one connection factory. Internal events travel as
 * CalnevanLocalSimpleMessage on a publish-subscribe channel that fans each one out to the serial
 * adapter, transformer, surveillance, pairing, hot-plug and discovery services; the error handler
 * posts onto that same channel. The storage-backed services share a data directory chosen by
 * profile and one YAML object mapper. Bean methods call each other inside a configuration class,
 * so each call returns the same singleton, and every service holds the same local channel
 * instance.
 */
package org.calnevan.broker.main;

import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.serialpundit.usb.SerialComUSB;

import jakarta.validation.constraints.Pattern;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.calnevan.broker.calnevan.pairing.NetCalnevanAcceptClientService;
import org.calnevan.broker.calnevan.pairing.NetCalnevanInitiativePairingService;
import org.calnevan.broker.calnevan.pairing.NetCalnevanNonePairingService;
import org.calnevan.broker.calnevan.pairing.NetCalnevanPairingService;
import org.calnevan.broker.calnevan.pairing.raspi.NetCalnevanRaspiPairingService;
import org.calnevan.broker.calnevan.pairing.websocket.NetCalnevanDialogPairingController;
import org.calnevan.broker.calnevan.pairing.websocket.NetCalnevanDialogPairingService;
import org.calnevan.broker.calnevan.pairing.websocket.NetCalnevanDialogPairingServiceMessageWrapper;
import org.calnevan.broker.bidibser.CalnevanSerialComUsbHotPlugService;
import org.calnevan.broker.bidibser.CalnevanSerialHostAdapterService;
import org.calnevan.broker.registrar.rest.CalnevanRegistrarController;
import org.calnevan.broker.registrar.rest.serializer.CalnevanRegistrarControllerResponseSerializer;
import org.calnevan.broker.registrar.statemachine.CalnevanRegistrarStateMachineConfig;
import org.calnevan.broker.services.CalnevanBrokerParticipantService;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.CalnevanErrorHandler;
import org.calnevan.springbidib.calnevan.in.CalnevanDeserializer;
import org.calnevan.springbidib.calnevan.in.CalnevanIgnoreMessageHandler;
import org.calnevan.springbidib.calnevan.in.CalnevanUnknownMessageHandler;
import org.calnevan.springbidib.calnevan.out.CalnevanOutboundTransformer;
import org.calnevan.springbidib.discovery.CalnevanDiscoveryListener;
import org.calnevan.springbidib.discovery.CalnevanDiscoveryProperties;
import org.calnevan.springbidib.discovery.CalnevanDiscoveryService;
import org.calnevan.springbidib.entities.CalnevanFeature;
import org.calnevan.springbidib.entities.DefaultObjectMapper;
import org.calnevan.springbidib.local.CalnevanLocalGatewayMessageSender;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.rest.CalnevanControllerReceptionist;
import org.calnevan.springbidib.rest.serializer.CalnevanControllerResponseSerializer;
import org.calnevan.springbidib.rest.serializer.CalnevanDescriptorSerializer;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanFeatureService;
import org.calnevan.springbidib.utils.CalnevanConnectionProperties;
import org.calnevan.springbidib.utils.CalnevanDescriptorProperties;
import org.calnevan.springbidib.utils.CalnevanDescriptorUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.calnevan.springbidib.utils.CalnevanProperties;
import org.calnevan.springbidib.utils.CalnevanRestUtils;
import org.calnevan.springbidib.utils.NetCalnevanProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.channel.FluxMessageChannel;
import org.springframework.integration.channel.PublishSubscribeChannel;
import org.springframework.integration.core.MessagingTemplate;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.ip.tcp.TcpReceivingChannelAdapter;
import org.springframework.integration.ip.tcp.TcpSendingMessageHandler;
import org.springframework.integration.ip.tcp.connection.AbstractServerConnectionFactory;
import org.springframework.integration.ip.tcp.connection.TcpNetServerConnectionFactory;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.validation.annotation.Validated;

/**
 * Imports the dialog pairing, registrar and REST controller and serializer classes as beans
 * alongside the ones declared here, and enables scheduling.
 */
@Configuration
@Import({NetCalnevanDialogPairingService.class, NetCalnevanDialogPairingController.class, CalnevanRegistrarController.class,
        CalnevanControllerReceptionist.class, CalnevanRegistrarStateMachineConfig.class,
        CalnevanRegistrarControllerResponseSerializer.class, CalnevanDescriptorSerializer.class,
        CalnevanControllerResponseSerializer.class})
@EnableScheduling
@ConfigurationProperties
@Validated
public class CalnevanBrokerConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanBrokerConfiguration.class);

    // Name of the native USB library and the folder under the temp directory where serialComUsb
    // extracts it.
    private static final String LIBRARY_NAME = "usb";
    private static final String LIBRARY_DIRECTORY_NAME = "broker-usb";

    // Read once at class load; homeBase uses the home folder and tempBase the temp folder as the
    // root of the data path.
    private static final String HOME = System.getProperty("user.home");
    private static final String TEMP = System.getProperty("java.io.tmpdir");

    // String size used by descriptorProperties when the feature store has no FEATURE_STRING_SIZE
    // entry.
    private static final int DEFAULT_STRING_SIZE = 24;

    // Passed with dataBase to the participant, master data, descriptor and feature services.
    @Value("${descriptor.suffix:Broker}")
    private String descriptorSuffix;
    // Relative to the home or temp folder; homeBase and tempBase append it and then "data".
    @Value("${base-data.file-base:.calnevan/broker-family}")
    private String fileBase;
    // Passed unchanged to the Button variant of the pairing service.
    @Value("${base-data.raspi-cpu-info:.file:/proc/cpuinfo}")
    private String raspiCpuInfo;
    // The pattern admits only rxtx, scm or pjc; the token is handed to the serial host adapter
    // service, which chooses its serial implementation from it.
    @Pattern(regexp = "(rxtx|scm|pjc)")
    @Value("${serial-device.host-adapter:rxtx}")
    private String hostAdapterToken;
    // Port-closing delay in milliseconds for the serial host adapter service.
    @Value("${serial-device.delay-close-port-ms:1000}")
    private Integer delayClosePortMs;
    // The comma list default binds as three entries, 0, 3 and 3, which go to the hot-plug service.
    @Value("${serial-device.usb-delay-detect-sec:0,3,3}")
    private List<Integer> usbDelayDetectSec;
    // Handed to the hot-plug service; the default is an empty value.
    @Value("${serial-device.preferred-ports:}")
    private List<String> preferredPorts;

    // SpEL map literal keyed by name, then by name again, to byte values; the default {} yields an
    // empty map for the feature service.
    @Value("#{${calnevan.features:{}}}")
    private Map<String, Map<String, Byte>> calnevanFeatures;

    @Autowired
    private ApplicationContext ctx;

    // Hands the property beans to the static utility classes and then writes the device
    // descriptor. Calling descriptorProperties here runs the feature lookup first, so the feature
    // service and data directory are in place before the utilities get their string size. The
    // returned true only gives Spring something to register.
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    boolean initialiseCalnevanUtils() {
        CalnevanMessageUtils.setProperties(calnevanProperties(), netCalnevanProperties(), descriptorProperties());
        CalnevanDescriptorUtils.setProperties(descriptorProperties());
        CalnevanRestUtils.setProperties(connectionProperties());
        descriptorService().createDeviceDescriptor();
        return true;
    }

    // Example: with the default fileBase the path is the home folder, then
    // .calnevan/broker-family, then data, joined by the platform separator.
    @Bean(name = "dataBase")
    @Profile("!junit-test")
    String homeBase() {
        final String separator = System.getProperty("file.separator");
        return HOME + separator + fileBase + separator + "data";
    }

    // Same layout rooted in the temp folder, so tests under the junit-test profile don't touch the
    // user's home data.
    @Bean(name = "dataBase")
    @Profile("junit-test")
    String tempBase() {
        final String separator = System.getProperty("file.separator");
        return TEMP + separator + fileBase + separator + "data";
    }

    // Resolves the bean by name instead of calling homeBase or tempBase directly, so the variant
    // picked by the active profile is used; the two profiles are exclusive, so only one exists at
    // a time.
    String dataBase() {
        return ctx.getBean("dataBase", String.class);
    }

    @Bean
    MessageChannel errorChannel() {
        return new PublishSubscribeChannel();
    }

    @Bean
    IntegrationFlow errorFlow() {
        // The single subscriber hands each error message to the broker error handler, which is
        // built with the local channel.
        return IntegrationFlow.from(errorChannel())
                .publishSubscribeChannel(c -> c.subscribe(f -> f.handle(brokerErrorHandler()))).get();
    }

    @Bean
    MessageHandler brokerErrorHandler() {
        return new CalnevanErrorHandler(localSimpleChannel());
    }

    @Bean
    MessageChannel downstreamInboundHostChannel() {
        return new DirectChannel();
    }

    // Receives decoded host frames and puts them on the inbound channel. The parameter is the
    // server factory bean, so receiving and sending run over the same accepted connections.
    @Bean
    TcpReceivingChannelAdapter downstreamInboundHostFactory(
        AbstractServerConnectionFactory upstreamOutboundHostConnectionFactory) {

        // Turns off reverse DNS lookup, so a connection's host name holds the numeric address and
        // accepting a client doesn't wait on name resolution.
        upstreamOutboundHostConnectionFactory.setLookupHost(false);
        final TcpReceivingChannelAdapter adapter = new TcpReceivingChannelAdapter();
        adapter.setConnectionFactory(upstreamOutboundHostConnectionFactory);
        adapter.setOutputChannel(downstreamInboundHostChannel());
        return adapter;
    }

    @Bean
    MessageHandler unknownMessageHandler() {
        return new CalnevanUnknownMessageHandler();
    }

    @Bean
    MessageHandler ignoreMessageHandler() {
        return new CalnevanIgnoreMessageHandler();
    }

    @Bean
    MessageChannel upstreamOutboundHostChannel() {
        return new DirectChannel();
    }

    @Bean
    IntegrationFlow upstreamOutboundHostFlow() {
        // Each outbound message is transformed to wire form and then written by the sending
        // handler. With a server factory, that handler chooses the client connection from the
        // connection id header of the message.
        return IntegrationFlow
                .from(upstreamOutboundHostChannel())
                .transform(upstreamOutboundHostTransformer())
                .handle(upstreamOutboundHostSender()).get();
    }

    @Bean
    CalnevanOutboundTransformer upstreamOutboundHostTransformer() {
        return new CalnevanOutboundTransformer("OUT_HOST");
    }

    @Bean
    MessageHandler upstreamOutboundHostSender() {
        final TcpSendingMessageHandler tcpSendingMessageHandler = new TcpSendingMessageHandler();
        tcpSendingMessageHandler.setConnectionFactory(this.upstreamOutboundHostConnectionFactory());
        return tcpSendingMessageHandler;
    }

    @Bean(name = "upstreamOutboundHostConnectionFactory")
    TcpNetServerConnectionFactory upstreamOutboundHostConnectionFactory() {
        // Listens on the port reported by the master data service. One CalnevanDeserializer
        // instance both frames incoming bytes and encodes outgoing ones.
        final TcpNetServerConnectionFactory factory = new TcpNetServerConnectionFactory(
                masterDataService().getNetCalnevanTcpPortNumber());
        final CalnevanDeserializer deAndSerializer = new CalnevanDeserializer();
        factory.setSerializer(deAndSerializer);
        factory.setDeserializer(deAndSerializer);
        return factory;
    }

    @Bean
    MessageChannel upstreamInboundCalnevanSerialChannel() {
        return new DirectChannel();
    }

    @Bean
    MessageChannel localGatewayConnectionHandlerChannel() {
        return new DirectChannel();
    }

    @Bean
    IntegrationFlow localGatewayConnectionHandlerFlow() {
        // Invokes the surveillance service's handleAndReplyLocalGatewayMessage by method name for
        // each message on this channel.
        return IntegrationFlow.from(localGatewayConnectionHandlerChannel())
                .handle(surveillanceService(), "handleAndReplyLocalGatewayMessage").get();
    }

    @Deprecated(since = "Check if needed by button of CalneVan-Pi")
    @Bean
    IntegrationFlow localGatewayDeviceServiceFlow() {
        // The target is looked up by the name buttonPairingService, so whichever conditional
        // variant exists receives these calls.
        return IntegrationFlow.from(new DirectChannel())
                .handle("buttonPairingService", "handleAndReplyLocalGatewayMessage").get();
    }

    // A single publish-subscribe instance; every service given this channel both publishes onto it
    // and, through localSimpleFlowCommon, receives from it.
    @Bean
    MessageChannel localSimpleChannel() {
        return new PublishSubscribeChannel();
    }

    @Bean
    IntegrationFlow localSimpleFlowCommon() {
        // Each chained publish-subscribe channel first delivers to its own subscriber and then
        // passes the message on to the next channel. With no executor, the services run in the
        // listed order on the sender's thread, from the serial host adapter through to
        // buttonPairingService. Every payload is cast to CalnevanLocalSimpleMessage, so any other
        // type throws, and an exception from one subscriber stops delivery to those after it.
        return IntegrationFlow.from(localSimpleChannel())
                .publishSubscribeChannel(
                    c -> c.subscribe(f -> f.handle(m -> serialHostAdapterService()
                            .handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload()))))
                .publishSubscribeChannel(
                    c -> c.subscribe(f -> f.handle(m -> upstreamOutboundHostTransformer()
                            .handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload()))))
                .publishSubscribeChannel(
                    c -> c.subscribe(f -> f.handle(m -> surveillanceService()
                            .handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload()))))
                .publishSubscribeChannel(
                    c -> c.subscribe(f -> f.handle(m -> initiativePairingService()
                            .handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload()))))
                .publishSubscribeChannel(
                    c -> c.subscribe(f -> f.handle(m -> acceptClientService()
                            .handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload()))))
                .publishSubscribeChannel(
                    c -> c.subscribe(f -> f.handle(m -> serialComUSBHotPlugService()
                            .handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload()))))
                .publishSubscribeChannel(
                    c -> c.subscribe(f -> f.handle(m -> discoveryService()
                            .handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload()))))
                .publishSubscribeChannel(
                    c -> c.subscribe(f -> f.handle(m -> netCalnevanPairingServiceMessageWrapper()
                            .handleLocalSimpleMessage((CalnevanLocalSimpleMessage) m.getPayload()))))
                .publishSubscribeChannel(
                    c -> c.subscribe(f -> f.handle("buttonPairingService", "handleLocalSimpleMessage")))
                .get();
    }

    @Bean
    CalnevanSerialHostAdapterService serialHostAdapterService() {
        // The serial adapter sends serial frames to the inbound serial channel and announces port
        // events on the local channel.
        return new CalnevanSerialHostAdapterService(hostAdapterToken, delayClosePortMs, descriptorService(),
                surveillanceService(), upstreamInboundCalnevanSerialChannel(), localSimpleChannel());
    }

    @Bean
    NetCalnevanPairingService netCalnevanPairingServiceMessageWrapper() {
        return new NetCalnevanDialogPairingServiceMessageWrapper();
    }

    // Three beans share the name buttonPairingService, and the value of base-data.pairing-receipt
    // (Dialog, None or Button) decides which one is created. Dialog yields a handler that drops
    // every message.
    @Bean(name = "buttonPairingService")
    @ConditionalOnProperty(name = "base-data.pairing-receipt", havingValue = "Dialog")
    NetCalnevanPairingService dialogOnlyPairingService() {
        return m -> {
        };
    }

    @Bean(name = "buttonPairingService")
    @ConditionalOnProperty(name = "base-data.pairing-receipt", havingValue = "None")
    NetCalnevanPairingService nonePairingService() {
        return new NetCalnevanNonePairingService(localSimpleChannel());
    }

    @Bean(name = "buttonPairingService")
    @ConditionalOnProperty(name = "base-data.pairing-receipt", havingValue = "Button")
    NetCalnevanPairingService raspiPairingService() {
        return new NetCalnevanRaspiPairingService(masterDataService(), participantService(), raspiCpuInfo,
                localSimpleChannel());
    }

    @Bean
    CalnevanDiscoveryService discoveryService() {
        // The listener turns discovery events into local messages; the service announces the same
        // TCP port that the server factory listens on.
        CalnevanDiscoveryListener discoveryListener = new CalnevanDiscoveryListener(localSimpleChannel());
        return new CalnevanDiscoveryService(discoveryListener, discoveryProperties(),
                masterDataService().getNetCalnevanTcpPortNumber(), descriptorService());
    }

    @Bean
    CalnevanDiscoveryProperties discoveryProperties() {
        return new CalnevanDiscoveryProperties();
    }

    @Bean(name = "localGatewayChannel")
    MessageChannel localGatewayChannel() {
        // Reactive channel that the messaging template uses as its default destination.
        return new FluxMessageChannel();
    }

    @Bean(name = "messagingTemplate")
    MessagingTemplate messagingTemplate() {
        return new MessagingTemplate(localGatewayChannel());
    }

    @Bean
    CalnevanSurveillanceService surveillanceService() {
        return new CalnevanSurveillanceService(localSimpleChannel());
    }

    @Bean
    NetCalnevanInitiativePairingService initiativePairingService() {
        return new NetCalnevanInitiativePairingService(masterDataService(), localSimpleChannel());
    }

    @Bean
    NetCalnevanAcceptClientService acceptClientService() {
        return new NetCalnevanAcceptClientService(localSimpleChannel());
    }

    @Bean
    CalnevanBrokerParticipantService participantService() {
        return new CalnevanBrokerParticipantService(dataBase(), descriptorSuffix, defaultObjectMapper(),
                localGatewayConnectionHandlerChannel(), localGatewayMessageSender());
    }

    @Bean
    CalnevanMasterDataService masterDataService() {
        return new CalnevanMasterDataService(dataBase(), descriptorSuffix, defaultObjectMapper());
    }

    @Bean
    CalnevanDescriptorService descriptorService() {
        return new CalnevanDescriptorService(descriptorProperties(), dataBase(), descriptorSuffix,
                defaultObjectMapper());
    }

    @Bean
    CalnevanFeatureService featureService() {
        return new CalnevanFeatureService(dataBase(), descriptorSuffix, defaultObjectMapper(), calnevanFeatures);
    }

    @Bean
    CalnevanSerialComUsbHotPlugService serialComUSBHotPlugService() {
        // Receives the delay list, the preferred ports and the local channel for hot-plug events;
        // the USB handle may be null, see serialComUsb.
        return new CalnevanSerialComUsbHotPlugService(serialComUsb(), usbDelayDetectSec, preferredPorts,
                localSimpleChannel());
    }

    // Not a bean, so each call would extract again; only serialComUSBHotPlugService calls it.
    private SerialComUSB serialComUsb() {
        SerialComUSB serialComUsb = null;

        try {
            final File extractionDirectory = new File(TEMP, LIBRARY_DIRECTORY_NAME);
            // The result is ignored because a folder that already exists is fine; a failure shows
            // up as an IOException from SerialComUSB.
            extractionDirectory.mkdirs();
            serialComUsb = new SerialComUSB(extractionDirectory.getAbsolutePath(), LIBRARY_NAME);
        } catch (IOException e) {
            // On failure the method returns null and the hot-plug service is still created with
            // it.
            LOGGER.error("could not instantiate hot plug service - hot plug impossible! {}", e);
        }
        return serialComUsb;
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
        // the feature FEATURE_STRING_SIZE holds the configured string size
        final Optional<CalnevanFeature> stringSizeOpt = featureService().getEntry((byte) CalnevanMessages.FEATURE_STRING_SIZE);
        // Example: a stored entry with value 32 gives 32; with no entry the size is 24.
        final int stringSize = stringSizeOpt.isPresent() ? (int) stringSizeOpt.get().value() : DEFAULT_STRING_SIZE;
        return new CalnevanDescriptorProperties(stringSize);
    }

    @Bean
    CalnevanConnectionProperties connectionProperties() {
        return new CalnevanConnectionProperties();
    }

    @Bean
    DefaultObjectMapper defaultObjectMapper() {
        // The YAML factory means the object mapper reads and writes the stored data as YAML rather
        // than JSON.
        return new DefaultObjectMapper(new YAMLFactory());
    }

    @Bean
    CalnevanLocalGatewayMessageSender localGatewayMessageSender() {
        return new CalnevanLocalGatewayMessageSender();
    }

}
