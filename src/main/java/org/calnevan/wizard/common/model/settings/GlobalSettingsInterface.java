/*
 * Observable global settings: the connection entries from the provider contract, with add, replace
 * and the selected port type, plus serial port, speedometer, netCalnevan and serial-over-TCP
 * switches. It keeps the last choices made for COM port, symlink, hosts, speedometer port and
 * simulation file, and a model clock of start time, day of week and time factor.
 */
package org.calnevan.wizard.common.model.settings;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.List;

import org.calnevan.wizard.api.model.bean.ObservableBean;
import org.calnevan.wizard.api.model.common.PreferencesPortType;

public interface GlobalSettingsInterface extends ObservableBean, ConnectionConfigurationProvider {

    void addConnectionConfiguration(ConnectionConfiguration connectionConfiguration);

    void setConnectionConfigurations(List<ConnectionConfiguration> connectionConfigurations);

    PreferencesPortType getSelectedPortType();

    boolean isSerialPortsEnabled();

    void setSerialPortsEnabled(boolean serialPortsEnabled);

    /**
     * The previousSelected* values hold the last chosen port, host or file as plain strings, so a
     * null value means nothing has been chosen yet.
     */
    String getPreviousSelectedComPort();

    void setPreviousSelectedComPort(String previousSelectedComPort);

    boolean isSpeedometerEnabled();

    void setSpeedometerEnabled(boolean speedometerEnabled);

    boolean isNetCalnevanEnabled();

    void setNetCalnevanEnabled(boolean netCalnevanEnabled);

    boolean isSerialOverTcpEnabled();

    void setSerialOverTcpEnabled(boolean serialOverTcpEnabled);

    String getPreviousSelectedSerialSymLink();

    void setPreviousSelectedSerialSymLink(String previousSelectedSerialSymLink);

    String getPreviousSelectedNetCalnevanHost();

    String getPreviousSelectedSerialOverTcpHost();

    void setPreviousSelectedSerialOverTcpHost(String previousSelectedSerialOverTcpHost);

    void setPreviousSelectedNetCalnevanHost(String previousSelectedNetCalnevanHost);

    String getPreviousSelectedSpeedometerPort();

    void setPreviousSelectedSpeedometerPort(String previousSelectedSpeedometerPort);

    String getPreviousSelectedSimulationFileName();

    void setPreviousSelectedSimulationFileName(String previousSelectedSimulationFileName);

    /**
     * modelTimeEnabled, startTime, dayOfWeek and timeFactor together set up the model clock; the
     * factor is a primitive int and so always has a value.
     */
    boolean isModelTimeEnabled();

    void setModelTimeEnabled(boolean modelTimeEnabled);

    LocalTime getStartTime();

    void setStartTime(LocalTime startTime);

    DayOfWeek getDayOfWeek();

    void setDayOfWeek(DayOfWeek dayOfWeek);

    int getTimeFactor();

    void setTimeFactor(int timeFactor);

}
