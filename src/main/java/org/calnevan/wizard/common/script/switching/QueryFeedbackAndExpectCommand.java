/*
 * Checks the status of one feedback port of the selected node, optionally while prompting the user
 * to change it. parse reads the leading --wait and --message options, then the port number and the
 * expected status name. execute queries the port once. With --wait and a mismatch, it opens the
 * action dialog and polls every 200 ms until the status matches or the dialog completes on OK,
 * cancel or timeout. The final status decides between a green console line and a recorded script
 * error.
 */
package org.calnevan.wizard.common.script.switching;

import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.calnevan.wizard.api.script.ScriptCommand;
import org.calnevan.wizard.api.service.console.ConsoleColor;
import org.calnevan.wizard.api.service.console.ConsoleService;
import org.calnevan.wizard.common.script.DefaultScriptContext;
import org.calnevan.wizard.model.status.FeedbackPortStatus;

/**
 * {@code feedbackQueryState [--wait=seconds] [--message="text"] port status}: queries the feedback port of the
 * selected node and checks its status. With {@code --wait} a dialog shows the message while the port is polled until
 * it has the status, the time is over or the user closes the dialog.
 */
public class QueryFeedbackAndExpectCommand<T extends PortScripting> implements ScriptCommand<T> {

    public static final String KEY = "feedbackQueryState";

    /**
     * Matches one option with its trailing whitespace. The value is either double-quoted text
     * without inner quotes (group 3) or a run of non-spaces (group 4).
     */
    private static final Pattern OPTION = Pattern.compile("--(wait|message)=(\"([^\"]*)\"|(\\S+))(\\s+|$)");

    /**
     * Milliseconds between port queries while the dialog is open.
     */
    private static final long POLL_INTERVAL = 200;

    private final ConsoleService consoleService;

    /**
     * The trimmed line as given, returned by toString.
     */
    private String line;

    private boolean showWaitDialog;

    private int waitSeconds = 60;

    private String dialogMessage;

    private int portNum;

    private FeedbackPortStatus expectedPortStatus;

    public QueryFeedbackAndExpectCommand(final ConsoleService consoleService) {
        this.consoleService = consoleService;
    }

    @Override
    public void parse(String line) {
        this.line = line.trim();
        // Drops the keyword and the whitespace after it, leaving options and arguments.
        String arguments = this.line.replaceFirst("^\\S+\\s*", "");
        Matcher matcher = OPTION.matcher(arguments);
        // lookingAt anchors each match at the start of the remaining text, so options must come
        // before the port; the first text that is not an option is left for the Scanner.
        while (matcher.lookingAt()) {
            // For example, --message="Press the button" gives group 3 as Press the button, and
            // --wait=30 gives group 4 as 30.
            String value = matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
            if ("wait".equals(matcher.group(1))) {
                showWaitDialog = true;
                waitSeconds = Integer.parseInt(value);
            }
            else {
                dialogMessage = value;
            }
            // The text is cut after each option and a new matcher is built, so the next lookingAt
            // starts at the following option.
            arguments = arguments.substring(matcher.end());
            matcher = OPTION.matcher(arguments);
        }
        Scanner scanner = new Scanner(arguments);
        // A non-numeric port throws. valueOf needs the exact constant name, so free does not match
        // FREE.
        portNum = scanner.nextInt();
        expectedPortStatus = FeedbackPortStatus.valueOf(scanner.next());
    }

    @Override
    public void execute(T scripting, DefaultScriptContext context) throws InterruptedException {
        FeedbackPortStatus status = scripting.queryFeedbackPortStatus(portNum);
        // The dialog opens only when the first query already misses the expected status.
        if (showWaitDialog && status != expectedPortStatus) {
            String message = dialogMessage != null ? dialogMessage
                : String.format("Set feedback port %d to %s.", portNum, expectedPortStatus);
            CompletableFuture<Boolean> dialogResult = scripting.showActionDialog(message, waitSeconds);
            try {
                // The port is queried after each sleep; isDone turns true once the user answers or
                // the dialog times out.
                while (status != expectedPortStatus && !dialogResult.isDone()) {
                    Thread.sleep(POLL_INTERVAL);
                    status = scripting.queryFeedbackPortStatus(portNum);
                }
            }
            finally {
                // Cancelling closes the dialog when the port changed first, and it has no effect
                // on a result that has already completed. Being in finally, it also runs when the
                // sleep is interrupted.
                dialogResult.cancel(false);
            }
        }
        // Identity comparison, as in the loop, which holds for enum constants.
        if (status == expectedPortStatus) {
            consoleService.addConsoleLine(ConsoleColor.green,
                String.format("Feedback port %d is %s as expected.", portNum, status));
        }
        else {
            String error = String.format("Feedback port %d is %s, expected %s.", portNum, status, expectedPortStatus);
            consoleService.addConsoleLine(ConsoleColor.red, error);
            context.addScriptError(error);
        }
    }

    public boolean isShowWaitDialog() {
        return showWaitDialog;
    }

    public int getWaitSeconds() {
        return waitSeconds;
    }

    public String getDialogMessage() {
        return dialogMessage;
    }

    public int getPortNum() {
        return portNum;
    }

    public FeedbackPortStatus getExpectedPortStatus() {
        return expectedPortStatus;
    }

    @Override
    public String toString() {
        return line;
    }
}
