/*
 * Stand-in for the outside library org.calnevan.jbidibc (no registry serves it): the members this project calls.
 */
package org.calnevan.jbidibc.messages.message;

import java.io.ByteArrayOutputStream;

/**
 * A downstream BiDiB command: its type and data, sent with message number 0.
 */
public class CalnevanCommand implements CalnevanMessageInterface {

    private final int type;
    private final byte[] data;
    private byte[] addr = { 0 };

    public CalnevanCommand(int type, byte... data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public void setAddr(byte[] addr) {
        this.addr = addr;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public byte[] getContent() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(addr);
        body.write(0);
        body.write(type);
        body.writeBytes(data);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(body.size());
        content.writeBytes(body.toByteArray());
        return content.toByteArray();
    }
}
