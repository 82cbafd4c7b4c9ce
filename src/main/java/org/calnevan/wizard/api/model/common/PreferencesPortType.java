/*
 * Holds a parsed connection choice. getValue reads the stored text, and toString writes it back in
 * the same provider:name - serial form, with a null name written as the text null.
 */
package org.calnevan.wizard.api.model.common;

import org.apache.commons.lang3.StringUtils;

/**
 * The selected connection port: its kind, its name and, optionally, the serial number of the device.
 */
public class PreferencesPortType {

    private final ConnectionPortType connectionPortType;

    private final String connectionName;

    private final String serialNumber;

    public PreferencesPortType(ConnectionPortType connectionPortType, String connectionName, String serialNumber) {
        this.connectionPortType = connectionPortType;
        this.connectionName = connectionName;
        this.serialNumber = serialNumber;
    }

    /**
     * Parses the value {@code provider:name} or {@code provider:name - serial}, as the connection configuration stores
     * it.
     * @return the port type or {@code null} if the provider is unknown
     */
    public static PreferencesPortType getValue(String value) {
        // A null value gives a null provider, which matches no type, so the result is null.
        String provider = StringUtils.substringBefore(value, ":");
        ConnectionPortType portType = null;
        // Names are compared ignoring case, so serialport:COM3 finds SerialPort.
        for (ConnectionPortType type : ConnectionPortType.values()) {
            if (type.name().equalsIgnoreCase(provider)) {
                portType = type;
            }
        }
        if (portType == null) {
            return null;
        }
        // Without a colon the name is empty, not null.
        String name = StringUtils.substringAfter(value, ":");
        // toString writes a null name as the text null, so this turns it back into null.
        if ("null".equals(name)) {
            name = null;
        }
        String serial = null;
        // Splits at the last separator: SerialPort:ttyUSB0 - A1B2 gives the name ttyUSB0 and the
        // serial A1B2.
        if (name != null && name.contains(" - ")) {
            serial = StringUtils.substringAfterLast(name, " - ");
            name = StringUtils.substringBeforeLast(name, " - ");
        }
        return new PreferencesPortType(portType, name, serial);
    }

    public ConnectionPortType getConnectionPortType() {
        return connectionPortType;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        return connectionPortType + ":" + connectionName + (serialNumber != null ? " - " + serialNumber : "");
    }
}
