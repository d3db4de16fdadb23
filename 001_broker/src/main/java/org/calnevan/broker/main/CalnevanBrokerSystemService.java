/*
 * Connects Spring application, TCP and WebSocket events to connection handler state changes and to
 * messages sent on the local simple channel. When the application starts in the Avatar or Hub
 * role, it builds a map from connection factory bean names to handlers. Guest entry connect
 * messages fill a second map keyed by guest entry id. TCP open/close and WebSocket
 * connect/disconnect listeners look up a handler in these maps and switch the connection to
 * connected or unconnected state; closes also send surveillance-remove and connection-closed
 * messages. The ready event starts discovery, hot plug and pairing, and broker unavailability
 * suspends every mapped handler's connections.
 */
package org.calnevan.broker.main;

import ch.qos.logback.classic.LoggerContext;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.pairing.raspi.CalnevanLocalPairingServiceStartMessage;
import org.calnevan.broker.calnevan.state.NetCalnevanConnectedState;
import org.calnevan.broker.calnevan.state.NetCalnevanUnconnectedState;
import org.calnevan.broker.bidibser.CalnevanLocalSerialComUsbHotPlugServiceStartMessage;
import org.calnevan.broker.local.CalnevanLocalGuestEntryConnectMessage;
import org.calnevan.broker.local.CalnevanLocalRawMessageSetAllowedMessage;
import org.calnevan.broker.local.CalnevanLocalSurveillanceRemoveMessage;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.webbidib.CalnevanWsSubProtocolHandler;
import org.calnevan.springbidib.discovery.CalnevanLocalDiscoveryServiceStartMessage;
import org.calnevan.springbidib.local.CalnevanLocalApplicationVersionMessage;
import org.calnevan.springbidib.local.CalnevanLocalHostAddressMessage;
import org.calnevan.springbidib.local.CalnevanLocalNodeTabInitMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageHandler;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.calnevan.springbidib.local.CalnevanLocalTcpConnectionClosedMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.env.OriginTrackedMapPropertySource;
import org.springframework.boot.info.BuildProperties;
import org.springframework.boot.info.JavaInfo;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.integration.ip.tcp.connection.TcpConnectionCloseEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionOpenEvent;
import org.springframework.integration.ip.tcp.connection.TcpNetConnection;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.broker.BrokerAvailabilityEvent;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.messaging.AbstractSubProtocolEvent;
import org.springframework.web.socket.messaging.SessionConnectEvent;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;

/**
 * Service to handle standard broker system services.
 */
@Service
@AutoConfigureAfter(value = NetCalnevanConnectionHandler.class)
@Configuration
public class CalnevanBrokerSystemService
    implements CalnevanLocalSimpleMessageHandler, CalnevanLocalSimpleMessageSender //
{
    /**
     * Static so that the static printLoggerInfos method can use it as well as the instance
     * methods.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanBrokerSystemService.class);

    /**
     * Supplies the version sent in the application version message at start.
     */
    private final BuildProperties buildProperties;

    /**
     * Every outgoing local message goes through this channel, via sendLocalSimpleMessage.
     */
    private final MessageChannel localSimpleChannel;

    /**
     * Shown in the ready banner; only the Hub start listener replaces it, so in the Avatar role
     * the banner shows this default.
     */
    private String hostAddress = "IP 127.0.0.1";

    /**
     * Read once in the constructor; used only to build the Hub host address string.
     */
    private final int tcpPortNumber;

    /**
     * Falls back to 62876 when server.port is not set; used only in the note line of the ready
     * banner.
     */
    @Value("${server.port:62876}")
    private int pairingPort;

    // TCP/IP connection factory names
    private Map<String, NetCalnevanConnectionHandler> factoryToConnectionHandlers = new HashMap<>();

    /**
     * Filled only by handleLocalSimpleMessage; TCP lookups query it with "host:port" keys and
     * WebSocket lookups with the session id, so a guest entry id only matches when it has one of
     * those forms.
     */
    private Map<String, NetCalnevanConnectionHandler> dynamicGuestIdToConnectionHandlers = new HashMap<>();

    /**
     * create a service object
     * 
     * @param buildProperties
     *            the build properties
     * @param localSimpleChannel
     *            channel for local communication
     * @param masterDataService
     *            master data service
     */
    @SuppressWarnings("checkstyle:HiddenField")
    public CalnevanBrokerSystemService(BuildProperties buildProperties,
        MessageChannel localSimpleChannel,
        CalnevanMasterDataService masterDataService) {
        this.buildProperties = buildProperties;
        this.localSimpleChannel = localSimpleChannel;
        // The port is copied here once, so the Hub address string uses the value from construction
        // time.
        this.tcpPortNumber = masterDataService.getNetCalnevanTcpPortNumber();
    }

    /**
     * Only guest entry connect messages are handled; all other local messages are ignored. A
     * second message with the same id replaces the earlier handler.
     */
    @Override
    public void handleLocalSimpleMessage(CalnevanLocalSimpleMessage localMessage) {
        if (localMessage instanceof CalnevanLocalGuestEntryConnectMessage m) {
            // store the mapping between guest entry id and the connection handler object
            String guestEntryId = m.guestEntryId();
            NetCalnevanConnectionHandler connectionHandler = m.connectionHandler();
            dynamicGuestIdToConnectionHandlers.put(guestEntryId, connectionHandler);
            // Logs the id's hash code rather than the id, in the same form as the ID-hash line
            // written by logEvent.
            LOGGER.debug("added new guest entry mapping key={} value={}", guestEntryId.hashCode(), connectionHandler);
        }
    }

    /**
     * Registered only when netbidib-test-mode is "directly". Unlike listenerOpen, it does no
     * registrar filtering and no reverse lookup by address, and it also allows raw messages for
     * the new connection.
     */
    @Bean
    @ConditionalOnProperty(name = "netbidib-test-mode", havingValue = "directly")
    ApplicationListener<TcpConnectionOpenEvent> listenerOpenDirectly() {
        return event -> {
            logEvent(event);
            String factoryName = event.getConnectionFactoryName();
            // get the related connection State object
            NetCalnevanConnectionHandler connectionHandler = factoryToConnectionHandlers.get(factoryName);
            // Null when the factory is not in the map, for example before a started listener has
            // built the map or when no handler owns that factory.
            if (connectionHandler == null) {
                LOGGER.warn("got no connection handler for this event - we ignore it!");
                return;
            }
            String connection = event.getConnectionId();
            // remember the ID string
            connectionHandler.register(connection);
            // change to connected state - connection ID unknown until here :-(
            connectionHandler.changeState(connection, new NetCalnevanConnectedState());

            // Sent only after the state change, so the connection is already registered and
            // connected when raw messages are allowed.
            sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalRawMessageSetAllowedMessage(connection));
        };
    }

    /**
     * Active when netbidib-test-mode is "false" or missing; any other value registers neither open
     * listener.
     */
    @Bean
    @ConditionalOnProperty(name = "netbidib-test-mode", havingValue = "false", matchIfMissing = true)
    ApplicationListener<TcpConnectionOpenEvent> listenerOpen() {
        return event -> {
            // Events from the registrar factory are skipped entirely, without logging.
            if (isTcpSupported(event)) {
                logEvent(event);

                // The handler must register the connection id before the state change; the id
                // becomes known only in this event.
                getConnectionHandlerTcp(event).ifPresentOrElse(connectionHandler -> {
                    String connection = event.getConnectionId();
                    // remember the ID string
                    connectionHandler.register(connection);
                    // change to connected state - connection ID unknown until here :-(
                    connectionHandler.changeState(connection, new NetCalnevanConnectedState());
                }, () -> LOGGER.warn("got no connection handler for this event - we ignore it!"));
            }
        };
    }

    /**
     * Registered in every test mode. Unlike the open path, it does not call register; it only
     * switches state and sends the two messages.
     */
    @Bean
    ApplicationListener<TcpConnectionCloseEvent> listenerClose() {
        return event -> {
            if (isTcpSupported(event)) {
                logEvent(event);

                getConnectionHandlerTcp(event).ifPresentOrElse(connectionHandler -> {
                    String connection = event.getConnectionId();
                    // change to unconnected state
                    connectionHandler
                        .changeState(connection, new NetCalnevanUnconnectedState());

                    // remove surveillance entry
                    sendLocalSimpleMessage(LOGGER, localSimpleChannel,
                        new CalnevanLocalSurveillanceRemoveMessage(connection));

                    // Sent after the surveillance removal, so listeners see the entry removed
                    // before the close notice.
                    sendLocalSimpleMessage(LOGGER, localSimpleChannel,
                        new CalnevanLocalTcpConnectionClosedMessage(connection));

                }, () -> LOGGER.warn("got no connection handler for this event - we ignore it!"));
            }
        };
    }

    private boolean isTcpSupported(TcpConnectionEvent event) {
        String factoryName = event.getConnectionFactoryName();
        // Exact, case-sensitive match on the factory bean name; every other factory counts as
        // supported.
        if (factoryName.equals("registrarConnectionFactory")) {
            LOGGER.debug("we do not support {} at this place - we ignore it!", factoryName);
            return false;
        }
        return true;
    }

    private Optional<NetCalnevanConnectionHandler> getConnectionHandlerTcp(TcpConnectionEvent event) {
        String factoryName = event.getConnectionFactoryName();
        // get the related connection State object
        NetCalnevanConnectionHandler connectionHandler = factoryToConnectionHandlers.get(factoryName);
        if (connectionHandler != null) {
            return Optional.of(connectionHandler);
        }
        // for TCP handlers do a reverse lookup
        TcpNetConnection sourceAsType = (TcpNetConnection) event.getSourceAsType();
        // This local variable hides the hostAddress field; the field is not changed here.
        String hostAddress = sourceAsType.getHostAddress();
        int port = sourceAsType.getPort();
        String addressPort = hostAddress + ":" + port;
        return Optional.ofNullable(dynamicGuestIdToConnectionHandlers.get(addressPort));
    }

    /**
     * Any exception while building the text is caught and logged, so the calling listener still
     * goes on to update the state.
     */
    private void logEvent(TcpConnectionEvent event) {
        try {
            var msg = new StringBuilder();
            msg.append("\n##################")
                .append("\nEvent    : ").append(event.getClass().getSimpleName())
                .append("\nCause    : ").append(event.getCause())
                .append("\nID       : ").append(event.getConnectionId())
                .append("\n  ID-hash: ").append(event.getConnectionId().hashCode())
                .append("\nSource   : ").append(event.getSource())
                .append("\nTimestamp: ").append(event.getTimestamp())
                .append("\nFactory  : ").append(event.getConnectionFactoryName())
                .append("\n##################");
            LOGGER.info(msg.toString());
        } catch (Exception e) {
            LOGGER.error("could not collect connection infos - we skip it!", e);
        }
    }

    /**
     * Active only when calnevan-system.default-role is "Avatar". It builds the map first, so that
     * TCP lookups by factory name work from then on, and then sends the version.
     */
    @Bean
    @ConditionalOnProperty(name = "calnevan-system.default-role", havingValue = "Avatar")
    ApplicationListener<ApplicationStartedEvent> applicationStartedAvatar() {
        return event -> {
            logRole("Avatar");
            logArguments(event);

            // Until a started listener runs this, the factory map is empty and only the guest
            // entry map can match.
            mapFactoryNamesToConnectionHandlerObjects(event.getApplicationContext());

            sendLocalSimpleMessage(LOGGER, localSimpleChannel,
                new CalnevanLocalApplicationVersionMessage(buildProperties.getVersion()));
        };
    }

    /**
     * Active only for the Hub role. The order is map build, node tab init, version, then host
     * address.
     */
    @Bean
    @ConditionalOnProperty(name = "calnevan-system.default-role", havingValue = "Hub")
    ApplicationListener<ApplicationStartedEvent> applicationStartedHub() {
        return event -> {
            logRole("Hub");
            logArguments(event);

            mapFactoryNamesToConnectionHandlerObjects(event.getApplicationContext());

            sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalNodeTabInitMessage());

            sendLocalSimpleMessage(LOGGER, localSimpleChannel,
                new CalnevanLocalApplicationVersionMessage(buildProperties.getVersion()));

            hostAddress = "IP " + hostAddress() + ":" + tcpPortNumber;
            sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalHostAddressMessage(hostAddress));
        };
    }

    /**
     * Returns the fixed text "AuxHostName" when the local host cannot be resolved, so callers
     * always get a string.
     */
    public String hostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "AuxHostName";
        }
    }

    /**
     * Registered for every role. It sends the three start requests in fixed order: discovery, USB
     * hot plug, then pairing.
     */
    @Bean
    ApplicationListener<ApplicationReadyEvent> applicationReady() {
        return event -> {
            // start the discovery, hot plug and pairing services
            sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalDiscoveryServiceStartMessage());
            sendLocalSimpleMessage(LOGGER, localSimpleChannel,
                new CalnevanLocalSerialComUsbHotPlugServiceStartMessage());
            sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalPairingServiceStartMessage());

            logReadyBanner();
        };
    }

    /**
     * The filter tests the event's flag, not the entry, so either every mapped handler gets the
     * suspend or none does. Nothing is sent when the broker becomes available.
     */
    @Bean
    ApplicationListener<BrokerAvailabilityEvent> availabilityChanged() {
        return event -> {
            // send a sleep/suspend command to all connections
            factoryToConnectionHandlers.entrySet().stream()
                .filter(entry -> !event.isBrokerAvailable())
                .forEach(entry -> {
                    entry.getValue().sendSuspendToAllConnections();
                });
        };
    }

    private void logReadyBanner() {
        // leftPad pads the single space to width 8, giving eight spaces of indent.
        String leftPad = StringUtils.leftPad(" ", 8);
        String title = "| Now Broker is ready for connection on " + hostAddress + " |";
        // The frame is as wide as the title: "+" plus title length minus 2 dashes plus "+".
        String frame = leftPad + "+" + StringUtils.repeat("-", title.length() - 2) + "+";
        String addon = "| Note: GUI for pairing on port " + pairingPort;
        // Pads with spaces so the closing "|" lines up with the title's. Example: title 60 chars,
        // addon 40 gives 19 spaces plus "|" for 60 in total. If the addon is longer, repeat gets a
        // negative count, returns an empty string, and the line runs past the frame.
        String noteLine = leftPad + addon + StringUtils.repeat(" ", title.length() - addon.length() - 1) + "|";
        // The escape codes switch the console to bright green and back to the default colour. The
        // four placeholders receive frame, title, note line and frame.
        var message = """
            \033[92m
            {}
            {}
            {}
            {}\033[39m""";
        LOGGER.info(message, frame, (leftPad + title), noteLine, frame);
    }

    /**
     * Centres the role in a 22-wide field inside "||" borders, giving 26 chars, then centres that
     * in 80 columns padded with dashes. A role longer than 22 chars is not cut, so that line comes
     * out wider.
     */
    private void logRole(String role) {
        int outerSize = 80;
        int innerSize = 22;
        // Centred with spaces, not dashes, so the frame lines differ from the title and role
        // lines.
        var frame = StringUtils.center(" ========================", outerSize, ' ');
        var title = StringUtils.center("||" + StringUtils.center("Assigned Role", innerSize, ' ') + "||", outerSize, '-');
        var line = StringUtils.center("||" + StringUtils.center(role, innerSize, ' ') + "||", outerSize, '-');
        var msg = new StringBuilder()
            .append("\n")
            .append(frame).append("\n")
            .append(title).append("\n")
            .append(line).append("\n")
            .append(frame);
        LOGGER.info(msg.toString());
    }

    /**
     * Logs OS, Java runtime, command-line arguments and the property sources that Spring Boot
     * loaded from configuration files.
     */
    private void logArguments(ApplicationStartedEvent event) {
        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String osArch = System.getProperty("os.arch");
        LOGGER.info("we actually run on {} version {} ({})", osName, osVersion, osArch);
        // show Java infos
        JavaInfo javaInfo = new JavaInfo();
        String javaVersion = javaInfo.getVersion();
        JavaInfo.JavaVirtualMachineInfo jvm = javaInfo.getJvm();
        LOGGER.info("Java version {} - {} {} {}", javaVersion, jvm.getName(), jvm.getVendor(), jvm.getVersion());
        // show args
        LOGGER.info("we got arguments: {}",
            Stream.of(event.getArgs()).collect(Collectors.joining(", ")));
        ConfigurableEnvironment environment = event.getApplicationContext().getEnvironment();
        environment.getPropertySources()
            .stream()
            .filter(propertySource -> propertySource instanceof OriginTrackedMapPropertySource)
            .forEach(property -> {
                LOGGER.info("property sources: {}", property.getSource());
            });
    }

    private void mapFactoryNamesToConnectionHandlerObjects(ConfigurableApplicationContext applicationContext) {
        // Cleared first so that a repeated start event does not keep entries from handlers that
        // are gone.
        factoryToConnectionHandlers.clear();
        // get all the connection handler objects and build the mapping
        String[] handlerNames = applicationContext.getBeanNamesForType(NetCalnevanConnectionHandler.class);
        Stream.of(handlerNames)
            .map(handlerName -> (NetCalnevanConnectionHandler) applicationContext.getBean(handlerName))
            .forEach(handler -> {
                // Handlers without a connection factory are left out. If two handlers share a
                // factory bean name, the one put last wins.
                handler.getConnectionFactoryOpt().ifPresent(
                    factory -> {
                        factoryToConnectionHandlers.put(factory.getBeanName(), handler);
                    });
            });
    }

    //
    // test and check area
    //

    /**
     * shows location of log file to follow
     */
    @PostConstruct
    @PreDestroy
    public static void printLoggerInfos() {
        // The cast needs logback to be the SLF4J backend. The map is looked up in the logback
        // context and read at the "FILE" key.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        @SuppressWarnings("unchecked")
        var fileMap = (Map<String, Object>) context.getObject("FA_FILENAMES_MAP");
        LOGGER.info("\033[92m>>>>>>>> log file: {}\033[39m", new File((String) fileMap.get("FILE")).getPath());
    }

    //
    // WEB Socket area
    //

    private Optional<NetCalnevanConnectionHandler> getConnectionHandlerWebSocket(String key) {
        // for WebSocket handlers do a look up by sessionId
        NetCalnevanConnectionHandler connectionHandler = dynamicGuestIdToConnectionHandlers.get(key);
        // Empty when no guest entry was stored under this session id.
        return Optional.ofNullable(connectionHandler);
    }

    /**
     * Active in the same test-mode settings as listenerOpen. Events from sources other than the
     * project's WebSocket sub-protocol handler are ignored.
     */
    @Bean
    @ConditionalOnProperty(name = "netbidib-test-mode", havingValue = "false", matchIfMissing = true)
    ApplicationListener<SessionConnectEvent> webSocketSessionConnect() {
        return event -> {
            if (isWebSocketSupported(event)) {
                logWebSocketEvent(event, null);
                // The STOMP session id header is the key. When it is absent, "unknown" is used and
                // the lookup usually fails with a warning.
                String connection = (String) event.getMessage().getHeaders().getOrDefault("simpSessionId", "unknown");
                getConnectionHandlerWebSocket(connection).ifPresentOrElse(connectionHandler -> {
                    // Register comes before the connected state, the same order as in the TCP open
                    // path.
                    connectionHandler.register(connection);
                    connectionHandler.changeState(connection, new NetCalnevanConnectedState());
                }, () -> LOGGER.warn("got no connection handler for this event - we ignore it!"));
            }
        };
    }

    /**
     * Applies the same close steps as the TCP close listener, keyed by session id.
     */
    @Bean
    @ConditionalOnProperty(name = "netbidib-test-mode", havingValue = "false", matchIfMissing = true)
    ApplicationListener<SessionDisconnectEvent> webSocketSessionDisconnect() {
        return event -> {
            if (isWebSocketSupported(event)) {
                // Standard WebSocket close codes get a label; others are shown with their number,
                // e.g. 1006 gives "not specified:1006".
                String cause = switch (event.getCloseStatus().getCode()) {
                    case 1000 -> "normal closure";
                    case 1001 -> "\"going away\"";
                    case 1002 -> "terminated with error";
                    default -> "not specified:" + event.getCloseStatus().getCode();
                };
                logWebSocketEvent(event, cause);
                String connection = (String) event.getMessage().getHeaders().getOrDefault("simpSessionId", "unknown");
                getConnectionHandlerWebSocket(connection).ifPresentOrElse(connectionHandler -> {
                    // change to unconnected state
                    connectionHandler.changeState(connection, new NetCalnevanUnconnectedState());

                    // remove surveillance entry
                    sendLocalSimpleMessage(LOGGER, localSimpleChannel,
                        new CalnevanLocalSurveillanceRemoveMessage(connection));

                    // The TCP connection-closed message is also used for WebSocket sessions, so
                    // the receiving side handles both the same way.
                    sendLocalSimpleMessage(LOGGER, localSimpleChannel,
                        new CalnevanLocalTcpConnectionClosedMessage(connection));
                }, () -> LOGGER.warn("got no connection handler for this event - we ignore it!"));
            }
        };
    }

    /**
     * The cause is null for connect events; for disconnects it is the text built from the close
     * code.
     */
    private void logWebSocketEvent(AbstractSubProtocolEvent event, String cause) {
        try {
            var sessionId = (String) event.getMessage().getHeaders().getOrDefault("simpSessionId", "unknown");
            var origin = (String) event.getMessage().getHeaders().getOrDefault("Origin", "unknown");
            var msg = new StringBuilder();
            msg.append("\n##################")
                .append("\nEvent    : ").append(event.getClass().getSimpleName())
                .append("\nCause    : ").append(cause)
                .append("\nID       : ").append(sessionId)
                .append("\n  ID-hash: ").append(sessionId.hashCode())
                .append("\nSource   : ").append(event.getSource())
                .append("\nTimestamp: ").append(event.getTimestamp())
                .append("\nUser     : ").append(event.getUser())
                .append("\nOrigins  : ").append(origin)
                .append("\n##################");
            LOGGER.info(msg.toString());
        } catch (Exception e) {
            LOGGER.error("could not collect connection infos - we skip it!", e);
        }
    }

    /**
     * Only events raised by the project's WebSocket sub-protocol handler are accepted; any other
     * source is skipped with a debug log.
     */
    private boolean isWebSocketSupported(AbstractSubProtocolEvent event) {
        Object source = event.getSource();
        if (source instanceof CalnevanWsSubProtocolHandler) {
            return true;
        }
        LOGGER.debug("we do not support {} at this place - we ignore it!", source);
        return false;
    }
}
