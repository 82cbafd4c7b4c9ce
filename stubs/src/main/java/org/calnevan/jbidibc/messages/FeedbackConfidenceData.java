// Stands in for the protocol library's confidence of an occupancy detector.
package org.calnevan.jbidibc.messages;

public class FeedbackConfidenceData {

    private final boolean invalid;

    private final boolean freeze;

    private final boolean noSignal;

    public FeedbackConfidenceData(boolean invalid, boolean freeze, boolean noSignal) {
        this.invalid = invalid;
        this.freeze = freeze;
        this.noSignal = noSignal;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public boolean isNoSignal() {
        return noSignal;
    }
}
