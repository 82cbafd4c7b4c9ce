/*
 * Describes one change of a command station's loco list: which connection and node, what kind of
 * change, what caused it, and which loco. All fields are final and set once by the constructor.
 * Subscribers read the action, the source and the loco through getters.
 */
package org.calnevan.wizard.api.notification;

import org.calnevan.wizard.api.model.CommandStationNodeInterface;
import org.calnevan.wizard.model.locolist.LocoListModel;

/**
 * A change of the loco list of a command station.
 */
public class LocoListChangeAction {

    public enum LocoListAction {
        /**
         * Every action but CLEAR refers to one loco, so only CLEAR goes with a null locoListModel.
         */
        ADD, UPDATE, DELETE, CLEAR;
    }

    /**
     * What brought the change: a speed report of the loco, a drive command of the host, or else.
     */
    public enum LocoListActionSource {
        /**
         * UNKNOWN covers any change caused neither by a speed report nor by a drive command
         * acknowledgement.
         */
        RAILCOM, DRIVEACKNOWLEDGE, UNKNOWN;
    }

    private final String connectionId;

    /**
     * Has no getter; within this class it is read only by toString.
     */
    private final CommandStationNodeInterface commandStationNode;

    private final LocoListAction locoAction;

    private final LocoListActionSource locoListActionSource;

    private final LocoListModel locoListModel;

    /**
     * @param locoListModel the loco, {@code null} for CLEAR
     */
    public LocoListChangeAction(String connectionId, CommandStationNodeInterface commandStationNode,
        LocoListAction locoAction, LocoListActionSource locoListActionSource, LocoListModel locoListModel) {
        this.connectionId = connectionId;
        this.commandStationNode = commandStationNode;
        this.locoAction = locoAction;
        this.locoListActionSource = locoListActionSource;
        this.locoListModel = locoListModel;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public LocoListAction getLocoAction() {
        return locoAction;
    }

    public LocoListActionSource getLocoListActionSource() {
        return locoListActionSource;
    }

    public LocoListModel getLocoListModel() {
        return locoListModel;
    }

    @Override
    public String toString() {
        // Includes the node through its own toString; null fields print as null.
        return "LocoListChangeAction[connectionId=" + connectionId + ", commandStationNode=" + commandStationNode
            + ", locoAction=" + locoAction + ", source=" + locoListActionSource + ", loco=" + locoListModel + "]";
    }
}
