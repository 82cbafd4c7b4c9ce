/*
 * Read-only view of a loco list entry. Every getter forwards to the wrapped LocoListModel, so the
 * values always reflect the entry's current state. After cleanup the reference is null and every
 * getter throws NullPointerException.
 */
package org.calnevan.wizard.model.loco;

import java.util.BitSet;

import org.calnevan.wizard.model.locolist.LocoListModel;
import org.calnevan.wizard.model.status.DirectionStatus;
import org.calnevan.wizard.model.status.SpeedSteps;

/**
 * The drive state of a loco, read from its entry in the loco list, so it shows the entry's current values.
 */
public class LocoModel {

    private LocoListModel locoListModel;

    public LocoModel(LocoListModel locoListModel) {
        this.locoListModel = locoListModel;
    }

    /**
     * Releases the loco list entry; the model must not be used after.
     */
    public void cleanup() {
        // Drops the reference so this view no longer holds the entry.
        locoListModel = null;
    }

    public Integer getAddress() {
        return locoListModel.getAddress();
    }

    /**
     * @return the speed on the scale of 126 steps
     */
    public Integer getSpeed() {
        return locoListModel.getSpeed();
    }

    public Number getReportedSpeed() {
        return locoListModel.getReportedSpeed();
    }

    public DirectionStatus getDirection() {
        return locoListModel.getDirection();
    }

    public SpeedSteps getSpeedSteps() {
        return locoListModel.getSpeedSteps();
    }

    /**
     * @return bit n is function Fn
     */
    public BitSet getFunctions() {
        // Returns the entry's BitSet itself, not a copy.
        return locoListModel.getFunctions();
    }

    public boolean getFunction(int functionIndex) {
        // BitSet.get returns false for an index past the set bits and throws
        // IndexOutOfBoundsException for a negative one.
        return locoListModel.getFunctions().get(functionIndex);
    }

    @Override
    public String toString() {
        return "LocoModel[" + locoListModel + "]";
    }
}
