/*
 * An unchanging triple of counts for a detector group, set once by the constructor and read
 * through getters; the constructor accepts any int, negatives included, without checking.
 */
package org.calnevan.wizard.model.status;

/**
 * The confidence of a group of occupancy detectors: how many of them report an invalid, frozen or missing signal.
 */
public class FeedbackConfidenceStatus {

    private final int invalid;

    private final int freeze;

    private final int noSignal;

    public FeedbackConfidenceStatus(int invalid, int freeze, int noSignal) {
        this.invalid = invalid;
        this.freeze = freeze;
        this.noSignal = noSignal;
    }

    public int getInvalid() {
        return invalid;
    }

    public int getFreeze() {
        return freeze;
    }

    public int getNoSignal() {
        return noSignal;
    }
}
