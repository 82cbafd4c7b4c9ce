package org.calnevan.wizard.simulation;

import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.simulation.annotation.CalnevanNodeSimulator;

/**
 * The simulated ReadyServo8 node: 8 servos (one accessory each), 8 inputs and 8 switch outputs. The state of an
 * input port is answered to its query (1: on).
 */
@CalnevanNodeSimulator(vid = "13", pid = "121")
public class ReadyServo8Simulator extends AbstractSimulator {

    public static final int FEATURE_INPUT_COUNT = 50;

    public static final int FEATURE_SWITCH_COUNT = 52;

    private final boolean[] inputPortStates = new boolean[8];

    public ReadyServo8Simulator(byte[] addr, long uniqueId) {
        super(addr, uniqueId, "ReadyServo8");
        addFeature(FEATURE_INPUT_COUNT, 8);
        addFeature(FEATURE_SWITCH_COUNT, 8);
        setAccessoryCount(8);
    }

    @Override
    protected void processNodeRequest(CalnevanMessageInterface request) {
        byte[] data = request.getData();
        if (ByteUtils.getInt(request.getType()) == MessageTypes.MSG_LC_PORT_QUERY
            && data[0] == MessageTypes.LC_PORT_TYPE_INPUT && (data[1] & 0xFF) < inputPortStates.length) {
            send(MessageTypes.MSG_LC_STAT, data[0], data[1], (byte) (inputPortStates[data[1] & 0xFF] ? 1 : 0));
        }
        else {
            super.processNodeRequest(request);
        }
    }
}
