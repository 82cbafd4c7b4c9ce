// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21RequestFactory): decodes
// one Z21 LAN message and hands it to the request handler.
package org.calnevan.jbidibc.z21lan.message;

import java.util.Arrays;

import org.calnevan.jbidibc.z21lan.ClientInfo;
import org.calnevan.jbidibc.z21lan.Z21RequestHandler;

public class Z21RequestFactory {

    /**
     * The values of the message are read when the handler asks for them.
     *
     * @param message one message: DataLen, Header (little endian), data; shorter than 4 bytes is ignored
     */
    public void create(byte[] message, Z21RequestHandler handler, ClientInfo clientInfo) {
        if (message.length < 4) {
            return;
        }
        final int header = (message[2] & 0xFF) | ((message[3] & 0xFF) << 8);
        final byte[] data = Arrays.copyOfRange(message, 4, message.length);

        final AbstractZ21LanMessage request;
        switch (header) {
            case 0x40:
                handler.handle(createXPacket(data), clientInfo);
                return;
            case 0x30:
                handler.handle(new Z21LanLogOff(data), clientInfo);
                return;
            case 0x50:
                request = new Z21LanSetBroadcastFlags(data);
                break;
            case 0x60:
                request = new Z21LanGetLocoMode(data);
                break;
            case 0x61:
                request = new Z21LanSetLocoMode(data);
                break;
            case 0x89:
                request = new Z21LanRailcomGetData(data);
                break;
            default:
                request = new AbstractZ21LanMessage(header, data) {
                };
                break;
        }
        handler.handle(request, clientInfo);
    }

    /**
     * The key is X-header and DB0, except: 0x4300 turnout info, 0x5300 set turnout, 0x8000 stop, 0xE410 drive
     * (DB0 0x10 to 0x13), 0xE400 function (DB0 0xF8), 0xF1A0 firmware version (DB0 0x0A).
     */
    private static Z21LanXPacket createXPacket(final byte[] data) {
        final int xHeader = data.length > 0 ? data[0] & 0xFF : 0;
        final int db0 = data.length > 1 ? data[1] & 0xFF : 0;
        switch (xHeader) {
            case 0x43:
                return new Z21LanXGetTurnoutInfo(data);
            case 0x53:
                return new Z21LanXSetTurnout(data);
            case 0x80:
                return new Z21LanXPacket(0x8000, data);
            case 0xE3:
                if (db0 == 0xF0) {
                    return new Z21LanXGetLocoInfo(data);
                }
                break;
            case 0xE4:
                if (db0 == 0xF8) {
                    return new Z21LanXSetLocoFunction(data);
                }
                if ((db0 & 0xF0) == 0x10) {
                    return new Z21LanXSetLocoDrive(data);
                }
                break;
            case 0xE6:
                if (db0 == 0x30 && data.length > 4 && (data[4] & 0xFC) == 0xE4) {
                    return new Z21LanXCvPomReadByte(data);
                }
                break;
            case 0xF1:
                if (db0 == 0x0A) {
                    return new Z21LanXPacket(0xF1A0, data);
                }
                break;
            default:
                break;
        }
        return new Z21LanXPacket((xHeader << 8) | db0, data);
    }
}
