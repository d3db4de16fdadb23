/*
 * Announces this node over mDNS and listens for other nodes. Nothing starts in the constructor. A
 * CalnevanLocalDiscoveryServiceStartMessage makes init build a TXT record from the descriptor
 * service and properties, derive the service name from the own UID, and create and register a
 * JmDNS instance. It then hands the name to the listener and attaches it for the configured type.
 * On shutdown the listener and service are removed and the instance is closed. addServiceListener
 * and unregisterServiceListener need a successful init, since they use jmdns and serviceInfo.
 */
package org.calnevan.springbidib.discovery;

import jakarta.annotation.PreDestroy;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageHandler;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalnevanDiscoveryService
        implements CalnevanLocalSimpleMessageHandler, Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanDiscoveryService.class);

    private final CalnevanDiscoveryListener discoveryListener;
    private final CalnevanDiscoveryProperties discoveryProperties;
    private final int listenPort;
    private final CalnevanDescriptorService descriptorService;

    /**
     * serviceInfo, jmdns and serviceName are null until init runs, and are replaced on each later
     * start.
     */
    private ServiceInfo serviceInfo;
    private JmDNS jmdns;
    private String serviceName;

    public CalnevanDiscoveryService(CalnevanDiscoveryListener discoveryListener,
            CalnevanDiscoveryProperties discoveryProperties,
            int listenPort,
            CalnevanDescriptorService descriptorService) {
        super();
        this.discoveryListener = discoveryListener;
        this.discoveryProperties = discoveryProperties;
        this.listenPort = listenPort;
        this.descriptorService = descriptorService;
    }

    @Override
    public void handleLocalSimpleMessage(CalnevanLocalSimpleMessage message) {
        // Any other message type is ignored.
        if (message instanceof CalnevanLocalDiscoveryServiceStartMessage) {
            init();
        }
    }

    @PreDestroy
    public void unregisterServiceListener() {
        // without a started mDNS instance there is nothing to unregister
        if (this.jmdns != null) {
            unregisterServiceListener(discoveryListener);
        }
        // close returns at once if init never created an instance.
        close();
    }

    private void init() {
        LOGGER.debug("start discovery service");
        try {
            Map<String, Object> record = new HashMap<>();
            record.put("calnevan", this.discoveryProperties.participant());
            String ownUid = this.descriptorService.ownUid();
            record.put("uid", ownUid);
            // A missing product or user string throws here; the catch below logs it and discovery
            // stays off.
            record.put("prod", this.descriptorService.ownProdString().orElseThrow());
            record.put("user", this.descriptorService.ownUserString().orElseThrow());

            String type = discoveryProperties.type();

            // service name is built from the vendor and product parts of the own UID
            this.serviceName = "V" + ownUid.substring(4, 6) + "P" + ownUid.substring(6, 14);
            // For the UID "0123456789ABCDEF" the name above is "V45P6789ABCD". A UID shorter than
            // 14 characters throws StringIndexOutOfBoundsException, which the catch below handles.
            int weight = discoveryProperties.weight();
            int priority = discoveryProperties.priority();
            boolean persistent = discoveryProperties.persistent();
            this.serviceInfo = ServiceInfo
                    .create(type, this.serviceName, this.listenPort, weight, priority, persistent, record);

            if (this.jmdns != null) {
                // started again: the instance of the earlier start goes
                close();
            }
            // A null address and a null name leave the choice of both to JmDNS defaults.
            JmDNS jmDNS = JmDNS.create((InetAddress) null, (String) null);
            this.jmdns = jmDNS;
            jmDNS.registerService(this.serviceInfo);

            // The listener must know the own name before it is attached; otherwise it would report
            // this node's own announcement as a new node.
            this.discoveryListener.serviceName(this.serviceName);
            addServiceListener(this.discoveryListener);

            LOGGER.debug("discovery service initialised");
        } catch (Exception e) {
            LOGGER.error("could not instantiate discovery listener - discovery impossible! {}", e);
        }

    }

    @Override
    public void close() {
        if (this.jmdns == null) {
            // never started
            return;
        }
        // Close failures are only logged, so shutdown continues.
        try {
            LOGGER.info("close mDNS-service ...");
            this.jmdns.close();
            LOGGER.info("... mDNS-service closed");
        } catch (IOException e) {
            LOGGER.error("closing discovery caused exception", e);
        }

    }

    public void addServiceListener(ServiceListener listener) {
        LOGGER.info("add service listener \"{}\"", listener);
        // Registers for the type of the own announcement, so only services of that type reach the
        // listener.
        this.jmdns.addServiceListener(this.serviceInfo.getType(), listener);
    }

    public void unregisterServiceListener(ServiceListener listener) {
        String serviceType = this.serviceInfo.getType();
        LOGGER.info("remove service listener \"{}\" of type \"{}\"", listener.getClass().getSimpleName(), serviceType);
        this.jmdns.removeServiceListener(serviceType, listener);
        // Withdraws this node's own announcement from mDNS after its listener has been removed.
        this.jmdns.unregisterService(this.serviceInfo);
        LOGGER.info("... service unregistered \"{}\"", this.serviceInfo);
    }

}
