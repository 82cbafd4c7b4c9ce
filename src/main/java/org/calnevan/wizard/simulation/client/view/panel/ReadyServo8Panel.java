/*
 * Swing panel for one simulated ReadyServo8 node that shows its input and switch ports as small
 * LEDs and offers buttons that inject faults and notifications into the simulation. Everything
 * goes through the global EventBus: button clicks publish events tagged with this node's formatted
 * address, and the annotated subscriber methods receive port status and config events for every
 * node. Those methods drop events whose address does not match, then update the LED found by port
 * number. createComponents must run before the subscribers are useful, because it fills both LED
 * maps and registers the panel with AnnotationProcessor; stop reverses that registration.
 */
package org.calnevan.wizard.simulation.client.view.panel;

import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.vlsolutions.swing.docking.DockKey;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.jbidibc.messages.Feature;
import org.calnevan.jbidibc.messages.enums.AccessoryStateErrorEnum;
import org.calnevan.jbidibc.messages.enums.SysErrorEnum;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.jbidibc.simulation.SimulatorNode;
import org.calnevan.jbidibc.simulation.events.AccessoryStateErrorEvent;
import org.calnevan.jbidibc.simulation.events.IdentifyEvent;
import org.calnevan.jbidibc.simulation.events.StallEvent;
import org.calnevan.jbidibc.simulation.events.SysErrorEvent;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.client.common.led.ColorIcon;
import org.calnevan.wizard.client.common.led.LED;
import org.calnevan.wizard.model.ports.InputPort;
import org.calnevan.wizard.model.ports.ServoPort;
import org.calnevan.wizard.model.ports.SwitchPort;
import org.calnevan.wizard.model.status.InputPortStatus;
import org.calnevan.wizard.model.status.SwitchPortStatus;
import org.calnevan.wizard.simulation.ReadyServo8Simulator;
import org.calnevan.wizard.simulation.events.InputPortSetStatusEvent;
import org.calnevan.wizard.simulation.events.InputPortStatusEvent;
import org.calnevan.wizard.simulation.events.PortConfigEvent;
import org.calnevan.wizard.simulation.events.SwitchPortStatusEvent;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.bushe.swing.event.annotation.EventSubscriber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadyServo8Panel extends AbstractSimulatorNodePanel {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReadyServo8Panel.class);

    /**
     * Built once in the constructor from the class name and the node's unique id, so each
     * simulated node gets its own docking key.
     */
    private final DockKey DOCKKEY;

    private final SimulationViewContainer container;

    /**
     * Keyed by absolute port number (loop index plus the simulator's input port offset), which is
     * the number carried by incoming status and config events. Filled only in createComponents.
     */
    private Map<Integer, LedButton> inputPortLeds = new HashMap<>();

    /**
     * Same keying scheme as inputPortLeds. Both maps stay empty when the matching feature is
     * missing or zero, so lookups then return null.
     */
    private Map<Integer, LED> switchPortLeds = new HashMap<>();

    public ReadyServo8Panel(final SimulationViewContainer container, final NodeInterface node) {
        super(node);

        this.container = container;

        // create the dockKey
        String uuid = ByteUtils.getUniqueIdAsString(node.getUniqueId());
        // trimToEmpty turns a null id into an empty string, giving a key such as
        // "ReadyServo8Panel-" rather than one ending in "null".
        this.DOCKKEY = new DockKey(this.getClass().getSimpleName() + "-" + StringUtils.trimToEmpty(uuid));
        DOCKKEY.setFloatEnabled(true);
    }

    @Override
    public void createComponents(SimulatorNode simulator) {
        // The cast to ReadyServo8Simulator below needs this check; any other simulator type fails
        // before any component is built.
        if (!(simulator instanceof ReadyServo8Simulator)) {
            LOGGER.warn("The provided simulator is not a ReadyServo8Simulator: {}", simulator);

            throw new IllegalArgumentException("The provided simulator is not a ReadyServo8Simulator!");
        }

        FormBuilder formBuilder = null;

        boolean debug = false;
        if (debug) {
            JPanel panel = new FormDebugPanel();
            // Both branches use the same layout; only the backing panel differs. The 17 rows hold
            // up to nine content rows at odd indices separated by 3dlu gaps, which covers the two
            // port rows plus the six buttons.
            formBuilder =
                FormBuilder.create().columns("pref, 3dlu, pref, fill:50dlu:grow", new Object[] {})
                    .rows("p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p", new Object[] {}).panel(panel);
        }
        else {
            JPanel panel = new JPanel(new BorderLayout());
            formBuilder =
                FormBuilder.create().columns("pref, 3dlu, pref, fill:50dlu:grow", new Object[] {})
                    .rows("p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p", new Object[] {}).panel(panel);
        }

        // Content goes on odd rows only, and each block adds 2. With both port rows present, the
        // Identify button lands on row 5 and the last button on row 15. Without ports, Identify
        // lands on row 1.
        int row = 1;

        // display the inputport status (feature 50: input port count)
        Feature inputPortCount = simulator.getFeature(50);
        if (inputPortCount != null && inputPortCount.getValue() > 0) {
            JPanel inputPorts = new JPanel();
            inputPorts.setBorder(new EmptyBorder(5, 5, 5, 5));
            // Zero rows lets GridLayout add rows as needed with eight columns, so 12 ports show as
            // one full row of 8 and a second row of 4.
            inputPorts.setLayout(new GridLayout(0, 8, 5, 5));

            ReadyServo8Simulator readyServo8Simulator = (ReadyServo8Simulator) simulator;
            final int inputPortOffset = readyServo8Simulator.getInputPortOffset();

            LOGGER.info("Initializing inputPort LEDs.");
            for (int portNum = 0; portNum < inputPortCount.getValue(); portNum++) {
                // The button stores the absolute port number, not the loop index. With an offset
                // of 4 and a count of 8, the buttons carry 4 through 11.
                LedButton led = new LedButton(portNum + inputPortOffset);
                led.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        LOGGER.info("Toggle the input port with portnum: {}", led.getPortNum());
                        // The listener reads the number back from the button, so the click handler
                        // and the map lookup in toggleInputPort use the same key.
                        toggleInputPort(led.getPortNum());
                    }
                });
                led.setSize(new Dimension(12, 12));
                led.setMinimumSize(new Dimension(12, 12));
                led.setPreferredSize(new Dimension(12, 12));
                led.setMargin(new Insets(5, 5, 5, 5));
                led.setToolTipText("Input " + (portNum + inputPortOffset));
                inputPortLeds.put((portNum + inputPortOffset), led);

                inputPorts.add(led);
            }

            formBuilder.add(new JLabel("Input ports")).xy(1, row);
            formBuilder.add(inputPorts).xy(3, row);

            row += 2;
        }
        else {
            LOGGER.warn("No configured InputPorts available.");
        }

        // display the switchport status (feature 52: switch port count)
        Feature switchPortCount = simulator.getFeature(52);
        if (switchPortCount != null && switchPortCount.getValue() > 0) {
            JPanel switchPorts = new JPanel();
            switchPorts.setBorder(new EmptyBorder(5, 5, 5, 5));
            switchPorts.setLayout(new GridLayout(0, 8, 5, 5));

            ReadyServo8Simulator readyServo8Simulator = (ReadyServo8Simulator) simulator;
            final int inputPortOffset = readyServo8Simulator.getInputPortOffset();

            LOGGER.info("Initializing switchPort LEDs: {}", switchPortCount.getValue());
            for (int i = 0; i < switchPortCount.getValue(); i++) {
                // The LED starts out with its primary colour. switchPortStatusChanged later
                // switches between the primary and secondary colours given here.
                LED led = new LED(Color.LIGHT_GRAY, Color.GREEN, true);
                led.setSize(10, 10);
                led.setToolTipText("Switch " + (i + inputPortOffset));
                switchPortLeds.put(i + inputPortOffset, led);

                switchPorts.add(led);
            }
            formBuilder.add(new JLabel("Switch ports")).xy(1, row);
            formBuilder.add(switchPorts).xy(3, row);

            row += 2;
        }
        else {
            LOGGER.warn("No configured SwitchPorts available.");
        }

        JButton identifyButton = new JButton("Identify");
        identifyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passes null for the identify flag rather than true or false.
                publishIdentify(null);
            }
        });
        formBuilder.add(identifyButton).xy(1, row);
        row += 2;

        JButton forceRestartNodeButton = new JButton("Force restart.");
        forceRestartNodeButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                publishSysError(SysErrorEnum.CALNEVAN_ERR_RESET_REQUIRED);
            }
        });

        formBuilder.add(forceRestartNodeButton).xy(1, row);
        row += 2;

        JButton forceAddrStackButton = new JButton("Force CALNEVAN_ERR_ADDRSTACK.");
        forceAddrStackButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                publishSysError(SysErrorEnum.CALNEVAN_ERR_ADDRSTACK);
            }
        });

        formBuilder.add(forceAddrStackButton).xy(1, row);
        row += 2;

        JButton clearNodeErrorButton = new JButton("Clear error.");
        clearNodeErrorButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                publishSysError(SysErrorEnum.CALNEVAN_ERR_NONE);
            }
        });

        formBuilder.add(clearNodeErrorButton).xy(1, row);
        row += 2;

        JButton setStallButton = new JButton("STALL");
        setStallButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                publishStall(true);
            }
        });

        formBuilder.add(setStallButton).xy(1, row);
        row += 2;

        JButton forceAccStateErrorServoButton = new JButton("Force CALNEVAN_ACC_STATE_ERROR_SERVO.");
        forceAccStateErrorServoButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                publishAccessoryStateError(AccessoryStateErrorEnum.CALNEVAN_ACC_STATE_ERROR_SERVO);
            }
        });

        formBuilder.add(forceAccStateErrorServoButton).xy(1, row);
        row += 2;

        // contentPanel is the inherited field that the surrounding view shows. It is assigned only
        // here, once all rows have been added.
        contentPanel = formBuilder.build();

        // Registers the @EventSubscriber methods below on the EventBus. This happens after both
        // LED maps are filled, so the handlers find their LEDs.
        AnnotationProcessor.process(this);

        // Asks the simulator for the current state of each port type, so the LEDs show real values
        // right after the panel is built instead of only their defaults. The answers come back
        // through the registered subscribers.
        simulator.queryStatus(InputPort.class);
        simulator.queryStatus(ServoPort.class);
        simulator.queryStatus(SwitchPort.class);
    }

    /**
     * Clickable input port LED. It shows the gray icon for OFF and the red icon for any other
     * status, and it remembers the last status set on it so a click can report that status.
     */
    private static final class LedButton extends JButton {
        private static final long serialVersionUID = 1L;

        private int portNum;

        private InputPortStatus status = InputPortStatus.OFF;

        private ColorIcon offIcon = new ColorIcon(10, Color.GRAY);

        private ColorIcon onIcon = new ColorIcon(10, Color.RED);

        public LedButton(int portNum) {
            super();

            setIcon(offIcon);

            this.portNum = portNum;
        }

        public int getPortNum() {
            return portNum;
        }

        public InputPortStatus getStatus() {
            return status;
        }

        /**
         * Updates the stored status and the icon together, so getStatus always matches what the
         * user sees.
         */
        public void setStatus(InputPortStatus status) {
            this.status = status;

            if (status == InputPortStatus.OFF) {
                setIcon(offIcon);
            }
            else {
                setIcon(onIcon);
            }

        }
    }

    @Override
    public DockKey getDockKey() {
        return DOCKKEY;
    }

    /**
     * Unregisters the subscribers before closing the view, so a closed panel no longer handles bus
     * events.
     */
    @Override
    public void stop() {
        AnnotationProcessor.unprocess(this);
        container.close(this);
    }

    /**
     * When no reason bytes are given, the varargs parameter is an empty array, so the Clear error
     * and Force buttons send events without reason bytes.
     */
    private void publishSysError(SysErrorEnum sysErrorEnum, byte... reason) {
        // Each publish helper formats the node address the same way; isMatchingAddress on the
        // receiving side depends on that format to route the event to this node.
        String nodeAddress = NodeUtils.formatAddress(getNode().getNode().getAddr());
        SysErrorEvent sysErrorEvent = new SysErrorEvent(nodeAddress, sysErrorEnum, reason);
        LOGGER.info("Publish the sysErrorEvent: {}", sysErrorEvent);
        EventBus.publish(sysErrorEvent);
    }

    private void publishAccessoryStateError(AccessoryStateErrorEnum accessoryStateErrorEnum) {
        String nodeAddress = NodeUtils.formatAddress(getNode().getNode().getAddr());
        AccessoryStateErrorEvent accessoryStateErrorEvent =
            new AccessoryStateErrorEvent(nodeAddress, accessoryStateErrorEnum);
        LOGGER.info("Publish the accessoryStateErrorEvent: {}", accessoryStateErrorEvent);
        EventBus.publish(accessoryStateErrorEvent);
    }

    private void publishStall(boolean stall) {
        String nodeAddress = NodeUtils.formatAddress(getNode().getNode().getAddr());
        StallEvent stallEvent = new StallEvent(nodeAddress, stall);
        LOGGER.info("Publish the stallEvent: {}", stallEvent);
        EventBus.publish(stallEvent);
    }

    private void publishIdentify(Boolean identify) {
        String nodeAddress = NodeUtils.formatAddress(getNode().getNode().getAddr());
        IdentifyEvent identifyEvent = new IdentifyEvent(nodeAddress, identify);
        LOGGER.info("Publish the identifyEvent: {}", identifyEvent);
        EventBus.publish(identifyEvent);
    }

    /**
     * Publishes the status the button currently holds for this port. The displayed state changes
     * only when an InputPortStatusEvent for this node comes back and inputPortStatusChanged calls
     * setStatus.
     */
    private void toggleInputPort(int portNum) {
        LedButton ledButton = inputPortLeds.get(portNum);

        String nodeAddress = NodeUtils.formatAddress(getNode().getNode().getAddr());

        InputPortSetStatusEvent inputPortSetStatusEvent =
            new InputPortSetStatusEvent(nodeAddress, portNum, ledButton.getStatus());

        LOGGER.info("Publish the inputPortSetStatusEvent: {}", inputPortSetStatusEvent);
        EventBus.publish(inputPortSetStatusEvent);
    }

    /**
     * Called for the InputPortStatusEvents of every simulated node. The logging runs before the
     * address filter, so other nodes' events are logged here as well.
     */
    @EventSubscriber(eventClass = InputPortStatusEvent.class)
    public void inputPortStatusChanged(InputPortStatusEvent statusEvent) {
        LOGGER.info("The inputport status has changed, portNumber: {}, status: {}, node: {}",
            statusEvent.getPortNumber(), statusEvent.getStatus(), getNode());

        if (!isMatchingAddress(statusEvent.getNodeAddr())) {
            return;
        }

        int id = statusEvent.getPortNumber();
        InputPortStatus status = statusEvent.getStatus();
        // Port numbers that have no LED, such as numbers outside the configured count or any
        // number when the feature was absent, are only traced and otherwise ignored.
        LedButton led = inputPortLeds.get(id);
        if (led != null) {
            LOGGER.trace("Found input to switch.");
            led.setStatus(status);
        }
        else {
            LOGGER.trace("Led not found.");
        }
    }

    @EventSubscriber(eventClass = SwitchPortStatusEvent.class)
    public void switchPortStatusChanged(SwitchPortStatusEvent statusEvent) {
        LOGGER.info("The switchport status has changed, port: {}, status: {}, node: {}",
            statusEvent.getPortNumber(), statusEvent.getStatus(), getNode());

        if (!isMatchingAddress(statusEvent.getNodeAddr())) {
            return;
        }

        SwitchPortStatus status = statusEvent.getStatus();
        int id = statusEvent.getPortNumber();
        LED led = switchPortLeds.get(id);
        if (led != null) {
            LOGGER.trace("Found led to switch.");
            // OFF selects the primary colour; every other SwitchPortStatus value selects the
            // secondary one.
            if (status == SwitchPortStatus.OFF) {
                led.usePrimary();
            }
            else {
                led.useSecondary();
            }
        }
        else {
            LOGGER.trace("Led not found.");
        }
    }

    /**
     * Enables or disables the LED of a single port. Port types other than input and switch, and
     * port numbers with no LED in the map, leave the panel unchanged.
     */
    @EventSubscriber(eventClass = PortConfigEvent.class)
    public void portConfigChanged(PortConfigEvent configEvent) {
        LOGGER.info("The port config has changed, port: {}, enabled: {}, node: {}", configEvent.getPortNumber(),
            configEvent.isEnabled(), getNode());

        if (!isMatchingAddress(configEvent.getNodeAddr())) {
            return;
        }
        // Any exception thrown while handling the event is caught and logged, so it does not leave
        // this subscriber method.
        try {
            switch (configEvent.getSignalledPortType()) {
                case INPUTPORT:
                    LedButton inputLed = inputPortLeds.get(configEvent.getPortNumber());
                    if (inputLed != null) {
                        inputLed.setEnabled(configEvent.isEnabled());
                    }
                    break;
                case SWITCHPORT:
                    LED switchLed = switchPortLeds.get(configEvent.getPortNumber());
                    if (switchLed != null) {
                        switchLed.setEnabled(configEvent.isEnabled());
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception ex) {
            LOGGER.warn("Process the port config changed event failed.", ex);
        }
    }

    /**
     * Includes the dock key, which carries the node's unique id, to tell panels apart in log
     * output.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ReadyServo8Panel, dockKey: ");
        sb.append(DOCKKEY).append(", node: ").append(getNode());
        return sb.toString();
    }
}
