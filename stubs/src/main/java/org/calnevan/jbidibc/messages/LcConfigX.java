// Stands in for the protocol library's configuration of one port (LC_CONFIGX): the port and its configuration values
// by key. Coded as the two port bytes, then each key and its value in (key / 64 + 1) bytes, low byte first.
package org.calnevan.jbidibc.messages;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.calnevan.jbidibc.messages.enums.LcOutputType;
import org.calnevan.jbidibc.messages.enums.PortModelEnum;
import org.calnevan.jbidibc.messages.logger.Logger;
import org.calnevan.jbidibc.messages.port.PortConfigValue;

public class LcConfigX {

    private final CalnevanPort calnevanPort;

    private final Map<Byte, PortConfigValue<?>> portConfig;

    public LcConfigX(CalnevanPort calnevanPort, Map<Byte, PortConfigValue<?>> portConfig) {
        this.calnevanPort = calnevanPort;
        this.portConfig = portConfig != null ? portConfig : new LinkedHashMap<>();
    }

    public Map<Byte, PortConfigValue<?>> getPortConfig() {
        return portConfig;
    }

    /**
     * @return the port type; {@code null} in the flat port model, where the port bytes carry the number only
     */
    public LcOutputType getOutputType(PortModelEnum portModel) {
        return portModel == PortModelEnum.type ? calnevanPort.getPortType() : null;
    }

    public int getOutputNumber(PortModelEnum portModel) {
        byte[] values = calnevanPort.getValues();
        return portModel == PortModelEnum.type ? values[1] & 0xFF : (values[0] & 0xFF) | ((values[1] & 0xFF) << 8);
    }

    /**
     * @param logger
     *            gets the coded configuration, or {@code null}
     */
    public static byte[] getCodedPortConfig(Logger logger, LcConfigX lcConfigX, PortModelEnum portModel) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(lcConfigX.calnevanPort.getValues());
        for (Map.Entry<Byte, PortConfigValue<?>> entry : lcConfigX.portConfig.entrySet()) {
            int key = entry.getKey() & 0xFF;
            long value = entry.getValue().getValue().longValue();
            out.write(key);
            for (int index = 0; index <= key / 64; index++) {
                out.write((int) (value >> (8 * index)));
            }
        }
        if (logger != null) {
            logger.debug("Coded the port config, portModel: {}, lcConfigX: {}", portModel, lcConfigX);
        }
        return out.toByteArray();
    }

    /**
     * @return the port configuration of the coded bytes
     */
    public static LcConfigX decode(byte[] data) {
        Map<Byte, PortConfigValue<?>> portConfig = new LinkedHashMap<>();
        int index = 2;
        while (index < data.length) {
            int key = data[index++] & 0xFF;
            int value = 0;
            for (int shift = 0; shift <= key / 64 && index < data.length; shift++) {
                value |= (data[index++] & 0xFF) << (8 * shift);
            }
            portConfig.put((byte) key, new PortConfigValue<>(value));
        }
        return new LcConfigX(new CalnevanPort(new byte[] { data[0], data[1] }), portConfig);
    }

    @Override
    public String toString() {
        return "LcConfigX[" + calnevanPort + ", portConfig=" + portConfig + "]";
    }
}
