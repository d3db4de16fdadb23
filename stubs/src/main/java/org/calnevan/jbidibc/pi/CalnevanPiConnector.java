/*
 * Stand-in for the Raspberry-Pi connector of org.calnevan.jbidibc (no registry serves it, and there is no Pi here):
 * a plain replacement of the GPIO. The pairing button is a value file (0 or 1, like a GPIO value file) named by the
 * system property calnevan.pi.button-file; the pairing LED is a state that is logged.
 */
package org.calnevan.jbidibc.pi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalnevanPiConnector {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanPiConnector.class);

    /** the system property naming the value file of the pairing button */
    public static final String BUTTON_FILE_PROPERTY = "calnevan.pi.button-file";

    private static final long BUTTON_POLL_MS = 20;

    private final List<PairingButtonStateListener> listeners = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "pi-connector");
        thread.setDaemon(true);
        return thread;
    });
    private volatile LedState pairingLedState = LedState.off;
    private ScheduledFuture<?> blinking;
    private boolean pressed;

    /**
     * @param cpuInfo the cpuinfo file, as path or after "file:"
     * @throws IOException if the file can not be read or names no Raspberry Pi
     */
    public static void checkPlatform(String cpuInfo) throws IOException {
        String path = cpuInfo.contains("file:") ? StringUtils.substringAfter(cpuInfo, "file:") : cpuInfo;
        if (!Files.readString(Path.of(path)).contains("Raspberry Pi")) {
            throw new IOException("the platform of " + path + " is no Raspberry Pi");
        }
    }

    /**
     * Starts to watch the button.
     */
    public void connect() throws IOException {
        String buttonFile = System.getProperty(BUTTON_FILE_PROPERTY);
        if (buttonFile == null) {
            throw new IOException("no button value file in system property " + BUTTON_FILE_PROPERTY);
        }
        Path button = Path.of(buttonFile);
        executor.scheduleWithFixedDelay(() -> pollButton(button), 0, BUTTON_POLL_MS, TimeUnit.MILLISECONDS);
        LOGGER.info("connected: pairing button {}", button);
    }

    public void addPairingButtonStateListener(PairingButtonStateListener listener) {
        listeners.add(listener);
    }

    public synchronized void setPairingLedState(LedState state) {
        stopBlinking();
        pairingLedState = state;
        LOGGER.info("pairing LED {}", state);
    }

    public LedState getPairingLedState() {
        return pairingLedState;
    }

    /**
     * Blinks the LED for the duration, then leaves it in the state after.
     */
    public synchronized void blinkPairingLed(long periodMs, long durationMs, LedState after) {
        stopBlinking();
        LOGGER.info("pairing LED blinks every {} ms for {} ms, then {}", periodMs, durationMs, after);
        long end = System.currentTimeMillis() + durationMs;
        // Unlike an LED blinking on a GPIO, this stub never toggles the state: the state stays as
        // it was until durationMs has passed, then the task sets after. That call also cancels the
        // task.
        blinking = executor.scheduleAtFixedRate(() -> {
            if (System.currentTimeMillis() >= end) {
                setPairingLedState(after);
            }
        }, periodMs, periodMs, TimeUnit.MILLISECONDS);
    }

    private void stopBlinking() {
        if (blinking != null) {
            blinking.cancel(false);
            blinking = null;
        }
    }

    private void pollButton(Path button) {
        try {
            boolean nowPressed = Files.exists(button) && "1".equals(Files.readString(button).trim());
            if (nowPressed != pressed) {
                pressed = nowPressed;
                LOGGER.info("pairing button {}", nowPressed ? "pressed" : "released");
                listeners.forEach(listener -> listener.pairingButtonStateChanged(nowPressed));
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("could not read pairing button {}: {}", button, e.getLocalizedMessage());
        }
    }
}
