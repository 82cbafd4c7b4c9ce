/*
 * The names are matched ignoring case by PreferencesPortType.getValue, so renaming a constant
 * breaks stored values.
 */
package org.calnevan.wizard.api.model.common;

/**
 * The kinds of connection a port type can name; the name is stored as the connection provider.
 */
public enum ConnectionPortType {
    SerialPort, SerialSymLink, SerialOverTcp, NetCalnevan, Simulation;
}
