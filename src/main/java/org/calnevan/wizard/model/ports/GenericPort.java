/*
 * Describes one port of the flat port model as a value filled once through the nested Builder. The
 * fields have no setters, so only the Builder assigns them, and getters read them back. The
 * current port type is not a field of its own: it is derived on each call from the configuration
 * map entry under PCFG_PORT_TYPE. Lists and maps passed to the builder are stored as given, so
 * later changes made through those references show up in the port.
 */
package org.calnevan.wizard.model.ports;

import java.util.List;
import java.util.Map;

import org.calnevan.jbidibc.messages.enums.LcOutputType;
import org.calnevan.jbidibc.messages.port.PortConfigValue;

/**
 * A port of a node with the flat port model: one port number, and the type it has now is a value of its
 * configuration.
 */
public class GenericPort {

    /**
     * The configuration key whose value is the code of the port type the port has now.
     */
    public static final byte PCFG_PORT_TYPE = 0x3F;

    private int portNumber;

    /**
     * Null until a configuration status is passed to the builder.
     */
    private Integer configStatus;

    private boolean inactive;

    private List<Byte> knownPortConfigKeys;

    private Integer pairedPortMaster;

    private Map<Byte, PortConfigValue<?>> portConfig;

    private Integer portConfigErrorCode;

    /**
     * A primitive byte, so it is 0 when the builder never sets it.
     */
    private byte portStatus;

    private Integer portValue;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return the type the port has now, {@code null} if its configuration does not tell
     */
    public LcOutputType getCurrentPortType() {
        // A missing map and a missing entry both yield null, so a port whose configuration lacks
        // key 0x3F reports no type rather than throwing.
        PortConfigValue<?> portType = portConfig != null ? portConfig.get(PCFG_PORT_TYPE) : null;
        // The stored value is narrowed to a byte before the lookup, so only its low 8 bits select
        // the type; LcOutputType decides what happens with a code it does not know.
        return portType != null ? LcOutputType.valueOf(portType.getValue().byteValue()) : null;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public Integer getConfigStatus() {
        return configStatus;
    }

    public boolean isInactive() {
        return inactive;
    }

    public List<Byte> getKnownPortConfigKeys() {
        return knownPortConfigKeys;
    }

    public Integer getPairedPortMaster() {
        return pairedPortMaster;
    }

    public Map<Byte, PortConfigValue<?>> getPortConfig() {
        return portConfig;
    }

    public Integer getPortConfigErrorCode() {
        return portConfigErrorCode;
    }

    public byte getPortStatus() {
        return portStatus;
    }

    public Integer getPortValue() {
        return portValue;
    }

    @Override
    public String toString() {
        return "GenericPort[portNumber=" + portNumber + ", portStatus=" + portStatus + ", portValue=" + portValue
            + ", portConfig=" + portConfig + "]";
    }

    public static final class Builder {

        /**
         * Every with-call writes into this single instance, so build returns the same object each
         * time, and a with-call made after build changes the port already handed out.
         */
        private final GenericPort port = new GenericPort();

        public Builder withPortNumber(int portNumber) {
            port.portNumber = portNumber;
            return this;
        }

        public Builder withConfigStatus(Integer configStatus) {
            port.configStatus = configStatus;
            return this;
        }

        public Builder withIsInactive(boolean inactive) {
            port.inactive = inactive;
            return this;
        }

        public Builder withKnownPortConfigKeys(List<Byte> knownPortConfigKeys) {
            port.knownPortConfigKeys = knownPortConfigKeys;
            return this;
        }

        public Builder withPairedPortMaster(Integer pairedPortMaster) {
            port.pairedPortMaster = pairedPortMaster;
            return this;
        }

        public Builder withPortConfig(Map<Byte, PortConfigValue<?>> portConfig) {
            port.portConfig = portConfig;
            return this;
        }

        public Builder withPortConfigErrorCode(Integer portConfigErrorCode) {
            port.portConfigErrorCode = portConfigErrorCode;
            return this;
        }

        public Builder withPortStatus(byte portStatus) {
            port.portStatus = portStatus;
            return this;
        }

        public Builder withPortValue(Integer portValue) {
            port.portValue = portValue;
            return this;
        }

        /**
         * Nothing is required or checked here; fields that were never set keep their Java defaults
         * of null, false or 0.
         */
        public GenericPort build() {
            return port;
        }
    }
}
