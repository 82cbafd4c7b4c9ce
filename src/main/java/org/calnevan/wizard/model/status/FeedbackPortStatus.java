/*
 * Free or occupied state of a feedback port, each constant bound to its OccupationState
 * counterpart and read back through getType.
 */
package org.calnevan.wizard.model.status;

import org.calnevan.jbidibc.messages.enums.OccupationState;

/**
 * The states of a feedback port.
 */
public enum FeedbackPortStatus {
    FREE(OccupationState.FREE), OCCUPIED(OccupationState.OCCUPIED);

    private final OccupationState type;

    FeedbackPortStatus(OccupationState type) {
        this.type = type;
    }

    public OccupationState getType() {
        return type;
    }
}
