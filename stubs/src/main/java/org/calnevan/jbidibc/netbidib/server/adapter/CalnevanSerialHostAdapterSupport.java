/*
 * Stand-in for the outside library org.calnevan.jbidibc (no registry serves it): the members this project calls.
 * The serial I/O is real: BiDiB serial framing on the port named in the context, through jSerialComm.
 */
package org.calnevan.jbidibc.netbidib.server.adapter;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.util.function.Function;

import org.calnevan.jbidibc.messages.CalnevanMessagePublisher;
import org.calnevan.jbidibc.messages.HostAdapter;
import org.calnevan.jbidibc.messages.helpers.Context;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The common serial host adapter: opens and closes the port repeatably, frames each message sent and hands each
 * received message to the guest publisher.
 */
public class CalnevanSerialHostAdapterSupport implements HostAdapter<byte[]> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanSerialHostAdapterSupport.class);
    private static final int BAUD_RATE = 115200;

    /** converts the jbidibc messages; the project hands over message bytes only */
    private final Function<CalnevanMessageInterface, byte[]> messageConverter;
    private String portName;
    private CalnevanMessagePublisher<byte[]> publisher;
    private volatile SerialPort serialPort;

    public CalnevanSerialHostAdapterSupport(Function<CalnevanMessageInterface, byte[]> messageConverter) {
        this.messageConverter = messageConverter;
    }

    @Override
    public void initialize(Context context) {
        portName = context.get("port", String.class);
    }

    @Override
    public void setToGuestPublisher(CalnevanMessagePublisher<byte[]> publisher) {
        this.publisher = publisher;
    }

    @Override
    public synchronized void forwardMessageToBackend(byte[] message) {
        SerialPort port = serialPort;
        if (port == null || !port.isOpen()) {
            LOGGER.info("port {} is closed - we drop the message", portName);
            return;
        }
        byte[] frame = CalnevanSerialFraming.encode(message);
        if (port.writeBytes(frame, frame.length) != frame.length) {
            LOGGER.warn("could not write the message to port {}", portName);
        }
    }

    @Override
    public synchronized void signalConnectionOpened(Context context) throws IOException {
        if (serialPort != null && serialPort.isOpen()) {
            return;
        }
        SerialPort port = SerialPort.getCommPort(portName);
        port.setComPortParameters(BAUD_RATE, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        port.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
        if (!port.openPort()) {
            throw new IOException("could not open port " + portName);
        }
        serialPort = port;
        Thread reader = new Thread(() -> read(port), "serial-" + portName);
        reader.setDaemon(true);
        reader.start();
        LOGGER.info("opened port {}", portName);
    }

    @Override
    public synchronized void signalConnectionClosed(Context context) {
        if (serialPort != null && serialPort.isOpen()) {
            serialPort.closePort();
            LOGGER.info("closed port {}", portName);
        }
    }

    private void read(SerialPort port) {
        CalnevanSerialFraming framing = new CalnevanSerialFraming(
            message -> publisher.publishCalnevanMessage(portName, null, message));
        byte[] buffer = new byte[256];
        while (port.isOpen()) {
            int count = port.readBytes(buffer, buffer.length);
            for (int idx = 0; idx < count; idx++) {
                try {
                    framing.accept(buffer[idx]);
                } catch (RuntimeException e) {
                    LOGGER.warn("dropped a received frame on port {}: {}", portName, e.getLocalizedMessage());
                }
            }
        }
    }
}
