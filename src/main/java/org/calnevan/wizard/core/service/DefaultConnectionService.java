/*
 * Manages the open connections through the registry and publishes their changes of state. connect
 * and disconnect are synchronized, so two calls cannot both build a connection for the same id.
 * isConnected and find read the registry without that lock. Only simulation connections are built;
 * any other configured port type is refused with a ConnectionException. Status subscribers get a
 * CONNECTED or DISCONNECTED ConnectionInfo after each successful open or close.
 */
package org.calnevan.wizard.core.service;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.api.json.types.ConnectionSetting;
import org.calnevan.wizard.api.model.common.ConnectionPortType;
import org.calnevan.wizard.api.model.common.PreferencesPortType;
import org.calnevan.wizard.api.model.connection.AbstractQueueEvent;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.calnevan.wizard.api.notification.ConnectionInfo;
import org.calnevan.wizard.api.notification.ConnectionState;
import org.calnevan.wizard.api.notification.ConnectionState.ConnectionPhase;
import org.calnevan.wizard.common.model.settings.ConnectionConfiguration;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.core.model.CalnevanNodeProvider;
import org.calnevan.wizard.core.model.connection.ConnectionRegistry;
import org.calnevan.wizard.core.model.connection.DefaultSimulationCalnevanConnection;
import org.calnevan.wizard.core.model.connection.exception.ConnectionException;
import org.calnevan.wizard.core.model.settings.GlobalSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Builds a connection from its configuration in the global settings each time it connects. A connection is in the
 * registry while it is open. Without any configuration, the connection "main" is configured as simulation; the
 * simulation setup is the file the global settings name, else the one shipped with the program.
 */
@Service
public class DefaultConnectionService implements ConnectionService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultConnectionService.class);

    /**
     * Used when the global settings name no simulation file or only a blank one.
     */
    public static final String DEFAULT_SIMULATION_SETUP = "/simulation/simulation-setup.yml";

    private final ConnectionRegistry connectionRegistry;

    private final GlobalSettings globalSettings;

    private final SettingsService settingsService;

    /**
     * Subscribers learn only of changes made after they subscribe; the serialized subject orders
     * emissions made from different threads.
     */
    private final Subject<ConnectionInfo> subjectConnectionStatus = PublishSubject.<ConnectionInfo> create().toSerialized();

    /**
     * Shared by all connections; each subscription filters it by connection id.
     */
    private final Subject<AbstractQueueEvent> subjectGenericEvents =
        PublishSubject.<AbstractQueueEvent> create().toSerialized();

    public DefaultConnectionService(ConnectionRegistry connectionRegistry, GlobalSettings globalSettings,
        SettingsService settingsService) {
        this.connectionRegistry = connectionRegistry;
        this.globalSettings = globalSettings;
        this.settingsService = settingsService;
    }

    @Override
    public synchronized void connect(String connectionId) {
        // A connection that is in the registry but no longer reports connected does not stop here,
        // so a new one is built and added for the same id.
        if (isConnected(connectionId)) {
            LOGGER.info("The connection is connected already: {}", connectionId);
            return;
        }
        // Only the id main gets this fallback, and only when no configuration exists at all; the
        // added configuration stays in the global settings for later calls.
        if ("main".equals(connectionId) && globalSettings.getConnectionConfigurations().isEmpty()) {
            LOGGER.info("No connection configured, add the simulation connection 'main'.");
            globalSettings.addConnectionConfiguration(new ConnectionConfiguration().withId(connectionId)
                .withName(connectionId).withConnectionProvider(ConnectionPortType.Simulation.name()));
        }
        PreferencesPortType portType =
            ConnectionConfiguration.toPreferencesPortType(globalSettings.getConnectionConfigurations(), connectionId);
        // Covers both an id without a configuration and any port type other than Simulation; the
        // message shows the port type, or null.
        if (portType == null || portType.getConnectionPortType() != ConnectionPortType.Simulation) {
            throw new ConnectionException("No supported connection configured: " + connectionId + ", " + portType);
        }

        // Each connect builds a new connection with its own new subjects and node provider, so
        // nothing from an earlier session is reused.
        CalnevanConnection connection = new DefaultSimulationCalnevanConnection(portType.getConnectionPortType().name(),
            connectionId, settingsService, PublishSubject.create(), BehaviorSubject.create(),
            new CalnevanNodeProvider(connectionId), ConnectionSetting.ConnectionType.SIMULATION);
        // The connection is registered before it connects, so the registry already holds it while
        // connect runs.
        connectionRegistry.addConnection(connection);
        try {
            // defaultIfBlank falls back to the shipped setup when the file name is null, empty or
            // whitespace.
            connection.connect(StringUtils.defaultIfBlank(globalSettings.getPreviousSelectedSimulationFileName(),
                DEFAULT_SIMULATION_SETUP));
        }
        catch (ConnectionException ex) {
            // Removing the connection keeps a failed one from being found by find. The exception
            // then reaches the caller unchanged, and no CONNECTED status is published.
            connectionRegistry.removeConnection(connectionId);
            throw ex;
        }
        // Reached only after connect returned normally.
        subjectConnectionStatus.onNext(new ConnectionInfo(connectionId, new ConnectionState(ConnectionPhase.CONNECTED)));
    }

    @Override
    public synchronized void disconnect(String connectionId) {
        // The registry is the only record of open connections, so an id that was never connected
        // or is already closed ends here.
        CalnevanConnection connection = connectionRegistry.getConnection(connectionId);
        if (connection == null) {
            LOGGER.info("The connection is not open: {}", connectionId);
            return;
        }
        // The connection is closed first, then removed, and only then is DISCONNECTED published.
        // If disconnect throws, the connection stays registered and no status is sent.
        connection.disconnect();
        connectionRegistry.removeConnection(connectionId);
        subjectConnectionStatus
            .onNext(new ConnectionInfo(connectionId, new ConnectionState(ConnectionPhase.DISCONNECTED)));
    }

    @Override
    public boolean isConnected(String connectionId) {
        // Both an id missing from the registry and a registered connection that reports not
        // connected give false.
        CalnevanConnection connection = connectionRegistry.getConnection(connectionId);
        return connection != null && connection.isConnected();
    }

    @Override
    public CalnevanConnection find(String connectionId) {
        // Returns a registered connection whether or not it is still connected; only a missing one
        // throws.
        CalnevanConnection connection = connectionRegistry.getConnection(connectionId);
        if (connection == null) {
            throw new ConnectionException("No connection available: " + connectionId);
        }
        return connection;
    }

    @Override
    public Disposable subscribeConnectionStatusChanges(Consumer<ConnectionInfo> onNext, Consumer<Throwable> onError) {
        // No scheduler is given, so subscribers run on the thread that calls connect or
        // disconnect.
        return subjectConnectionStatus.subscribe(onNext, onError);
    }

    @Override
    public Disposable subscribeConnectionStatusChanges(Consumer<ConnectionInfo> onNext, Consumer<Throwable> onError,
        Action onComplete) {
        return subjectConnectionStatus.subscribe(onNext, onError, onComplete);
    }

    @Override
    public Disposable subscribeGenericEvents(String connectionId, Consumer<AbstractQueueEvent> onNext,
        Consumer<Throwable> onError, Action onComplete) {
        // equals is called on the given id, so an event with a null connection id never matches,
        // and a null id given here throws on the first event.
        return subjectGenericEvents.filter(event -> connectionId.equals(event.getConnectionId()))
            .subscribe(onNext, onError, onComplete);
    }
}
