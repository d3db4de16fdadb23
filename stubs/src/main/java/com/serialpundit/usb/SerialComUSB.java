/*
 * Stand-in for the outside library SerialPundit (com.serialpundit, no registry serves it): the members this project
 * calls. Listing USB serial devices, finding their ports and hot plug (by polling the port list) are handed on to
 * jSerialComm; there is no native library to load.
 */
package com.serialpundit.usb;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.serialpundit.core.SerialComException;

public class SerialComUSB {

    private static final long HOT_PLUG_POLL_SEC = 1;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "usb-hot-plug");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Integer, ScheduledFuture<?>> listeners = new ConcurrentHashMap<>();
    private final AtomicInteger handles = new AtomicInteger();

    /**
     * @param libDirectory the folder a native library would be extracted to
     * @param libName the name of that library
     */
    public SerialComUSB(String libDirectory, String libName) throws SerialComException {
        Objects.requireNonNull(libDirectory);
        Objects.requireNonNull(libName);
    }

    private static Stream<SerialPort> usbPorts() {
        return Stream.of(SerialPort.getCommPorts()).filter(port -> port.getVendorID() > 0);
    }

    private static SerialComUSBdevice device(SerialPort port) {
        return new SerialComUSBdevice(Integer.toHexString(port.getVendorID()), Integer.toHexString(port.getProductID()),
            port.getSerialNumber(), port.getPortDescription(), port.getManufacturer(), port.getPortLocation());
    }

    /**
     * @param vendorFilter a vendor id, 0 for all
     */
    public SerialComUSBdevice[] listUSBdevicesWithInfo(int vendorFilter) {
        return usbPorts().filter(port -> vendorFilter == 0 || port.getVendorID() == vendorFilter)
            .map(SerialComUSB::device).toArray(SerialComUSBdevice[]::new);
    }

    public String[] findComPortFromUSBAttributes(int usbVid, int usbPid, String serialNumber)
        throws SerialComException {
        return usbPorts().filter(port -> port.getVendorID() == usbVid && port.getProductID() == usbPid
            && (serialNumber == null || serialNumber.equals(port.getSerialNumber())))
            .map(SerialPort::getSystemPortPath).toArray(String[]::new);
    }

    /**
     * Watches the USB serial devices (vid, pid 0 and serial null for all) and reports each added or removed one.
     *
     * @return the handle to unregister with
     */
    public int registerUSBHotPlugEventListener(ISerialComUSBHotPlugListener listener, int usbVid, int usbPid,
        String serialNumber) {
        Set<String> known = ConcurrentHashMap.newKeySet();
        known.addAll(keys(usbVid, usbPid, serialNumber));
        int handle = handles.incrementAndGet();
        listeners.put(handle, executor.scheduleWithFixedDelay(() -> {
            Set<String> now = keys(usbVid, usbPid, serialNumber);
            now.stream().filter(key -> !known.contains(key)).forEach(key -> report(listener, 1, key));
            known.stream().filter(key -> !now.contains(key)).forEach(key -> report(listener, 2, key));
            known.retainAll(now);
            known.addAll(now);
        }, HOT_PLUG_POLL_SEC, HOT_PLUG_POLL_SEC, TimeUnit.SECONDS));
        return handle;
    }

    public boolean unregisterUSBHotPlugEventListener(int handle) throws SerialComException {
        ScheduledFuture<?> future = listeners.remove(handle);
        if (future != null) {
            future.cancel(false);
        }
        return future != null;
    }

    private static Set<String> keys(int usbVid, int usbPid, String serialNumber) {
        return usbPorts().filter(port -> (usbVid == 0 || port.getVendorID() == usbVid)
            && (usbPid == 0 || port.getProductID() == usbPid)
            && (serialNumber == null || serialNumber.equals(port.getSerialNumber())))
            .map(port -> port.getVendorID() + ":" + port.getProductID() + ":" + port.getSerialNumber())
            .collect(Collectors.toSet());
    }

    private static void report(ISerialComUSBHotPlugListener listener, int event, String key) {
        String[] parts = key.split(":", 3);
        listener.onUSBHotPlugEvent(event, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), parts[2]);
    }
}
