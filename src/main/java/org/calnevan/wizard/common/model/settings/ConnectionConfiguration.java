/*
 * A data-bound settings entry for one connection: an id, a display name, a connection URI and a
 * provider string, kept in a JGoodies Model so that changes to name, URI and provider reach any
 * bound listener as property change events. The fluent with* methods go through the setters, so
 * they fire the same events. The static toPreferencesPortType finds an entry by id in a list and
 * turns its provider and URI into a PreferencesPortType. Listener lists and providerKey stay out
 * of the JSON form.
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
 * The listener collections inherited from Model are named here so Jackson neither writes nor
 * expects them, leaving only the plain connection values in the JSON.
 */
@Validated
@JsonIgnoreProperties({ "propertyChangeListeners", "vetoableChangeListeners", "providerKey" })
public class ConnectionConfiguration extends Model {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionConfiguration.class);

    public static final String PROPERTY_NAME = "name";

    public static final String PROPERTY_CONNECTION_URI = "connectionUri";

    public static final String PROPERTY_CONNECTION_PROVIDER = "connectionProvider";

    // id is the key that toPreferencesPortType matches on; the @NotNull constraint is checked only
    // when bean validation runs, not by the setter.
    @NotNull
    private String id;

    private String name;

    private String connectionUri;

    private String connectionProvider;

    // providerKey is runtime-only: it is excluded from JSON and its setter fires no change event.
    @JsonIgnore
    private String providerKey;

    public String getId() {
        return id;
    }

    // Unlike name, URI and provider, id changes fire no property change event.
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
        // Every URI is logged at info level, including null.
        LOGGER.info("Set the connectionUri: {}", connectionUri);
        String oldValue = this.connectionUri;
        this.connectionUri = connectionUri;
        // The event is fired after the field is updated, so a listener calling the getter sees the
        // new value.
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

    @Override
    public String toString() {
        // Reflection includes every field, providerKey as well, even though it is left out of the
        // JSON.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    // Returns this for chaining, e.g. new ConnectionConfiguration().withId("c1").withName("Main").
    public ConnectionConfiguration withId(String id) {
        setId(id);
        return this;
    }

    public ConnectionConfiguration withName(String name) {
        setName(name);
        return this;
    }

    public ConnectionConfiguration withConnectionUri(String connectionUri) {
        setConnectionUri(connectionUri);
        return this;
    }

    public ConnectionConfiguration withConnectionProvider(String connectionProvider) {
        setConnectionProvider(connectionProvider);
        return this;
    }

    // Returns null when no entry's id equals connectionId; with duplicate ids the first in list
    // order wins. A null connectionId throws NullPointerException as soon as one entry is tested.
    public static PreferencesPortType toPreferencesPortType(final List<ConnectionConfiguration> connectionConfigurations,
        final String connectionId) {
        ConnectionConfiguration connectionConfiguration = IterableUtils.find(connectionConfigurations,
            new Predicate<ConnectionConfiguration>() {
                @Override
                public boolean evaluate(ConnectionConfiguration config) {
                    return connectionId.equals(config.getId());
                }
            });

        if (connectionConfiguration != null) {
            // Provider and URI are joined with a colon, e.g. provider "serial" and URI "COM3" give
            // "serial:COM3"; a null part becomes the text "null".
            String portTypeValue = connectionConfiguration.getConnectionProvider() + ":" + connectionConfiguration
                .getConnectionUri();
            LOGGER.info("Use the provided portTypeValue: {}", portTypeValue);

            return PreferencesPortType.getValue(portTypeValue);
        }
        return null;
    }
}
