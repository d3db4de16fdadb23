/*
 * Turns mDNS service events into local messages on a Spring MessageChannel. When a service
 * resolves, isRelevant filters it by application, protocol, TXT property and name. One address is
 * then chosen, and a new-node message carrying the service key, host name, address and port is
 * sent. A removed service yields a lost-node message with its key. The serviceName field holds the
 * name of this node's own announcement so that it can be skipped.
 */
package org.calnevan.springbidib.discovery;

import java.util.stream.Stream;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.calnevan.springbidib.local.CalnevanLocalNodeLostDiscoveredMessage;
import org.calnevan.springbidib.local.CalnevanLocalNodeNewDiscoveredMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageChannel;

public class CalnevanDiscoveryListener implements ServiceListener, CalnevanLocalSimpleMessageSender {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanDiscoveryListener.class);

    private final MessageChannel localSimpleChannel;
    /**
     * Own announced name, compared case-insensitively in isRelevant; until serviceName is called
     * it stays "unknown" and this node's own announcement is not recognised.
     */
    private String serviceName = "unknown";

    public CalnevanDiscoveryListener(MessageChannel localSimpleChannel) {
        this.localSimpleChannel = localSimpleChannel;
    }

    @Override
    public void serviceAdded(ServiceEvent event) {
        // The looked-up info is used only for the debug log; no message is sent until the service
        // resolves.
        JmDNS jmdns = event.getDNS();
        ServiceInfo info = jmdns.getServiceInfo(event.getType(), event.getName(), 0L);
        LOGGER.debug("service added \"{}\"", info);
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
        // Removal is forwarded for every removed service, without the isRelevant checks, under the
        // same ServiceInfo key the new-node message carries, so receivers can match the two.
        var key = event.getInfo().getKey();
        LOGGER.debug("service with key {} removed \"{}\"", key, event.getInfo());
        sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalNodeLostDiscoveredMessage(key));
    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        var info = event.getInfo();

        // Entries that fail the checks are dropped with at most a log line.
        if (isRelevant(event, info)) {

            // prefer an IPv4 address, then IPv6, then fall back to localhost
            Stream.of(info.getInet4Addresses())
                    .findFirst()
                    .ifPresentOrElse(inet4Addr -> {
                                LOGGER.debug("we found an Inet4Address and use it");
                                // Only the first IPv4 address is used; InetAddress.getHostName may
                                // perform a reverse DNS lookup here.
                                sendLocalMsg(info, inet4Addr.getHostName(), inet4Addr.getHostAddress());
                            }, () -> Stream.of(info.getInet6Addresses())
                                    .findFirst()
                                    .ifPresentOrElse(inet6Addr -> {
                                        LOGGER.debug("did not find an Inet4Address, but found an Inet6Address to use");
                                        sendLocalMsg(info, inet6Addr.getHostName(), inet6Addr.getHostAddress());
                                    }, () -> {
                                        LOGGER.warn("did not find an address - we take default");
                                        // With no address at all the node is still reported,
                                        // pointing at the loopback address.
                                        sendLocalMsg(info, "localhost", "127.0.0.1");
                                    }));
        }
    }

    /**
     * The port comes from the service record, not from the chosen address.
     */
    private void sendLocalMsg(ServiceInfo info, String hostName, String hostAddress) {
        sendLocalSimpleMessage(
                LOGGER,
                localSimpleChannel,
                new CalnevanLocalNodeNewDiscoveredMessage(info.getKey(), hostName, hostAddress, info.getPort()));
    }

    public void serviceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Each failed check returns false at once. A missing participant property also fails, because
     * "node".equalsIgnoreCase(null) is false. Example: application "calnevan", protocol "TCP",
     * property calnevan=NODE, a name other than the own one and at least one URL passes, since
     * every comparison ignores case.
     */
    private boolean isRelevant(ServiceEvent event, ServiceInfo info) {
        if (info == null || info.getPort() == 0 || !info.hasData() || !info.getPropertyNames().hasMoreElements()) {
            return false;
        }
        String application = info.getApplication();
        if (!application.equalsIgnoreCase("calnevan")) {
            LOGGER.debug("service resolved: application \"{}\" not provided - we skip entry!", application);
            return false;
        }
        String protocol = info.getProtocol();
        if (!protocol.equalsIgnoreCase("tcp")) {
            LOGGER.debug("service resolved: protocol \"{}\" not provided - we skip entry!", protocol);
            return false;
        }
        String participant = info.getPropertyString("calnevan");
        if (!"node".equalsIgnoreCase(participant)) {
            LOGGER.debug("service resolved: participant \"{}\" not provided - we skip entry!", participant);
            return false;
        }
        String receivedServiceName = event.getName();
        if (receivedServiceName.equalsIgnoreCase(this.serviceName)) {
            LOGGER.debug("service resolved: its ourself \"{}\" - we skip entry!", this.serviceName);
            return false;
        }
        String[] urls = info.getURLs();
        if (urls.length == 0) {
            LOGGER.warn("service resolved: found no URL - we skip entry!");
            return false;
        }
        LOGGER.debug("service resolved: {}", info);
        return true;
    }

}
