/*
 * Holds the application-wide settings, bound from the global-settings configuration prefix and
 * persisted under the globalSettings storage identifier, and exposes most of them as bound
 * JGoodies properties. The selected port type has no field of its own: it is stored in the
 * connection configuration whose id is main, as a provider name plus a URI, and is read back
 * through ConnectionConfiguration. A single listener, pcl, is attached to each configuration
 * registered through the list setters, so a property change on any of them re-announces the main
 * port type to listeners of selectedPortType. The other members are plain settings for previous
 * selections, enabled transports and the model clock.
 */
package org.calnevan.wizard.core.model.settings;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jgoodies.binding.beans.Model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.calnevan.wizard.api.annotation.PublishChange;
import org.calnevan.wizard.api.model.common.PreferencesPortType;
import org.calnevan.wizard.common.model.settings.ConnectionConfiguration;
import org.calnevan.wizard.common.model.settings.GlobalSettingsInterface;
import org.calnevan.wizard.common.model.settings.annotation.SettingsIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/**
 * Spring Boot binds properties under global-settings through the setters, and with
 * ignoreInvalidFields false a value that cannot be converted fails binding instead of being
 * skipped. For JSON, the listener lists and selectedPortType are left out, since the port type is
 * already carried by the main connection configuration.
 */
@ConfigurationProperties(prefix = "global-settings", ignoreInvalidFields = false)
@SettingsIdentifier(storageIdentifier = "globalSettings")
@Validated
@JsonIgnoreProperties({ "propertyChangeListeners", "vetoableChangeListeners", "detectedComPorts", "selectedPortType" })
public class GlobalSettings extends Model implements GlobalSettingsInterface {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalSettings.class);

    // Event name for the selected port type. No field backs it, and its events are raised by hand
    // in setSelectedPortType and fireConnectionConfigurationChanged rather than through
    // firePropertyChange.
    public static final String PROPERTY_SELECTED_PORTTYPE = "selectedPortType";

    public static final String PROPERTY_MODEL_TIME_ENABLED = "modelTimeEnabled";

    public static final String PROPERTY_DAY_OF_WEEK = "dayOfWeek";

    public static final String PROPERTY_START_TIME = "startTime";

    public static final String PROPERTY_TIME_FACTOR = "timeFactor";

    public static final String PROPERTY_PREVIOUS_SELECTED_SERIAL_OVER_TCP_HOST = "previousSelectedSerialOverTcpHost";

    public static final String PROPERTY_PREVIOUS_SELECTED_NETBIDIB_HOST = "previousSelectedNetCalnevanHost";

    public static final String PROPERTY_PREVIOUS_SELECTED_SPEEDOMETER_PORT = "previousSelectedSpeedometerPort";

    public static final String PROPERTY_PREVIOUS_SELECTED_SIMLATION_FILENAME = "previousSelectedSimulationFileName";

    public static final String PROPERTY_PREVIOUS_SELECTED_SERIAL_SYMLINK = "previousSelectedSerialSymLink";

    public static final String PROPERTY_PREVIOUS_SELECTED_COM_PORT = "previousSelectedComPort";

    // Live list that the getter hands out; the entry with id main stores the selected port type.
    // Only entries added through addConnectionConfiguration or setConnectionConfigurations get pcl
    // attached.
    private List<ConnectionConfiguration> connectionConfigurations;

    private boolean serialPortsEnabled = true;

    private String previousSelectedComPort;

    private boolean speedometerEnabled = true;

    private boolean netCalnevanEnabled = true;

    private boolean serialOverTcpEnabled = true;

    private String previousSelectedSerialSymLink;

    private String previousSelectedSerialOverTcpHost;

    private String previousSelectedNetCalnevanHost;

    private String previousSelectedSpeedometerPort;

    private String previousSelectedSimulationFileName;

    private boolean modelTimeEnabled;

    private DayOfWeek dayOfWeek;

    private LocalTime startTime;

    // Kept at 1 or more by setTimeFactor; the constructor starts it at 1.
    private int timeFactor;

    // One shared listener instance, so setConnectionConfigurations can detach it by identity;
    // transient keeps it out of Java serialization.
    private final transient PropertyChangeListener pcl;

    public GlobalSettings() {

        // initialize internal data structures
        connectionConfigurations = new LinkedList<>();

        // Goes through the setter, so an event from false to true is fired even though no listener
        // can be registered yet; the other clock defaults (Monday, 06:00, factor 1) are assigned
        // directly, without events.
        setModelTimeEnabled(true);
        startTime = LocalTime.of(6, 0);
        dayOfWeek = DayOfWeek.MONDAY;
        timeFactor = 1;

        LOGGER.info("Current startTime: {}", startTime);

        // Created last. It reacts to any property of any registered configuration, not only the
        // main one, by re-announcing the main port type.
        this.pcl = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                LOGGER.info("The property has changed: {}", evt);

                fireConnectionConfigurationChanged();
            }
        };
    }

    /**
     * @return the connectionConfigurations
     */
    @Override
    public List<ConnectionConfiguration> getConnectionConfigurations() {
        // Returns the internal list itself; entries added to it directly get no listener and
        // trigger no event.
        return connectionConfigurations;
    }

    // Reads the port type from the main configuration and pushes it to each selectedPortType
    // listener with a null old value. Nothing is sent when main is missing or its provider is
    // blank.
    private void fireConnectionConfigurationChanged() {
        final String connectionId = "main";
        // IterableUtils.find yields the first entry whose id equals main, or null. Because the
        // comparison starts from the constant, a configuration with a null id simply fails to
        // match.
        ConnectionConfiguration connectionConfiguration = IterableUtils.find(getConnectionConfigurations(),
            new Predicate<ConnectionConfiguration>() {
                @Override
                public boolean evaluate(ConnectionConfiguration config) {
                    return connectionId.equals(config.getId());
                }
            });
        if (connectionConfiguration != null && StringUtils.isNotBlank(connectionConfiguration.getConnectionProvider())) {
            // The lookup key joins provider and URI with a colon: provider SERIAL and URI COM3 -
            // 42 give SERIAL:COM3 - 42, the same parts setSelectedPortType writes.
            final PreferencesPortType portType =
                PreferencesPortType.getValue(connectionConfiguration.getConnectionProvider() + ":" + connectionConfiguration
                    .getConnectionUri());

            // Listeners are called directly rather than via firePropertyChange, so the event is
            // delivered even when the port type has not changed.
            for (PropertyChangeListener pcl : getPropertyChangeListeners(GlobalSettings.PROPERTY_SELECTED_PORTTYPE)) {
                LOGGER.info("Notify the change of a ConnectionConfiguration property.");

                pcl.propertyChange(
                    new PropertyChangeEvent(this, GlobalSettings.PROPERTY_SELECTED_PORTTYPE, null, portType));
            }
        } else {
            LOGGER.info("No connectionConfiguration available.");
        }
    }

    // Derived on every call from the main configuration; no cached value has to be kept in step.
    public PreferencesPortType getSelectedPortType() {
        PreferencesPortType selectedPortType =
            ConnectionConfiguration.toPreferencesPortType(getConnectionConfigurations(), "main");

        return selectedPortType;
    }

    // Writes the port type into the main configuration, then notifies selectedPortType listeners.
    // A main entry created here is appended to the list without pcl attached.
    public void setSelectedPortType(final PreferencesPortType portType) {
        final String connectionId = "main";
        ConnectionConfiguration connectionConfiguration = IterableUtils.find(getConnectionConfigurations(),
            new Predicate<ConnectionConfiguration>() {
                @Override
                public boolean evaluate(ConnectionConfiguration config) {
                    return connectionId.equals(config.getId());
                }
            });

        LOGGER.info("Set the new selected port type on existing connectionConfiguration: {}", connectionConfiguration);
        // A missing main entry is created with id and name main so the port type has somewhere to
        // be stored.
        if (connectionConfiguration == null) {
            LOGGER.info("Create new 'main' configuration.");

            connectionConfiguration = new ConnectionConfiguration();
            connectionConfiguration.setId(connectionId);
            connectionConfiguration.setName(connectionId);

            getConnectionConfigurations().add(connectionConfiguration);
        }
        // The provider is the name() of the connection port type. The URI is the connection name,
        // with the serial number appended after " - " when it is not blank; for example, COM3 and
        // 42 give COM3 - 42.
        if (portType != null) {
            connectionConfiguration.setConnectionProvider(portType.getConnectionPortType().name());
            connectionConfiguration.setConnectionUri(portType.getConnectionName());
            if (StringUtils.isNotBlank(portType.getSerialNumber())) {
                connectionConfiguration
                    .setConnectionUri(portType.getConnectionName() + " - " + portType.getSerialNumber());
            }
        } else {
            // A null port type clears provider and URI but keeps the entry in the list; a blank
            // provider then makes fireConnectionConfigurationChanged skip its announcement.
            LOGGER.warn("No portType available.");

            connectionConfiguration.setConnectionProvider(null);
            connectionConfiguration.setConnectionUri(null);
        }

        LOGGER.info("Prepared 'main' connectionConfiguration: {}", connectionConfiguration);

        // The event carries the argument itself, so a null port type is announced as null.
        for (PropertyChangeListener pcl : getPropertyChangeListeners(GlobalSettings.PROPERTY_SELECTED_PORTTYPE)) {
            LOGGER.info("Notify the change of a ConnectionConfiguration property.");

            pcl.propertyChange(
                new PropertyChangeEvent(this, GlobalSettings.PROPERTY_SELECTED_PORTTYPE, null, portType));
        }
    }

    // Appends without checking for an existing id. Lookups take the first match, so a later entry
    // with id main would not be read.
    @PublishChange
    public void addConnectionConfiguration(ConnectionConfiguration connectionConfiguration) {
        LOGGER.info("Add new connectionConfiguration: {}", connectionConfiguration);

        connectionConfigurations.add(connectionConfiguration);

        // Attaching pcl first means both the immediate announcement below and any later edit of
        // this entry reach selectedPortType listeners.
        connectionConfiguration.addPropertyChangeListener(pcl);

        fireConnectionConfigurationChanged();
    }

    // Runs once the container has built and bound the bean; the reflective toString logs every
    // field, including the configurations.
    @PostConstruct
    public void initialize() {
        LOGGER.info("Current config: {}", this);
    }

    public void setConnectionConfigurations(List<ConnectionConfiguration> connectionConfigurations) {
        LOGGER.info("Set the connectionConfigurations: {}", connectionConfigurations);
        // A copy, since the argument may be the list returned by getConnectionConfigurations(),
        // which is cleared below.
        connectionConfigurations = new LinkedList<>(CollectionUtils.emptyIfNull(connectionConfigurations));

        // Detaches pcl from the entries currently held before the list is emptied, so replaced
        // configurations stop triggering announcements.
        for (ConnectionConfiguration configuration : this.connectionConfigurations) {
            configuration.removePropertyChangeListener(pcl);
        }

        this.connectionConfigurations.clear();

        // A null or empty argument leaves the list empty, and the announcement below then only
        // logs that no configuration is available.
        if (CollectionUtils.isNotEmpty(connectionConfigurations)) {
            this.connectionConfigurations.addAll(connectionConfigurations);

            for (ConnectionConfiguration configuration : this.connectionConfigurations) {
                configuration.addPropertyChangeListener(pcl);
            }
        }

        // Fires once for the whole new set, not once per entry.
        fireConnectionConfigurationChanged();
    }

    /**
     * @return the serialPortsEnabled
     */
    public boolean isSerialPortsEnabled() {
        return serialPortsEnabled;
    }

    /**
     * @param serialPortsEnabled
     *            the serialPortsEnabled to set
     */
    public void setSerialPortsEnabled(boolean serialPortsEnabled) {
        // Plain assignment with no change event, unlike the previous-selection and clock setters;
        // the same holds for the other enabled flags.
        this.serialPortsEnabled = serialPortsEnabled;
    }

    /**
     * @return the previousSelectedComPort
     */
    public String getPreviousSelectedComPort() {
        return previousSelectedComPort;
    }

    /**
     * @param previousSelectedComPort
     *            the previousSelectedComPort to set
     */
    public void setPreviousSelectedComPort(String previousSelectedComPort) {
        // Captures the old value before assigning so the event carries both values;
        // firePropertyChange comes from the JGoodies Model base class.
        String oldValue = this.previousSelectedComPort;

        this.previousSelectedComPort = previousSelectedComPort;

        firePropertyChange(GlobalSettings.PROPERTY_PREVIOUS_SELECTED_COM_PORT, oldValue, previousSelectedComPort);
    }

    /**
     * @return the speedometerEnabled
     */
    public boolean isSpeedometerEnabled() {
        return speedometerEnabled;
    }

    /**
     * @param speedometerEnabled
     *            the speedometerEnabled to set
     */
    public void setSpeedometerEnabled(boolean speedometerEnabled) {
        this.speedometerEnabled = speedometerEnabled;
    }

    /**
     * @return the netCalnevanEnabled
     */
    public boolean isNetCalnevanEnabled() {
        return netCalnevanEnabled;
    }

    /**
     * @param netCalnevanEnabled
     *            the netCalnevanEnabled to set
     */
    public void setNetCalnevanEnabled(boolean netCalnevanEnabled) {
        this.netCalnevanEnabled = netCalnevanEnabled;
    }

    /**
     * @return the serialOverTcpEnabled
     */
    public boolean isSerialOverTcpEnabled() {
        return serialOverTcpEnabled;
    }

    /**
     * @param serialOverTcpEnabled
     *            the serialOverTcpEnabled to set
     */
    public void setSerialOverTcpEnabled(boolean serialOverTcpEnabled) {
        this.serialOverTcpEnabled = serialOverTcpEnabled;
    }

    /**
     * @return the previousSelectedSerialSymLink
     */
    public String getPreviousSelectedSerialSymLink() {
        return previousSelectedSerialSymLink;
    }

    /**
     * @param previousSelectedSerialSymLink
     *            the previousSelectedSerialSymLink to set
     */
    public void setPreviousSelectedSerialSymLink(String previousSelectedSerialSymLink) {
        String oldValue = this.previousSelectedSerialSymLink;

        this.previousSelectedSerialSymLink = previousSelectedSerialSymLink;

        firePropertyChange(GlobalSettings.PROPERTY_PREVIOUS_SELECTED_SERIAL_SYMLINK, oldValue,
            previousSelectedSerialSymLink);
    }

    /**
     * @return the previousSelectedNetCalnevanHost
     */
    public String getPreviousSelectedNetCalnevanHost() {
        return previousSelectedNetCalnevanHost;
    }

    /**
     * @return the previousSelectedSerialOverTcpHost
     */
    public String getPreviousSelectedSerialOverTcpHost() {
        return previousSelectedSerialOverTcpHost;
    }

    /**
     * @param previousSelectedSerialOverTcpHost
     *            the previousSelectedSerialOverTcpHost to set
     */
    public void setPreviousSelectedSerialOverTcpHost(String previousSelectedSerialOverTcpHost) {
        String oldValue = this.previousSelectedSerialOverTcpHost;
        this.previousSelectedSerialOverTcpHost = previousSelectedSerialOverTcpHost;

        firePropertyChange(GlobalSettings.PROPERTY_PREVIOUS_SELECTED_SERIAL_OVER_TCP_HOST, oldValue,
            previousSelectedSerialOverTcpHost);
    }

    /**
     * @param previousSelectedNetCalnevanHost
     *            the previousSelectedNetCalnevanHost to set
     */
    public void setPreviousSelectedNetCalnevanHost(String previousSelectedNetCalnevanHost) {
        String oldValue = this.previousSelectedNetCalnevanHost;
        this.previousSelectedNetCalnevanHost = previousSelectedNetCalnevanHost;

        // The constant's string is previousSelectedNetCalnevanHost, matching this property's
        // getter, so listeners keyed by that name receive it.
        firePropertyChange(GlobalSettings.PROPERTY_PREVIOUS_SELECTED_NETBIDIB_HOST, oldValue,
            previousSelectedNetCalnevanHost);
    }

    /**
     * @return the previousSelectedSpeedometerPort
     */
    public String getPreviousSelectedSpeedometerPort() {
        return previousSelectedSpeedometerPort;
    }

    /**
     * @param previousSelectedSpeedometerPort
     *            the previousSelectedSpeedometerPort to set
     */
    public void setPreviousSelectedSpeedometerPort(String previousSelectedSpeedometerPort) {
        String oldValue = this.previousSelectedSpeedometerPort;
        this.previousSelectedSpeedometerPort = previousSelectedSpeedometerPort;

        firePropertyChange(GlobalSettings.PROPERTY_PREVIOUS_SELECTED_SPEEDOMETER_PORT, oldValue,
            previousSelectedSpeedometerPort);
    }

    /**
     * @return the previousSelectedSimulationFileName
     */
    public String getPreviousSelectedSimulationFileName() {
        return previousSelectedSimulationFileName;
    }

    /**
     * @param previousSelectedSimulationFileName
     *            the previousSelectedSimulationFileName to set
     */
    public void setPreviousSelectedSimulationFileName(String previousSelectedSimulationFileName) {
        String oldValue = this.previousSelectedSimulationFileName;
        this.previousSelectedSimulationFileName = previousSelectedSimulationFileName;

        firePropertyChange(GlobalSettings.PROPERTY_PREVIOUS_SELECTED_SIMLATION_FILENAME, oldValue,
            previousSelectedSimulationFileName);
    }

    /**
     * @return the modelTimeEnabled
     */
    @Override
    public boolean isModelTimeEnabled() {
        return modelTimeEnabled;
    }

    /**
     * @param modelTimeEnabled
     *            the modelTimeEnabled to set
     */
    public void setModelTimeEnabled(boolean modelTimeEnabled) {
        boolean oldValue = this.modelTimeEnabled;

        this.modelTimeEnabled = modelTimeEnabled;

        firePropertyChange(GlobalSettings.PROPERTY_MODEL_TIME_ENABLED, oldValue, this.modelTimeEnabled);
    }

    /**
     * @return the dayOfWeek
     */
    @Override
    public DayOfWeek getDayOfWeek() {
        return dayOfWeek;
    }

    /**
     * @param dayOfWeek
     *            the dayOfWeek to set
     */
    public void setDayOfWeek(DayOfWeek dayOfWeek) {
        DayOfWeek oldValue = this.dayOfWeek;

        this.dayOfWeek = dayOfWeek;

        firePropertyChange(GlobalSettings.PROPERTY_DAY_OF_WEEK, oldValue, this.dayOfWeek);
    }

    /**
     * @return the startTime
     */
    @Override
    public LocalTime getStartTime() {
        return startTime;
    }

    /**
     * @param startTime
     *            the startTime to set
     */
    public void setStartTime(LocalTime startTime) {
        LocalTime oldValue = this.startTime;

        this.startTime = startTime;

        firePropertyChange(GlobalSettings.PROPERTY_START_TIME, oldValue, this.startTime);
    }

    /**
     * @return the timeFactor
     */
    @Override
    public int getTimeFactor() {
        return timeFactor;
    }

    /**
     * @param timeFactor
     *            the timeFactor to set
     */
    public void setTimeFactor(int timeFactor) {
        int oldValue = this.timeFactor;

        // Values below 1 become 1, so 0 and -5 both store 1. The parameter itself is overwritten,
        // so the event below carries the clamped value.
        if (timeFactor < 1) {
            timeFactor = 1;
        }

        this.timeFactor = timeFactor;

        firePropertyChange(GlobalSettings.PROPERTY_TIME_FACTOR, oldValue, timeFactor);
    }

    @Override
    public String toString() {
        // Reflection lists every instance field, including the pcl listener and the whole
        // configuration list, in short-prefix style.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

}
