/*
 * Simulates a node with 8 inputs, 8 switch ports and 8 accessories, declared as count features,
 * plus 8 servo ports that no feature counts. start subscribes the panel's events through
 * subscribe, which lets an event through only when its address matches this node's, so one event
 * class serves every simulated node; the base stop removes these subscriptions. getPortCount and
 * setSwitchPortStatus are overridden to take servo ports and hand every other type to the base.
 */
package org.calnevan.wizard.simulation;

import java.util.function.Consumer;
import java.util.function.Function;

import org.bushe.swing.event.EventSubscriber;
import org.calnevan.jbidibc.messages.enums.FeatureEnum;
import org.calnevan.jbidibc.messages.enums.LcOutputType;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.jbidibc.simulation.SimulatorRegistry;
import org.calnevan.jbidibc.simulation.annotation.CalnevanNodeSimulator;
import org.calnevan.jbidibc.simulation.events.AccessoryStateErrorEvent;
import org.calnevan.jbidibc.simulation.events.IdentifyEvent;
import org.calnevan.jbidibc.simulation.events.StallEvent;
import org.calnevan.jbidibc.simulation.events.SysErrorEvent;
import org.calnevan.wizard.model.status.InputPortStatus;
import org.calnevan.wizard.simulation.events.InputPortSetStatusEvent;

/**
 * The simulated ReadyServo8 node: 8 servos, 8 inputs, 8 switch outputs and 8 accessories. The events of its panel
 * make it toggle an input, report an error (the code and the reason), its identify state (the given one or the
 * other one), that it stalls, or a servo error of accessory 0, each with the message a node sends.
 */
@CalnevanNodeSimulator(vid = "13", pid = "121")
public class ReadyServo8Simulator extends AbstractSimulator {

    /**
     * Servos have no count feature, so their count is fixed here.
     */
    private static final int SERVO_COUNT = 8;

    /**
     * Starts false and changes only through IdentifyEvent.
     */
    private boolean identify;

    public ReadyServo8Simulator(byte[] addr, long uniqueId) {
        super(addr, uniqueId, "ReadyServo8");
        // Added in the constructor so the counts exist before the first request; this order is the
        // order GETNEXT answers in.
        addFeature(FeatureEnum.FEATURE_CTRL_INPUT_COUNT.getNumber(), 8);
        addFeature(FeatureEnum.FEATURE_CTRL_SWITCH_COUNT.getNumber(), 8);
        addFeature(FeatureEnum.FEATURE_ACCESSORY_COUNT.getNumber(), 8);
    }

    /**
     * @return the number of the first input port: the inputs are numbered from 0, apart from the other port types
     */
    public int getInputPortOffset() {
        return 0;
    }

    @Override
    public void start(SimulatorRegistry registry, Consumer<CalnevanMessageInterface> sender) {
        super.start(registry, sender);
        // The event's status is inverted: ON sets the port OFF, any other status sets it ON, and
        // the change is sent and published by the base.
        subscribe(InputPortSetStatusEvent.class, InputPortSetStatusEvent::getNodeAddr,
            event -> setInputPortStatus(event.getPortNumber(),
                event.getStatus() == InputPortStatus.ON ? InputPortStatus.OFF : InputPortStatus.ON));
        subscribe(SysErrorEvent.class, SysErrorEvent::getNodeAddr, event -> {
            // The error type byte comes first, followed by the reason bytes.
            byte[] data = new byte[1 + event.getReason().length];
            data[0] = event.getSysError().getType();
            System.arraycopy(event.getReason(), 0, data, 1, event.getReason().length);
            send(MessageTypes.MSG_SYS_ERROR, data);
        });
        subscribe(IdentifyEvent.class, IdentifyEvent::getNodeAddr, event -> {
            // A given value is taken as is, and a null one toggles the current state.
            identify = event.getIdentify() != null ? event.getIdentify() : !identify;
            send(MessageTypes.MSG_SYS_IDENTIFY_STATE, (byte) (identify ? 1 : 0));
        });
        subscribe(StallEvent.class, StallEvent::getNodeAddr,
            event -> send(MessageTypes.MSG_STALL, (byte) (event.isStall() ? 1 : 0)));
        // Always reports the error for accessory 0, with the error type in the wait byte.
        subscribe(AccessoryStateErrorEvent.class, AccessoryStateErrorEvent::getNodeAddr,
            event -> sendAccessoryState(0, EXECUTION_ERROR, event.getAccessoryStateError().getType()));
    }

    /**
     * Handles the events of the class that are meant for this node.
     */
    private <E> void subscribe(Class<E> eventClass, Function<E, String> nodeAddr, Consumer<E> handler) {
        EventSubscriber<E> subscriber = event -> {
            // The formatted address of this node must equal the event's address string exactly.
            if (NodeUtils.formatAddress(getAddr()).equals(nodeAddr.apply(event))) {
                LOGGER.info("Handle the event: {}", event);
                handler.accept(event);
            }
        };
        // Registering through the base lets stop remove the subscription.
        subscribeEvent(eventClass, subscriber);
    }

    @Override
    protected int getPortCount(LcOutputType portType) {
        // Servo ports count 8, so setPortConfig accepts servo numbers 0 to 7.
        return portType == LcOutputType.SERVOPORT ? SERVO_COUNT : super.getPortCount(portType);
    }

    /**
     * A servo port takes the position and answers it.
     */
    @Override
    protected void setSwitchPortStatus(byte portType, int portNumber, byte status) {
        // A servo position is neither stored nor published, only answered. A servo number out of
        // range falls through to the base, which answers NA because the type is not a switch port.
        if (portType == LcOutputType.SERVOPORT.getType() && portNumber < SERVO_COUNT) {
            LOGGER.info("Move servo {} to position {}", portNumber, status & 0xFF);
            send(MessageTypes.MSG_LC_STAT, portType, (byte) portNumber, status);
        }
        else {
            super.setSwitchPortStatus(portType, portNumber, status);
        }
    }
}
