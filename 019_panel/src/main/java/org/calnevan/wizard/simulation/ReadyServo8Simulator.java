package org.calnevan.wizard.simulation;

import org.calnevan.jbidibc.messages.enums.FeatureEnum;
import org.calnevan.jbidibc.messages.enums.LcOutputType;
import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.jbidibc.simulation.annotation.CalnevanNodeSimulator;

/**
 * The simulated ReadyServo8 node: 8 servos, 8 inputs, 8 switch outputs and 8 accessories.
 */
@CalnevanNodeSimulator(vid = "13", pid = "121")
public class ReadyServo8Simulator extends AbstractSimulator {

    public static final int FEATURE_INPUT_COUNT = 50;

    public static final int FEATURE_SWITCH_COUNT = 52;

    private static final int SERVO_COUNT = 8;

    public ReadyServo8Simulator(byte[] addr, long uniqueId) {
        super(addr, uniqueId, "ReadyServo8");
        addFeature(FEATURE_INPUT_COUNT, 8);
        addFeature(FEATURE_SWITCH_COUNT, 8);
        addFeature(FeatureEnum.FEATURE_ACCESSORY_COUNT.getNumber(), 8);
    }

    /**
     * A servo port takes the position and answers it.
     */
    @Override
    protected void setSwitchPortStatus(byte portType, int portNumber, byte status) {
        if (portType == LcOutputType.SERVOPORT.getType() && portNumber < SERVO_COUNT) {
            LOGGER.info("Move servo {} to position {}", portNumber, status & 0xFF);
            send(MessageTypes.MSG_LC_STAT, portType, (byte) portNumber, status);
        }
        else {
            super.setSwitchPortStatus(portType, portNumber, status);
        }
    }
}
