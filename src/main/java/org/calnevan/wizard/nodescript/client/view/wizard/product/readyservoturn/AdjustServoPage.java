/*
 * Wizard page for picking one of the node's servos, moving it live with a slider and taking a left
 * and a right end position. Each move is sent through the switching node service on a background
 * thread, and its outcome is written to a status line back on the event dispatch thread. NEXT
 * stays disabled until both ends are taken for the current servo. Leaving the page through NEXT
 * registers servoNumber, servoPositionLeft and servoPositionRight in the script context.
 */
package org.calnevan.wizard.nodescript.client.view.wizard.product.readyservoturn;

import java.awt.GridLayout;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import com.jidesoft.dialog.ButtonEvent;
import com.jidesoft.dialog.ButtonNames;
import com.jidesoft.dialog.PageEvent;
import com.jidesoft.wizard.DefaultWizardPage;

import org.calnevan.api.json.types.NodeAddress;
import org.calnevan.wizard.api.context.ApplicationContext;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.service.node.SwitchingNodeService;
import org.calnevan.wizard.model.ports.ServoPort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wizard page on which the user moves a servo of the node with a slider and takes its two end positions. NEXT
 * registers "servoNumber", "servoPositionLeft" and "servoPositionRight" for the script ({@code @servoNumber@} ...).
 */
public class AdjustServoPage extends DefaultWizardPage {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(AdjustServoPage.class);

    private static final String CONNECTION_ID = "main";

    /**
     * The spinner offers servos 0 to SERVO_COUNT - 1, that is 0 to 7.
     */
    private static final int SERVO_COUNT = 8;

    private final int selectedStepIndex;

    private final ApplicationContext scriptContext;

    private final SwitchingNodeService switchingNodeService;

    private final Supplier<NodeInterface> nodeSupplier;

    private final JSpinner servoNumber = new JSpinner(new SpinnerNumberModel(0, 0, SERVO_COUNT - 1, 1));

    /**
     * The slider runs from 0 to 255 and starts at 128, which matches positionLabel's initial text.
     */
    private final JSlider position = new JSlider(0, 255, 128);

    private final JLabel positionLabel = new JLabel("128");

    private final JLabel leftLabel = new JLabel("-");

    private final JLabel rightLabel = new JLabel("-");

    private final JLabel statusLabel = new JLabel(" ");

    /**
     * End positions taken for the current servo; they stay null until taken and are reset whenever
     * the servo number changes.
     */
    private Integer left;

    private Integer right;

    public AdjustServoPage(int selectedStepIndex, Icon icon, ApplicationContext scriptContext,
        SwitchingNodeService switchingNodeService, Supplier<NodeInterface> nodeSupplier) {
        super(Resources.getString(AdjustServoPage.class, "title"),
            Resources.getString(AdjustServoPage.class, "description"), icon);
        this.selectedStepIndex = selectedStepIndex;
        this.scriptContext = scriptContext;
        this.switchingNodeService = switchingNodeService;
        this.nodeSupplier = nodeSupplier;
    }

    public int getSelectedStepIndex() {
        return selectedStepIndex;
    }

    @Override
    protected void initContentPane() {
        JPanel panel = new JPanel(new GridLayout(0, 2, 8, 6));
        panel.add(new JLabel(Resources.getString(AdjustServoPage.class, "servo")));
        panel.add(servoNumber);
        panel.add(new JLabel(Resources.getString(AdjustServoPage.class, "position")));
        panel.add(positionLabel);
        addComponent(panel);
        addComponent(position);

        JButton takeLeft = new JButton(Resources.getString(AdjustServoPage.class, "takeLeft"));
        JButton takeRight = new JButton(Resources.getString(AdjustServoPage.class, "takeRight"));
        JPanel ends = new JPanel(new GridLayout(0, 2, 8, 6));
        ends.add(takeLeft);
        ends.add(leftLabel);
        ends.add(takeRight);
        ends.add(rightLabel);
        addComponent(ends);
        addComponent(statusLabel);

        position.addChangeListener(evt -> {
            positionLabel.setText(Integer.toString(position.getValue()));
            // The label follows every tick, but a command goes out only when the drag ends, so one
            // drag sends one move instead of one per step. Keyboard steps are not adjusting, so
            // each one sends a move.
            if (!position.getValueIsAdjusting()) {
                moveServo((Integer) servoNumber.getValue(), position.getValue());
            }
        });
        servoNumber.addChangeListener(evt -> {
            // Ends taken for the previous servo do not apply to the new one, so both are cleared
            // and NEXT is disabled again before the new servo is moved to the current slider
            // value.
            left = null;
            right = null;
            leftLabel.setText("-");
            rightLabel.setText("-");
            updateNext();
            moveServo((Integer) servoNumber.getValue(), position.getValue());
        });
        takeLeft.addActionListener(evt -> {
            // Pressing a take button again overwrites its value with the current slider position.
            left = position.getValue();
            leftLabel.setText(left.toString());
            updateNext();
        });
        takeRight.addActionListener(evt -> {
            right = position.getValue();
            rightLabel.setText(right.toString());
            updateNext();
        });

        addPageListener(e -> {
            // Only closing through the NEXT button registers the values, so BACK leaves the
            // context unchanged. Left and right are non-null here, because updateNext enables NEXT
            // only when both are set.
            if (e.getID() == PageEvent.PAGE_CLOSING && e.getSource() instanceof JButton
                && ButtonNames.NEXT.equals(((JButton) e.getSource()).getName())) {
                scriptContext.register("servoNumber", servoNumber.getValue());
                scriptContext.register("servoPositionLeft", left);
                scriptContext.register("servoPositionRight", right);
            }
        });
    }

    /**
     * Moves the servo in the background; the status line tells the result.
     */
    private void moveServo(int servo, int value) {
        // The node is read from the supplier on each call, so a move goes to whichever node is
        // current at that moment.
        NodeInterface node = nodeSupplier.get();
        ServoPort servoPort = new ServoPort();
        servoPort.setId(servo);
        servoPort.setValue(value);
        // runAsync without an executor uses the common fork-join pool, which keeps the service
        // call off the event dispatch thread. whenComplete is called on both success and failure,
        // and invokeLater brings the label update back to the event dispatch thread.
        CompletableFuture
            .runAsync(() -> switchingNodeService.setPortStatus(CONNECTION_ID,
                new NodeAddress(node.getAddr(), node.getUniqueId()), servoPort))
            .whenComplete((result, ex) -> SwingUtilities.invokeLater(() -> {
                if (ex != null) {
                    LOGGER.warn("Move the servo failed: {}", servoPort, ex);
                    statusLabel.setText(Resources.getString(AdjustServoPage.class, "moveFailed", ex.getMessage()));
                }
                else {
                    statusLabel.setText(Resources.getString(AdjustServoPage.class, "moved", servo, value));
                }
            }));
    }

    /**
     * The take buttons, the servo change and setupWizardButtons all call this, so NEXT always
     * shows whether both ends are set.
     */
    private void updateNext() {
        fireButtonEvent(left != null && right != null ? ButtonEvent.ENABLE_BUTTON : ButtonEvent.DISABLE_BUTTON,
            ButtonNames.NEXT);
    }

    @Override
    public void setupWizardButtons() {
        fireButtonEvent(ButtonEvent.ENABLE_BUTTON, ButtonNames.BACK);
        // FINISH is hidden, so the page can be left only through BACK or NEXT.
        fireButtonEvent(ButtonEvent.HIDE_BUTTON, ButtonNames.FINISH);
        updateNext();
        fireButtonEvent(ButtonEvent.SET_DEFAULT_BUTTON, ButtonNames.NEXT);
    }
}
