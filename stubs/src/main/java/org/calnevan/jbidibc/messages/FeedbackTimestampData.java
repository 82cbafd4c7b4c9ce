// Stands in for the protocol library's timestamp of an occupancy change.
package org.calnevan.jbidibc.messages;

public class FeedbackTimestampData {

    private final int timestamp;

    public FeedbackTimestampData(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getTimestamp() {
        return timestamp;
    }
}
