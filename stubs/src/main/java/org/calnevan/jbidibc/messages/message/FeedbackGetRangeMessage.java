// Stands in for the protocol library's request for the states of a range of occupancy detectors. Data: first detector,
// end of the range (excluded).
package org.calnevan.jbidibc.messages.message;

public class FeedbackGetRangeMessage extends CalnevanMessage {

    public FeedbackGetRangeMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_BM_GET_RANGE, data);
    }

    public int getBeginRange() {
        return getData()[0] & 0xFF;
    }

    public int getEndRange() {
        return getData()[1] & 0xFF;
    }
}
