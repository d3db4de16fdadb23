/*
 * Gives broker tests a serial BiDiB interface without hardware: socat joins two pseudo terminals,
 * the broker gets the first one, which is also reachable through a symbolic link in a new
 * temporary directory, and a separate JVM running CalnevanInterfaceStandIn gets the second. The
 * constructor returns only after socat has reported both ptys, and close destroys both processes.
 */
package org.calnevan.broker.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.calnevan.standin.CalnevanInterfaceStandIn;

/**
 * A serial BiDiB interface without hardware: a socat pty pair with the interface stand-in on one end.
 */
public final class CalnevanSerialInterfaceSupport implements AutoCloseable {

    public static final String STAND_IN_UID = "80000D0A0B0C0D";

    private final Process socat;
    private final Process standIn;
    private final String brokerPort;
    private final Path brokerLink;

    public CalnevanSerialInterfaceSupport() throws IOException {
        brokerLink = Files.createTempDirectory("calnevan-serial").resolve("ttyBroker");
        // With -d -d, socat logs each pty it creates on stderr as "PTY is <path>", and the loop
        // below reads those lines.
        socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + brokerLink, "pty,raw,echo=0").start();
        BufferedReader log = new BufferedReader(new InputStreamReader(socat.getErrorStream()));
        List<String> ports = new ArrayList<>();
        Pattern pty = Pattern.compile("PTY is (\\S+)");
        while (ports.size() < 2) {
            String line = log.readLine();
            // If stderr ends before two ptys are reported, socat has stopped, and the constructor
            // fails instead of waiting forever.
            if (line == null) {
                throw new IOException("socat gave no pty pair");
            }
            Matcher matcher = pty.matcher(line);
            if (matcher.find()) {
                ports.add(matcher.group(1));
            }
        }
        // The first reported pty belongs to the first address, the one carrying the link.
        brokerPort = ports.get(0);
        // Runs the second JVM on the test's own class path so the class is found, and sends its
        // output into the test output.
        standIn = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
            CalnevanInterfaceStandIn.class.getName(), ports.get(1), STAND_IN_UID).inheritIO().start();
    }

    /**
     * @return the pty the broker takes as preferred port
     */
    public String brokerPort() {
        return brokerPort;
    }

    /**
     * @return a symbolic link to the broker's pty, as the ones of udev
     */
    public String brokerLink() {
        return brokerLink.toString();
    }

    @Override
    public void close() {
        standIn.destroy();
        socat.destroy();
    }
}
