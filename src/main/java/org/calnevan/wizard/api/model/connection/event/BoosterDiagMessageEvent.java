/*
 * An immutable set of three diagnostic readings from a booster, kept as the plain integers passed
 * in, in the units named at the constructor.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * The diagnostic values that a booster reports.
 */
public class BoosterDiagMessageEvent extends AbstractMessageEvent {

    private final int current;

    private final int voltage;

    private final int temperature;

    /**
     * @param current
     *            the current in mA
     * @param voltage
     *            the voltage in 100 mV
     * @param temperature
     *            the temperature in degrees Celsius
     */
    public BoosterDiagMessageEvent(String connectionId, byte[] address, int messageType, int current, int voltage,
        int temperature) {
        super(connectionId, address, messageType);
        this.current = current;
        this.voltage = voltage;
        this.temperature = temperature;
    }

    /**
     * In mA: 1500 means 1.5 A.
     */
    public int getCurrent() {
        return current;
    }

    /**
     * In units of 100 mV: a value of 120 means 12.0 V.
     */
    public int getVoltage() {
        return voltage;
    }

    public int getTemperature() {
        return temperature;
    }
}
