/*
 * Tracks USB serial devices and reports them on a local message channel as detected or removed. A
 * start message, or a stop message (stop also runs at container shutdown), arrives through
 * handleLocalSimpleMessage. Start registers this object as the USB hot plug listener, runs one
 * collection pass, and then adds configured preferred ports that no registered device has claimed.
 * Each hot plug event triggers another collection pass, which lists USB devices, retries the COM
 * port lookup after each configured delay and reconciles the shared registeredComDevices set.
 * Preferred ports, when configured, both restrict which devices are accepted and keep their
 * devices registered across passes.
 */
package org.calnevan.broker.bidibser;

import com.serialpundit.core.SerialComException;
import com.serialpundit.usb.ISerialComUSBHotPlugListener;
import com.serialpundit.usb.SerialComUSB;
import com.serialpundit.usb.SerialComUSBdevice;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageHandler;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageChannel;

public class CalnevanSerialComUsbHotPlugService
    implements ISerialComUSBHotPlugListener, CalnevanLocalSimpleMessageHandler, CalnevanLocalSimpleMessageSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanSerialComUsbHotPlugService.class);

    /**
     * Empty when no SerialComUSB was supplied. Start, stop and collection then only log a line,
     * but start still adds the preferred ports.
     */
    private final Optional<SerialComUSB> serialComUsbOpt;
    /**
     * One lookup trial per entry, and each trial first waits that many seconds. An empty list
     * means a pass selects nothing, so every registered device without a preferred port is
     * reported removed.
     */
    private final List<Integer> usbDelayDetectSec;
    /**
     * Holds the resolved port names. It is empty when the configured list was empty, which turns
     * off all preferred-port filtering.
     */
    private final Optional<Set<String>> preferredPortsOpt;
    private final MessageChannel localSimpleChannel;

    /**
     * Holds the handle returned by registerUSBHotPlugEventListener in start, which stop passes
     * back on unregister. It stays -1 if start never registered.
     */
    private int opaqueHandle = -1;
    /**
     * Concurrent set shared by the start, collection and stop paths. It decides whether a found
     * device counts as new and which devices are reported removed.
     */
    private Set<CalnevanDevice> registeredComDevices = ConcurrentHashMap.newKeySet();

    public CalnevanSerialComUsbHotPlugService(SerialComUSB serialComUsb, List<Integer> usbDelayDetectSec,
        List<String> preferredPorts, MessageChannel localSimpleChannel) {
        serialComUsbOpt = Optional.ofNullable(serialComUsb);
        // Symbolic links are resolved once here, so later comparisons against found COM ports use
        // the link target's name.
        preferredPortsOpt = preferredPorts.isEmpty() ? Optional.empty() : Optional.of(convertSymbolicLinksIf(preferredPorts));
        this.localSimpleChannel = localSimpleChannel;
        this.usbDelayDetectSec = usbDelayDetectSec;
        LOGGER.debug("hot plug service initialised");
    }

    /**
     * Maps every configured name through toRealPort and drops blank results, which come from blank
     * input or from links that could not be read. Duplicates collapse in the set.
     */
    private Set<String> convertSymbolicLinksIf(List<String> symbolicLinks) {
        return symbolicLinks.stream().map(port -> toRealPort(port)).filter(port -> !StringUtils.isAllBlank(port))
            .collect(Collectors.toSet());
    }

    private String toRealPort(String port) {
        if (StringUtils.isAllBlank(port)) {
            LOGGER.warn("we got blank port name \"{}\" - we ignore it!", port);
            return "";
        }

        Path path = Paths.get(port);
        if (Files.isSymbolicLink(path)) {
            try {
                // A relative link target is resolved against the link's own directory; e.g. a link
                // /dev/bidib pointing to ttyUSB0 becomes /dev/ttyUSB0.
                String realPort = path.resolveSibling(Files.readSymbolicLink(path)).normalize().toString();
                LOGGER.debug("port {} is symbolic link - we read as {}", port, realPort);
                return realPort;
            } catch (Exception e) {
                LOGGER.error("caught exception checking port - we ignore it! - {}", e);
                return "";
            }
        } else {
            LOGGER.debug("we got port {}", port);
            return port;
        }
    }

    @Override
    public void handleLocalSimpleMessage(CalnevanLocalSimpleMessage localMessage) {
        // Any other message type is ignored.
        if (localMessage instanceof CalnevanLocalSerialComUsbHotPlugServiceStartMessage) {
            start();
        } else if (localMessage instanceof CalnevanLocalSerialComUsbHotPlugServiceStopMessage) {
            stop();
        }
    }

    private void start() {
        serialComUsbOpt.ifPresentOrElse(serialComUsb -> {
            LOGGER.info("start hot plug service ...");
            // initialize SerialComUSB
            try {
                // The returned handle is kept for stop, and the initial collection runs only if
                // registration did not throw.
                opaqueHandle = serialComUsb.registerUSBHotPlugEventListener(this, 0, 0, null);
                // trigger one time to get already connected ports
                collectUsbComDevices(usbDelayDetectSec);
            } catch (Exception e) {
                LOGGER.error("could not initialise SerialComUSB - hot plug impossible! {}", e);
            }
        }, () -> LOGGER.warn("SerialComUSB not defined - hot plug impossible!"));
        // Runs after the initial pass, so preferred ports already claimed by a found USB device
        // are not announced a second time.
        preferredPortsOpt.ifPresent(preferredPorts -> addPreferredPortsIfNotYetRegistered(preferredPorts));
    }

    private void addPreferredPortsIfNotYetRegistered(Set<String> preferredPorts) {
        LOGGER.info("we look for unregistered preferred serial ports {}", preferredPorts);
        // isPortUsable always yields the port, so every preferred port reaches the lookup.
        // Matching against registered devices ignores case.
        preferredPorts.stream().forEach(preferredPort -> {
            isPortUsable(preferredPort).ifPresent(port -> {
                CalnevanDevice comDevice = new CalnevanDevice(port);
                registeredComDevices.stream()
                    .filter(device -> containsIgnoreCase(device.comPorts(), port)).findAny()
                    .ifPresentOrElse(device -> LOGGER.debug("preferred port {} already registerd by hot plug service", port),
                        () -> {
                            LOGGER.debug("we add port {} as preferred one", port);
                            registeredComDevices.add(comDevice);
                            // The detected message goes out only when no registered device holds
                            // this port.
                            sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalDeviceDetectedMessage(comDevice));
                      });

            });
        });
    }

    @PreDestroy
    public void stop() {
        serialComUsbOpt.ifPresentOrElse(serialComUsb -> {
            LOGGER.info("stop SerialComUSB");
            try {
                // Uses the handle from start. An IOException is only logged, so the registered set
                // is still cleared.
                serialComUsb.unregisterUSBHotPlugEventListener(opaqueHandle);
            } catch (IOException e) {
                // we log error and go on with stopping
                LOGGER.error("could not stop SerialComUSB! {}", e);
            }
        }, () -> {
            LOGGER.debug("SerialComUSB not defined - we could not stop it!");
        });
        // After clearing, a later start announces every device as detected again, because none of
        // them is registered.
        registeredComDevices.clear();
    }

    /**
     * Event 1 signals an added USB device, event 2 a removed one.
     */
    @Override
    public void onUSBHotPlugEvent(int event, int USBVID, int USBPID, String serialNumber) {
        // An add runs the full delayed retry sequence, giving a new device time to get its COM
        // port.
        if (event == 1) {
            LOGGER.debug("we got event to add port");
            collectUsbComDevices(usbDelayDetectSec);
        } else if (event == 2) {
            // A removal cannot tell which port went away, so a single trial with no delay rebuilds
            // the set, and anything no longer found is reported removed.
            LOGGER.debug("we got event to remove port");
            // TODO how to find out which port(s) is/are removed?
            // right now we trigger immediately the removal and we let xchange for disappeared ones!
            collectUsbComDevices(List.of(0));
        } else {
            LOGGER.warn("we got unknown event {} with USBPID={} and serial number={}", event, USBPID, serialNumber);
        }
    }

    private void collectUsbComDevices(List<Integer> actualDelaysSec) {
        serialComUsbOpt.ifPresentOrElse(serialComUsb -> {
            Set<CalnevanDevice> cumulatedCandidatesDevices = new HashSet<>();
            try {
                LOGGER.debug("collect all COM ports of USB devices ...");
                SerialComUSBdevice[] comUsbDevices = serialComUsb.listUSBdevicesWithInfo(0);
                Set<CalnevanDevice> comDevices =
                    Stream.of(comUsbDevices).map(device -> new CalnevanDevice(device)).collect(Collectors.toSet());
                LOGGER.debug("collected COM USB {} device(s)", comUsbDevices.length);
                // Example with delays [1, 5]: after 1 s, devices that already report COM ports are
                // selected and removed from comDevices; the rest are retried after another 5 s.
                // The selections from both trials are merged.
                for (int usbDelayIdx = 0; usbDelayIdx < actualDelaysSec.size(); ++usbDelayIdx) {
                    LOGGER.debug("try to select ports - trial {}/{}", usbDelayIdx + 1, actualDelaysSec.size());
                    Set<CalnevanDevice> candidatesDevices = inspectDevices(serialComUsb, comDevices, actualDelaysSec.get(usbDelayIdx));
                    comDevices.removeAll(candidatesDevices);
                    cumulatedCandidatesDevices.addAll(candidatesDevices);
                }
                // devices with preferred ports are kept, other disappeared devices are reported as removed
                registeredComDevices.stream().filter(device -> !isAnyOfPreferredPortsIn(device.comPorts()))
                    .filter(device -> {
                        // A registered device not selected in any trial counts as disappeared.
                        return !cumulatedCandidatesDevices.contains(device);
                    })
                    .forEach(device -> sendLocalSimpleMessage(LOGGER, localSimpleChannel,
                        new CalnevanLocalDeviceRemovedMessage(device)));
                // Devices with a preferred port survive every pass. All others are replaced by
                // this pass's selections, so the set mirrors what was just found.
                registeredComDevices.removeIf(device -> !isAnyOfPreferredPortsIn(device.comPorts()));
                registeredComDevices.addAll(cumulatedCandidatesDevices);
                LOGGER.debug("registered device(s): {}", registeredComDevices.size());
            } catch (Exception | Error e) {
                // the underlying SerialComManager may throw an Error
                LOGGER.warn("create SerialComManager and collect USB devices failed: ", e);
            }
        }, () -> LOGGER.warn("SerialComUSB not defined - we can not collect ports!"));
    }

    /**
     * Runs selectComDevices on a delayed executor and blocks the calling thread until it finishes,
     * so one pass lasts at least the sum of all delays. An interruption or failure yields an empty
     * set for that trial.
     */
    private Set<CalnevanDevice> inspectDevices(SerialComUSB serialComUsb, Set<CalnevanDevice> unregisteredComDevices,
        int actualDelaySec) {
        try {
            LOGGER.debug("wait {} seconds before selecting", actualDelaySec);
            CompletableFuture<Set<CalnevanDevice>> registeredDevicesFuture = CompletableFuture.supplyAsync(
                () -> {
                    return selectComDevices(serialComUsb, unregisteredComDevices);
                }, CompletableFuture.delayedExecutor(actualDelaySec, TimeUnit.SECONDS));
            return registeredDevicesFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            LOGGER.error("could not delay selected COM port {}", e);
            return Set.of();
        }
    }

    /**
     * Only devices that end up with at least one COM port are returned, so devices still without
     * ports stay in the caller's set for the next trial.
     */
    private Set<CalnevanDevice> selectComDevices(SerialComUSB serialComUsb, Set<CalnevanDevice> unregisteredComDevices) {
        return unregisteredComDevices.stream()
            .map(comDevice -> selectSerialCom(serialComUsb, comDevice))
            .filter(device -> {
                return device.comPorts().size() > 0;
            })
            .collect(Collectors.toSet());
    }

    /**
     * Returns the candidate unchanged on every path that finds no acceptable port or fails, and
     * otherwise a copy carrying the found ports. It sends the detected message itself for
     * unregistered devices, before the caller updates the registered set.
     */
    private CalnevanDevice selectSerialCom(SerialComUSB serialComUsb, CalnevanDevice comDeviceCandidate) {
        SerialComUSBdevice usbDevice = comDeviceCandidate.usbDevice();
        try {
            String[] comPorts = serialComUsb.findComPortFromUSBAttributes(usbDevice.getVendorID(), usbDevice.getProductID(),
                usbDevice.getSerialNumber());
            if (comPorts.length <= 0) {
                return comDeviceCandidate;
            }
            preferredPortsOpt.ifPresentOrElse(ports -> {
                LOGGER.debug("select only preferred ports {}", ports);
            }, () -> {
                LOGGER.debug("select all COM ports of USB devices ...");
            });

            //check ports
            Set<String> resultSet = Stream.of(comPorts).filter(port -> {
                // isPortUsable never returns empty, so this filter keeps every reported port.
                return isPortUsable(port).isPresent();
            }).collect(Collectors.toSet());
            if (resultSet.isEmpty()) {
                return comDeviceCandidate;
            }

            // TODO bad coding - replace with more stream operations
            if (preferredPortsOpt.isPresent() && isNoneOfPreferredPortsIn(resultSet)) {
                // if configured do not add found ports since none of the preferred ports matches!
                LOGGER.debug("USB device contains only not preferred ports {} - we skip adding", resultSet);
                return comDeviceCandidate;
            }
            CalnevanDevice comDevice = comDeviceCandidate.withComPorts(resultSet);
            LOGGER.debug("assigned COM ports:{}", comDevice.comPorts());
            // A device equal to a registered one is not announced again, but it is still returned
            // to the caller.
            if (!registeredComDevices.contains(comDevice)) {
                //we got addition
                sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalDeviceDetectedMessage(comDevice));

            }
            return comDevice;
        } catch (SerialComException ex) {
            LOGGER.error("select COM ports for usbDevice failed: {}", usbDevice);
            // if the matching serial port of the USB device cannot be found, the USB device is ignored
            if ("CM_Get_DevNode_Registry_Property CR_xxxx error code : 0x25".equals(ex.getMessage())) {
                LOGGER.info("This exception occurs if the USB devices are not fully initialized.");
            }
            return comDeviceCandidate;
        }
    }

    private boolean containsIgnoreCase(Set<String> comPorts, String port) {
        for (String comPort : comPorts) {
            if (StringUtils.equalsIgnoreCase(comPort, port)) {
                LOGGER.debug("ports {} contain {}", comPort, port);
                return true;
            }
        }
        return false;
    }

    private boolean isAnyOfPreferredPortsIn(Set<String> foundPorts) {
        // Always false when no preferred ports are configured, which also guards the get() in
        // isNoneOfPreferredPortsIn.
        return preferredPortsOpt.isEmpty() ? false : !isNoneOfPreferredPortsIn(foundPorts);
    }

    private boolean isNoneOfPreferredPortsIn(Set<String> foundPorts) {
        // Requires preferred ports to be present, and both callers check this first. The
        // comparison ignores case and stops at the first match.
        for (String preferredPort : preferredPortsOpt.get()) {
            for (String port : foundPorts) {
                if (StringUtils.equalsIgnoreCase(port, preferredPort)) {
                    LOGGER.debug("at least port {} is a preferred one", port);
                    return false;
                }
            }
        }
        LOGGER.debug("there are no preferred ports within given ports {}", foundPorts);
        return true;
    }

    /**
     * Always returns the port: readability only decides whether a warning is logged, so filters
     * built on this method never drop a port.
     */
    Optional<String> isPortUsable(String port) {
        if (Files.isReadable(Paths.get(port))) {
            return Optional.of(port);
        }

        // a port with user access rights only may be reported as not readable
        LOGGER.warn("port {} seems to be not readable - we try anyway!", port);
        return Optional.of(port);
    }

}
