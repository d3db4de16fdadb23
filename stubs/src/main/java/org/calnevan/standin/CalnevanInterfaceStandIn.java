/*
 * Stand-in for a BiDiB interface (the device) on a serial port, for use without hardware: started with the port as
 * argument (one end of a socat pty pair), it speaks BiDiB serial framing and answers from its own UID, product and
 * user string. Not part of the broker.
 */
package org.calnevan.standin;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HexFormat;

import org.calnevan.jbidibc.netbidib.server.adapter.CalnevanSerialFraming;

/**
 * Answers SYS_GET_MAGIC, SYS_GET_P_VERSION, SYS_GET_UNIQUE_ID, SYS_PING, NODETAB_GETALL/GETNEXT (itself only) and
 * STRING_GET, directly or wrapped in MSG_LOCAL_BIDIB_DOWN (answered in MSG_LOCAL_BIDIB_UP).
 * <p>
 * Arguments: port [uid as 14 hex digits] [product string] [user string]
 */
public class CalnevanInterfaceStandIn {

    /**
     * Stands in for a BiDiB interface on one serial port: bytes pass through the shared framing,
     * each decoded message goes to answer, and the reply is framed and written back, either
     * directly or wrapped in the local up message. Message types missing from the switch in reply
     * get no answer at all, whereas a real interface serves many more. Its node table holds only
     * itself.
     */
    private static final int LOCAL_BIDIB_DOWN = 0x7C;
    private static final int LOCAL_BIDIB_UP = 0xFC;

    private final SerialPort port;
    private final byte[] uid;
    private final String productString;
    private final String userString;
    private int msgNum;
    private int nodeTabNext;

    public CalnevanInterfaceStandIn(SerialPort port, byte[] uid, String productString, String userString) {
        this.port = port;
        this.uid = uid;
        this.productString = productString;
        this.userString = userString;
    }

    public static void main(String[] args) {
        SerialPort port = SerialPort.getCommPort(args[0]);
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        if (!port.openPort()) {
            System.err.println("could not open " + args[0]);
            System.exit(1);
        }
        byte[] uid = HexFormat.of().parseHex(args.length > 1 ? args[1] : "80000D0A0B0C0D");
        CalnevanInterfaceStandIn standIn = new CalnevanInterfaceStandIn(port, uid,
            args.length > 2 ? args[2] : "Interface-Stand-In", args.length > 3 ? args[3] : "Stand-In-User");
        System.out.println("BiDiB interface stand-in on " + args[0] + " with UID " + HexFormat.of().withUpperCase().formatHex(uid));
        standIn.run();
    }

    void run() {
        CalnevanSerialFraming framing = new CalnevanSerialFraming(this::answer);
        byte[] buffer = new byte[256];
        while (port.isOpen()) {
            int count = port.readBytes(buffer, buffer.length);
            if (count < 0) {
                break;
            }
            for (int idx = 0; idx < count; idx++) {
                try {
                    framing.accept(buffer[idx]);
                } catch (RuntimeException e) {
                    System.err.println("dropped frame: " + e.getMessage());
                }
            }
        }
    }

    private void answer(byte[] message) {
        int typeIdx = 1;
        while (message[typeIdx] != 0) {
            typeIdx++;
        }
        typeIdx += 2;
        byte[] msgAddr = Arrays.copyOfRange(message, 1, typeIdx - 1);
        int type = message[typeIdx] & 0xFF;
        byte[] data = Arrays.copyOfRange(message, typeIdx + 1, message.length);
        System.out.println("received " + HexFormat.ofDelimiter("-").formatHex(message));
        if (type == LOCAL_BIDIB_DOWN) {
            byte[] inner = reply(data[0] & 0xFF, Arrays.copyOfRange(data, 1, data.length));
            if (inner != null) {
                send(msgAddr, LOCAL_BIDIB_UP, inner);
            }
        } else {
            byte[] reply = reply(type, data);
            if (reply != null) {
                send(msgAddr, reply[0] & 0xFF, Arrays.copyOfRange(reply, 1, reply.length));
            }
        }
    }

    /**
     * @return [reply type, reply data...] or null if nothing is answered
     */
    private byte[] reply(int type, byte[] data) {
        return switch (type) {
            case 0x01 -> {
                msgNum = 0;
                yield new byte[] { (byte) 0x81, (byte) 0xFE, (byte) 0xAF };
            }
            case 0x02 -> new byte[] { (byte) 0x83, 8, 0 };
            case 0x05 -> concat(new byte[] { (byte) 0x84 }, uid);
            case 0x07 -> new byte[] { (byte) 0x82, data[0] };
            case 0x0B -> new byte[] { (byte) 0x88, 1 };
            case 0x0C -> {
                // the node table holds the interface only; the second request ends it
                boolean first = nodeTabNext++ % 2 == 0;
                yield first ? concat(new byte[] { (byte) 0x89, 1, 0 }, uid) : new byte[] { (byte) 0x8B, (byte) 0xFF };
            }
            case 0x19 -> {
                String text = data[0] != 0 ? "" : data[1] == 0 ? productString : data[1] == 1 ? userString : "";
                byte[] chars = text.getBytes();
                yield concat(new byte[] { (byte) 0x95, data[0], data[1], (byte) chars.length }, chars);
            }
            default -> null;
        };
    }

    private void send(byte[] msgAddr, int type, byte[] data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(msgAddr);
        body.write(type == LOCAL_BIDIB_UP ? 0 : msgNum);
        if (type != LOCAL_BIDIB_UP) {
            msgNum = msgNum >= 255 ? 1 : msgNum + 1;
        }
        body.write(type);
        body.writeBytes(data);
        byte[] message = concat(new byte[] { (byte) body.size() }, body.toByteArray());
        byte[] frame = CalnevanSerialFraming.encode(message);
        port.writeBytes(frame, frame.length);
        System.out.println("sent     " + HexFormat.ofDelimiter("-").formatHex(message));
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
