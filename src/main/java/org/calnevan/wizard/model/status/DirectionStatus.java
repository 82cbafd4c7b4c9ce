/*
 * Loco direction mapped from DirectionEnum; any value other than FORWARD, null included, becomes
 * BACKWARD.
 */
package org.calnevan.wizard.model.status;

import org.calnevan.jbidibc.messages.enums.DirectionEnum;

/**
 * The driving direction of a loco.
 */
public enum DirectionStatus {
    FORWARD, BACKWARD;

    public static DirectionStatus valueOf(DirectionEnum direction) {
        return direction == DirectionEnum.FORWARD ? FORWARD : BACKWARD;
    }
}
