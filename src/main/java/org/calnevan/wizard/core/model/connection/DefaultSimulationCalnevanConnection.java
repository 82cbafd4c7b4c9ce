package org.calnevan.wizard.core.model.connection;

import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import org.calnevan.api.json.types.ConnectionSetting;
import org.calnevan.api.json.types.NodeStatusInformation;
import org.calnevan.jbidibc.simulation.SimulationCalnevanInterface;
import org.calnevan.jbidibc.simulation.SimulatorNode;
import org.calnevan.wizard.api.model.NodeProvider;
import org.calnevan.wizard.api.model.connection.SimulationCalnevanConnection;
import org.calnevan.wizard.api.notification.NodeStatusInfo;
import org.calnevan.wizard.common.service.SettingsService;

public class DefaultSimulationCalnevanConnection extends DefaultCalnevanConnection implements SimulationCalnevanConnection {

    public DefaultSimulationCalnevanConnection(String connectionProvider, String connectionId,
        SettingsService settingsService, PublishSubject<NodeStatusInformation> subjectNodeInformation,
        BehaviorSubject<NodeStatusInfo> subjectNodeStatusInfo, NodeProvider nodeProvider,
        ConnectionSetting.ConnectionType connectionType) {
        super(connectionProvider, connectionId, settingsService, subjectNodeInformation, subjectNodeStatusInfo,
            nodeProvider, connectionType);
    }

    @Override
    public SimulatorNode getSimulator(String nodeAddress) {
        // Assumes the underlying interface is a SimulationCalnevanInterface, so this throws
        // ClassCastException on any other kind. The lookup goes through the simulator registry by
        // node address and returns what that registry gives for an unknown address.
        return ((SimulationCalnevanInterface) getCalnevan()).getSimulatorRegistry().getSimulator(nodeAddress);
    }
}
