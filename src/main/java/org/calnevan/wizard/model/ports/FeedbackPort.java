/*
 * Holds one occupancy detector's state in plain mutable fields: its number, the enabled flag, a
 * configuration status code, the free or occupied status, and the timestamp and confidence data
 * received for it. It does not extend Port, so it has no port type, no configuration map and no
 * clone helper.
 */
package org.calnevan.wizard.model.ports;

import org.calnevan.jbidibc.messages.FeedbackConfidenceData;
import org.calnevan.jbidibc.messages.FeedbackTimestampData;
import org.calnevan.wizard.model.status.FeedbackPortStatus;

/**
 * An occupancy detector of a node.
 */
public class FeedbackPort {

    private int id;

    private boolean enabled;

    /**
     * Boxed, so it stays null until a value is set.
     */
    private Integer configStatus;

    private FeedbackPortStatus status;

    private FeedbackTimestampData timestamp;

    private FeedbackConfidenceData confidence;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getConfigStatus() {
        return configStatus;
    }

    public void setConfigStatus(Integer configStatus) {
        this.configStatus = configStatus;
    }

    public FeedbackPortStatus getStatus() {
        return status;
    }

    public void setStatus(FeedbackPortStatus status) {
        this.status = status;
    }

    public FeedbackTimestampData getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(FeedbackTimestampData timestamp) {
        this.timestamp = timestamp;
    }

    public FeedbackConfidenceData getConfidence() {
        return confidence;
    }

    public void setConfidence(FeedbackConfidenceData confidence) {
        this.confidence = confidence;
    }

    @Override
    public String toString() {
        // Leaves out the enabled flag, configuration status, timestamp and confidence, so two
        // ports that differ only in those fields print the same.
        return "FeedbackPort[id=" + id + ", status=" + status + "]";
    }
}
