/*
 * Holds an accessory's number, its last reported state and a user label. The aspect count is
 * derived from that state, while aspects and parameter values are not kept here.
 */
package org.calnevan.wizard.api.model;

import java.util.Collections;
import java.util.List;

import org.calnevan.jbidibc.messages.AccessoryState;

/**
 * An accessory of a node, with the state that the node reported last and the label the user gave it.
 */
public class Accessory {

    private final Integer id;

    /**
     * Volatile, so a state set on one thread is seen by reads on other threads.
     */
    private volatile AccessoryState accessoryState;

    private String label;

    public Accessory(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    /**
     * @return the state that the node reported last, {@code null} if it reported none yet
     */
    public AccessoryState getAccessoryState() {
        return accessoryState;
    }

    public void setAccessoryState(AccessoryState accessoryState) {
        this.accessoryState = accessoryState;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return the number of aspects as the node reported it last, 0 if it reported none yet
     */
    public int getTotalAspects() {
        // Before any report the count is 0, so callers that loop over the aspects do nothing;
        // after a report with a total of 2 it returns 2.
        return accessoryState != null ? accessoryState.getTotal() : 0;
    }

    /**
     * @return the macros that the aspects run: none; the aspects are counted by {@link #getTotalAspects()}
     */
    public List<MacroRef> getAspects() {
        return Collections.emptyList();
    }

    /**
     * @return the values of the parameter of the accessory: {@code null}, the accessory keeps no parameter values
     */
    public int[] getParam(int paraNumber) {
        return null;
    }

    @Override
    public String toString() {
        // Prints the id and the state only, not the label.
        return "Accessory[id=" + id + ", accessoryState=" + accessoryState + "]";
    }
}
