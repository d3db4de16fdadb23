/*
 * Loads the own descriptor lazily. The first accessor call reads the YAML file; if that gives
 * nothing, it builds a default from the configured UID base, two hardware address bytes and the
 * configured strings, and writes it. The update methods fill the candidate one field at a time,
 * and setting the UID replaces and stores the own descriptor, then starts a fresh candidate. Every
 * method that changes descriptor or candidate, and the lazy getter, is synchronized on the
 * service.
 */
package org.calnevan.springbidib.services;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.entities.DefaultObjectMapper;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanDescriptorProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the own netBiDiB descriptor and keeps it in the file Descriptor&lt;suffix&gt;.yml. A serial interface may hand
 * its identity over as candidate: once its UID is known the candidate becomes the own descriptor.
 */
public class CalnevanDescriptorService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanDescriptorService.class);
    private static final String DESCRIPTOR_FILENAME = "Descriptor";

    private final CalnevanDescriptorProperties descriptorProperties;
    private final File file;
    private final DefaultObjectMapper objectMapper;

    private CalnevanDescriptor2 descriptor;
    /**
     * The candidate starts with an empty UID, and strings reported earlier are kept until the UID
     * arrives.
     */
    private CalnevanDescriptor2 candidate = new CalnevanDescriptor2("");

    public CalnevanDescriptorService(final CalnevanDescriptorProperties descriptorProperties, final String path,
        final String suffix, final DefaultObjectMapper objectMapper) {
        this.descriptorProperties = descriptorProperties;
        this.file = new File(new File(path), DESCRIPTOR_FILENAME + suffix + ".yml");
        this.objectMapper = objectMapper;
    }

    public Optional<CalnevanDescriptor2> readDescriptor() {
        // Reads the file on every call with no caching; empty when the file is missing or
        // unreadable.
        return objectMapper.readValue(file, CalnevanDescriptor2.class);
    }

    /**
     * @return the stored descriptor, or a new default one that is stored now
     */
    public synchronized CalnevanDescriptor2 createDeviceDescriptor() {
        // Each call rereads the file, so a descriptor changed on disk replaces the cached one.
        descriptor = readDescriptor().orElseGet(() -> {
            CalnevanDescriptor2 defaultDescriptor = new CalnevanDescriptor2(descriptorProperties.uidHubBase() + serial(),
                Optional.of(descriptorProperties.pVersionDefault()),
                Optional.of(limited(descriptorProperties.prodStringDefault())),
                Optional.of(limited(descriptorProperties.userStringDefault())));
            write(defaultDescriptor);
            return defaultDescriptor;
        });
        return descriptor;
    }

    public synchronized void setDescriptor(final CalnevanDescriptor2 newDescriptor) {
        descriptor = newDescriptor;
        // The new descriptor is used even if the write fails, because write only logs the error.
        write(newDescriptor);
    }

    public String ownUid() {
        return descriptor().uid();
    }

    public Optional<String> ownPVersion() {
        return descriptor().pVersion();
    }

    public Optional<String> ownProdString() {
        return descriptor().prodString();
    }

    public Optional<String> ownUserString() {
        return descriptor().userString();
    }

    public synchronized void updateCandidatePVersion(final String pVersion) {
        candidate = candidate.withPVersion(Optional.of(pVersion));
    }

    public synchronized void updateCandidateProdString(final String prodString) {
        candidate = candidate.withProdString(Optional.of(prodString));
    }

    public synchronized void updateCandidateUserString(final String userString) {
        candidate = candidate.withUserString(Optional.of(userString));
    }

    /**
     * The UID completes the candidate: it becomes the own descriptor.
     */
    public synchronized void updateCandidateUid(final String uid) {
        candidate = candidate.withUid(uid);
        LOGGER.info("we take over the descriptor of the interface: {}", candidate);
        // setDescriptor takes the lock already held here, which works because Java monitors are
        // reentrant.
        setDescriptor(candidate);
        // Reset so that strings of this interface do not leak into the next one.
        candidate = new CalnevanDescriptor2("");
    }

    private synchronized CalnevanDescriptor2 descriptor() {
        // The first call of any own getter triggers the read or create step; later calls return
        // the cached value.
        return descriptor != null ? descriptor : createDeviceDescriptor();
    }

    private String limited(final String value) {
        // StringUtils.left returns null for null and the whole value when it is shorter than the
        // limit.
        return StringUtils.left(value, descriptorProperties.userStringMaxLength());
    }

    /**
     * @return the last two bytes of the hardware address of this machine as hex digits
     */
    private String serial() {
        // The configured default stands when no interface qualifies or enumeration throws; it
        // needs at least two bytes for the last step.
        byte[] mac = CalnevanByteUtils.asByteArray(descriptorProperties.macDefault());
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = networkInterface.getHardwareAddress();
                // Only a non-loopback interface with a 6-byte hardware address counts, and the
                // first such in enumeration order is taken.
                if (!networkInterface.isLoopback() && address != null && address.length == 6) {
                    mac = address;
                    break;
                }
            }
        } catch (SocketException e) {
            LOGGER.warn("could not read a hardware address - we take the default {}", descriptorProperties.macDefault());
        }
        // The last two bytes are taken, e.g. an address ending 12 34 yields the hex of {0x12,
        // 0x34}.
        return CalnevanByteUtils.formatHex(new byte[] { mac[mac.length - 2], mac[mac.length - 1] });
    }

    private void write(final CalnevanDescriptor2 newDescriptor) {
        try {
            objectMapper.writeValue(file, newDescriptor);
            LOGGER.debug("wrote descriptor {} to file {}", newDescriptor, file.getPath());
        } catch (IOException e) {
            // The error is only logged, so memory and file may differ until the next successful
            // write.
            LOGGER.error("could not write descriptor to file {} - we ignore it!", file.getPath());
        }
    }
}
