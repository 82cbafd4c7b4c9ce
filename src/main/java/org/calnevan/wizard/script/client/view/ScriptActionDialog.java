/*
 * Shows a message with OK and Cancel buttons and, when the context gives a positive timeout, a
 * countdown bar, then reports the choice through callbacks and getResult. The constructor reads
 * the timeout from the context and lays out the message, the optional label and bar, and the
 * button bar. setVisible(true) starts a one-second Swing timer whose ticks count the bar down and,
 * at zero, take the cancel path. Both buttons and the timeout end in fireClose, which stops and
 * discards the timer and hides the dialog.
 */
package org.calnevan.wizard.script.client.view;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.factories.Paddings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import org.calnevan.jbidibc.messages.helpers.Context;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.client.common.dialog.EscapeDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptActionDialog extends EscapeDialog {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptActionDialog.class);

    private static final String ENCODED_DIALOG_COLUMN_SPECS = "pref, 10dlu, fill:50dlu:grow";

    /**
     * Only fireOk changes this, so cancel, timeout and closing the window all leave CANCEL_OPTION
     * for getResult.
     */
    private int result = JOptionPane.CANCEL_OPTION;

    private final Consumer<Boolean> okCallback;

    private final Consumer<Boolean> cancelCallback;

    private Timer actionCountDownTimer;

    /**
     * The constructor overwrites this with the context value; each timer tick decrements it, and
     * it is shown as the bar's value and text.
     */
    private int remainingActionTime = 30;

    private JProgressBar progressBar;

    public ScriptActionDialog(Component parent, Context context, boolean modal, String dialogMessage,
        Consumer<Boolean> cancelCallback) {
        this(parent, context, modal, dialogMessage, null, cancelCallback);
    }

    public ScriptActionDialog(Component parent, Context context, boolean modal, String dialogMessage,
        Consumer<Boolean> okCallback, Consumer<Boolean> cancelCallback) {
        super(JOptionPane.getFrameForComponent(parent),
            Resources.getString(ScriptActionDialog.class, "dialogTitle"), modal);
        this.okCallback = okCallback;
        this.cancelCallback = cancelCallback;

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        getContentPane().setLayout(new BorderLayout());

        LOGGER.info("Provided context: {}", context);
        // read the action timeout from the context
        Integer actionTimeout = context.get("ACTION_TIMEOUT", Integer.class, 30);
        // A value of zero or less means no progress bar and no timer, so the dialog stays open
        // until a button or the window closes it.
        remainingActionTime = actionTimeout;

        JLabel messageLabel = new JLabel();
        // The regex matches a literal backslash followed by n, so a message holding those two
        // characters gets an HTML line break, e.g. "Press OK\nto go on" shows on two lines.
        String message = dialogMessage.replaceAll("\\\\n", "<br>");
        messageLabel.setText("<html>" + message + "</html>");

        // add the countdown timer
        if (remainingActionTime > 0) {
            progressBar = new JProgressBar(0, remainingActionTime);
            // javax.swing.Timer fires on the event thread, so the listener may update the bar and
            // close the dialog directly. With a timeout of 5, the ticks show 4s, 3s, 2s, 1s, 0s,
            // and the fifth tick takes the cancel path.
            actionCountDownTimer = new Timer(1000, evt -> {
                remainingActionTime--;
                progressBar.setValue(remainingActionTime);
                progressBar.setString(String.format("%ds", remainingActionTime));

                if (remainingActionTime == 0) {
                    try {
                        LOGGER.info("The action timer has elapsed.");
                        fireCancel();
                    }
                    catch (Exception ex) {
                        LOGGER.warn("Stop timer failed.", ex);
                    }
                }
            });
            actionCountDownTimer.setRepeats(true);
        }

        // build the dialog
        String rowsSpec =
            remainingActionTime > 0 ? "p, 10dlu, p, 3dlu, p, 10dlu, p" : "p, 10dlu, p";
        // Rows alternate between content and gaps: with the countdown, the message, label, bar and
        // buttons sit on rows 1, 3, 5 and 7; without it, the buttons move to row 3, and the row
        // counter below steps by 2 to match.
        FormBuilder builder =
            FormBuilder.create().columns(ENCODED_DIALOG_COLUMN_SPECS).rows(rowsSpec);
        builder.border(Paddings.DIALOG);

        int row = 1;
        builder.add(messageLabel).xyw(1, row, 3);

        if (progressBar != null) {
            row += 2;
            builder.add(Resources.getString(ScriptActionDialog.class, "remaining-time")).xyw(1, row, 3);
            row += 2;
            builder.add(progressBar).xyw(1, row, 3);
            progressBar.setStringPainted(true);
            progressBar.setValue(remainingActionTime);
            progressBar.setString(String.format("%ds", remainingActionTime));
        }
        // Moves to the buttons row, 7 or 3 depending on whether the countdown rows were added.
        row += 2;

        JButton ok = new JButton(Resources.getString(ScriptActionDialog.class, "ok"));
        // The constructor without okCallback passes null, which hides the OK button so only Cancel
        // remains.
        if (this.okCallback == null) {
            ok.setEnabled(false);
            ok.setVisible(false);
        }
        ok.addActionListener((evt) -> {
            fireOk();
        });

        JButton cancel = new JButton(Resources.getString(ScriptActionDialog.class, "cancel"));
        // Without a cancelCallback the Cancel button stays visible but disabled, while the timeout
        // can still close the dialog through fireCancel.
        if (this.cancelCallback == null) {
            cancel.setEnabled(false);
        }
        cancel.addActionListener((evt) -> {
            fireCancel();
        });

        JPanel buttons = new ButtonBarBuilder().addGlue().addButton(ok, cancel).build();
        builder.add(buttons).xyw(1, row, 3);

        getContentPane().add(builder.build());

        pack();

        setLocationRelativeTo(parent);
        // Locks the packed size as the minimum so the form cannot be shrunk below its preferred
        // layout.
        setMinimumSize(getSize());
    }

    @Override
    public void setVisible(boolean visible) {
        LOGGER.info("Set the pairing dialog visible: {}", visible);
        if (!visible) {
            if (actionCountDownTimer != null) {
                try {
                    actionCountDownTimer.stop();

                }
                catch (Exception ex) {
                    LOGGER.warn("Stop action countdown timer failed.", ex);
                }
                actionCountDownTimer = null;
            }
        }
        else {
            // The timer must start before super.setVisible, because for a modal dialog that call
            // blocks until the dialog is hidden. Once hiding has set the timer to null, showing
            // the dialog again does not restart the countdown.
            if (actionCountDownTimer != null) {
                actionCountDownTimer.start();
            }
        }
        super.setVisible(visible);
    }

    /**
     * Disposing, as the close button does, hides the dialog through setVisible, so the countdown stops.
     */
    @Override
    public void dispose() {
        setVisible(false);
        super.dispose();
    }

    /**
     * Called when <code>OK</code> button was pressed.
     */
    private void fireOk() {
        LOGGER.info("Close the script action process.");
        // Set before the callback runs, so a callback that reads getResult already sees OK_OPTION.
        result = JOptionPane.OK_OPTION;
        if (okCallback != null) {
            try {
                okCallback.accept(Boolean.TRUE);

            }
            catch (Exception ex) {
                LOGGER.warn("Call okCallback failed.", ex);
            }
        }
        fireClose();
    }

    /**
     * Called when the <code>Cancel</code> button was pressed or the timeout occurred.
     */
    private void fireCancel() {
        LOGGER.info("Cancel the script action process.");
        if (cancelCallback != null) {
            try {
                // Runs before the dialog hides; an exception from the callback is only logged, so
                // the dialog still closes.
                cancelCallback.accept(Boolean.FALSE);

            }
            catch (Exception ex) {
                LOGGER.warn("Call cancelCallback failed.", ex);
            }
        }
        fireClose();
    }

    /**
     * Stops the timer and closes the dialog.
     */
    private void fireClose() {
        LOGGER.info("Close the dialog.");
        if (actionCountDownTimer != null) {
            try {
                LOGGER.info("Stop the action countdown timer.");
                actionCountDownTimer.stop();

            }
            catch (Exception ex) {
                LOGGER.warn("Stop action countdown timer failed.", ex);
            }
            actionCountDownTimer = null;
        }
        // Timer ticks and button clicks arrive on the event thread and hide the dialog at once; a
        // call from any other thread is queued onto the event thread, where Swing components must
        // be changed.
        if (SwingUtilities.isEventDispatchThread()) {
            setVisible(false);
        }
        else {
            SwingUtilities.invokeLater(() -> setVisible(false));
        }
    }

    public int getResult() {
        return result;
    }

}
