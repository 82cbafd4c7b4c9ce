/*
 * Bound bean for one loco, identified by an address that never changes. Every other property has a
 * setter that fires a property change with the old and new values, so views bound to the entry
 * follow updates. Equality and hash code use the address only, so entries with the same address
 * are interchangeable in lists and sets.
 */
package org.calnevan.wizard.model.locolist;

import com.jgoodies.binding.beans.Model;

import java.util.BitSet;

import org.calnevan.jbidibc.messages.enums.DriveAcknowledge;
import org.calnevan.wizard.model.status.DirectionStatus;
import org.calnevan.wizard.model.status.SpeedSteps;

/**
 * A loco of the loco list of a command station, known by its address; its properties are bound.
 */
public class LocoListModel extends Model {
    private static final long serialVersionUID = 1L;

    /**
     * Final and the only field used in equals and hashCode, so it can serve as a key.
     */
    private final int address;

    private String locoName;

    /**
     * Starts at 0 on the 126-step scale.
     */
    private Integer speed = 0;

    /**
     * Null until a setter assigns it.
     */
    private Integer reportedSpeed;

    /**
     * New entries start moving forward.
     */
    private DirectionStatus direction = DirectionStatus.FORWARD;

    /**
     * New entries start with DCC128 speed steps.
     */
    private SpeedSteps speedSteps = SpeedSteps.DCC128;

    /**
     * An empty set means all functions are off.
     */
    private BitSet functions = new BitSet();

    private boolean outputActive;

    /**
     * Null until set.
     */
    private DriveAcknowledge driveAcknowledge;

    public LocoListModel(int address) {
        this.address = address;
    }

    public int getAddress() {
        return address;
    }

    /**
     * @return the name the user gave the loco
     */
    public String getLocoName() {
        return locoName;
    }

    public void setLocoName(String locoName) {
        String oldValue = this.locoName;
        this.locoName = locoName;
        firePropertyChange("locoName", oldValue, locoName);
    }

    /**
     * @return the speed on the scale of 126 steps
     */
    public Integer getSpeed() {
        return speed;
    }

    public void setSpeed(Integer speed) {
        Integer oldValue = this.speed;
        this.speed = speed;
        // As with PropertyChangeSupport, no event fires when the old and new values are equal and
        // non-null.
        firePropertyChange("speed", oldValue, speed);
    }

    /**
     * @return the speed the loco reported, {@code null} if it reported none
     */
    public Integer getReportedSpeed() {
        return reportedSpeed;
    }

    public void setReportedSpeed(Integer reportedSpeed) {
        Integer oldValue = this.reportedSpeed;
        this.reportedSpeed = reportedSpeed;
        firePropertyChange("reportedSpeed", oldValue, reportedSpeed);
    }

    public DirectionStatus getDirection() {
        return direction;
    }

    public void setDirection(DirectionStatus direction) {
        DirectionStatus oldValue = this.direction;
        this.direction = direction;
        firePropertyChange("direction", oldValue, direction);
    }

    public SpeedSteps getSpeedSteps() {
        return speedSteps;
    }

    public void setSpeedSteps(SpeedSteps speedSteps) {
        SpeedSteps oldValue = this.speedSteps;
        this.speedSteps = speedSteps;
        firePropertyChange("speedSteps", oldValue, speedSteps);
    }

    /**
     * @return bit n is function Fn
     */
    public BitSet getFunctions() {
        return functions;
    }

    public void setFunctions(BitSet functions) {
        BitSet oldValue = this.functions;
        this.functions = functions;
        // Changing the BitSet from getFunctions in place fires nothing. Passing that same instance
        // back here fires nothing either, because the old and new values are equal. Set a new
        // BitSet to notify listeners.
        firePropertyChange("functions", oldValue, functions);
    }

    public boolean isOutputActive() {
        return outputActive;
    }

    public void setOutputActive(boolean outputActive) {
        boolean oldValue = this.outputActive;
        this.outputActive = outputActive;
        firePropertyChange("outputActive", oldValue, outputActive);
    }

    public DriveAcknowledge getDriveAcknowledge() {
        return driveAcknowledge;
    }

    public void setDriveAcknowledge(DriveAcknowledge driveAcknowledge) {
        DriveAcknowledge oldValue = this.driveAcknowledge;
        this.driveAcknowledge = driveAcknowledge;
        firePropertyChange("driveAcknowledge", oldValue, driveAcknowledge);
    }

    /**
     * Locos are equal if they have the same address.
     */
    @Override
    public boolean equals(Object obj) {
        // Only the address counts, so two entries with different names or speeds but the same
        // address are equal. hashCode follows the same rule to stay consistent with equals.
        return obj instanceof LocoListModel && ((LocoListModel) obj).address == address;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(address);
    }

    @Override
    public String toString() {
        // Leaves out reportedSpeed, outputActive and driveAcknowledge.
        return "LocoListModel[address=" + address + ", locoName=" + locoName + ", speed=" + speed + ", direction="
            + direction + ", speedSteps=" + speedSteps + ", functions=" + functions + "]";
    }
}
