// Stands in for the protocol library's message class. Encoding: one length byte (the count of the bytes that follow),
// the address bytes ended by 0 (the interface node's address {0} is written as the 0 alone), the sequence number,
// the type and the data.
package org.calnevan.jbidibc.messages.message;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.calnevan.jbidibc.messages.utils.NodeUtils;

public class CalnevanMessage implements CalnevanMessageInterface {

    private byte[] addr;

    private final int num;

    private final byte type;

    private final byte[] data;

    public CalnevanMessage(byte[] addr, int num, int type, byte... data) {
        this.addr = addr;
        this.num = num & 0xFF;
        this.type = (byte) type;
        this.data = data;
    }

    @Override
    public byte[] getAddr() {
        return addr;
    }

    @Override
    public void setAddr(byte[] addr) {
        this.addr = addr;
    }

    @Override
    public int getNum() {
        return num;
    }

    @Override
    public byte getType() {
        return type;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public byte[] getMessageContent() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        out.writeBytes(data);
        return out.toByteArray();
    }

    @Override
    public byte[] getContent() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        for (byte addrByte : addr) {
            if (addrByte != 0) {
                out.write(addrByte);
            }
        }
        out.write(0);
        out.write(num);
        out.write(type);
        out.writeBytes(data);
        byte[] content = out.toByteArray();
        content[0] = (byte) (content.length - 1);
        return content;
    }

    @Override
    public String toString() {
        return "CalnevanMessage[addr=" + NodeUtils.formatAddress(addr) + ", num=" + num + ", type=" + (type & 0xFF)
            + ", data=" + Arrays.toString(data) + "]";
    }
}
