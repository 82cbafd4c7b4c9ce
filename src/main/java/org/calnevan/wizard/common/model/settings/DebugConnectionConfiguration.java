/*
 * A data-bound settings entry for one debug connection, holding the same id, name, URI and
 * provider values as the main connection entry plus a baud rate, all kept in a JGoodies Model.
 * Name, URI and provider changes fire property change events, while id, providerKey and baudRate
 * changes do not. The fluent with* methods delegate to the setters and return the same instance.
 * The static toPreferencesPortType finds an entry by id in a list and builds a PreferencesPortType
 * from its provider and URI. Listener lists and providerKey are kept out of the JSON form.
 */
package org.calnevan.wizard.common.model.settings;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jgoodies.binding.beans.Model;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.calnevan.wizard.api.model.common.PreferencesPortType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;

/**
 * Excluding the inherited listener collections and providerKey keeps the JSON form to the
 * connection values and the baud rate.
 */
@Validated
@JsonIgnoreProperties({ "propertyChangeListeners", "vetoableChangeListeners", "providerKey" })
public class DebugConnectionConfiguration extends Model {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(DebugConnectionConfiguration.class);

    public static final String PROPERTY_NAME = "name";

    public static final String PROPERTY_CONNECTION_URI = "connectionUri";

    public static final String PROPERTY_CONNECTION_PROVIDER = "connectionProvider";

    public static final String PROPERTY_BAUDRATE = "baudRate";

    // id is the value toPreferencesPortType matches on; @NotNull is enforced only when validation
    // runs.
    @NotNull
    private String id;

    private String name;

    private String connectionUri;

    private String connectionProvider;

    @JsonIgnore
    private String providerKey;

    // baudRate is serialized with the other values; a null value means no rate has been set.
    private Integer baudRate;

    public Integer getBaudRate() {
        return baudRate;
    }

    // The rate is stored without firing a property change event, so bound listeners are not told
    // of the new value.
    public void setBaudRate(Integer baudRate) {
        this.baudRate = baudRate;
    }

    // Returns this so it can be chained with the other with* methods, e.g.
    // withId("d1").withBaudRate(115200).
    public DebugConnectionConfiguration withBaudRate(Integer baudRate) {
        setBaudRate(baudRate);
        return this;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String oldValue = this.name;
        this.name = name;
        firePropertyChange(PROPERTY_NAME, oldValue, name);
    }

    public String getConnectionUri() {
        return connectionUri;
    }

    public void setConnectionUri(String connectionUri) {
        // Every URI, including null, is logged at info level.
        LOGGER.info("Set the connectionUri: {}", connectionUri);
        String oldValue = this.connectionUri;
        this.connectionUri = connectionUri;
        // Fired after the update so listeners that read the getter see the new URI.
        firePropertyChange(PROPERTY_CONNECTION_URI, oldValue, connectionUri);
    }

    public String getConnectionProvider() {
        return connectionProvider;
    }

    public void setConnectionProvider(String connectionProvider) {
        String oldValue = this.connectionProvider;
        this.connectionProvider = connectionProvider;
        firePropertyChange(PROPERTY_CONNECTION_PROVIDER, oldValue, connectionProvider);
    }

    public String getProviderKey() {
        return providerKey;
    }

    public void setProviderKey(String providerKey) {
        this.providerKey = providerKey;
    }

    public DebugConnectionConfiguration withId(String id) {
        setId(id);
        return this;
    }

    public DebugConnectionConfiguration withName(String name) {
        setName(name);
        return this;
    }

    public DebugConnectionConfiguration withConnectionUri(String connectionUri) {
        setConnectionUri(connectionUri);
        return this;
    }

    public DebugConnectionConfiguration withConnectionProvider(String connectionProvider) {
        setConnectionProvider(connectionProvider);
        return this;
    }

    // Returns null when no entry has a matching id; among duplicate ids the first in list order is
    // used. A null connectionId throws NullPointerException once an entry is tested.
    public static PreferencesPortType toPreferencesPortType(
        final List<DebugConnectionConfiguration> connectionConfigurations, final String connectionId) {
        DebugConnectionConfiguration connectionConfiguration = IterableUtils.find(connectionConfigurations,
            new Predicate<DebugConnectionConfiguration>() {
                @Override
                public boolean evaluate(DebugConnectionConfiguration config) {
                    return connectionId.equals(config.getId());
                }
            });

        if (connectionConfiguration != null) {
            // The baud rate plays no part here: provider "serial" and URI "COM4" give
            // "serial:COM4" whatever the rate.
            String portTypeValue = connectionConfiguration.getConnectionProvider() + ":" + connectionConfiguration
                .getConnectionUri();
            LOGGER.info("Use the provided portTypeValue: {}", portTypeValue);

            return PreferencesPortType.getValue(portTypeValue);
        }
        return null;
    }

    @Override
    public String toString() {
        // The reflection output lists every field, baudRate and providerKey included.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

}
