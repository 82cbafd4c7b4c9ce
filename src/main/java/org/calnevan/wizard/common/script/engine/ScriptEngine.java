/*
 * Runs a list of script commands on a new daemon worker thread for each start and reports progress
 * to listeners. Each pass fires RUNNING, then a notice before every command, then the final
 * status. The command list is copied when it is set and captured when a run starts, so later
 * changes affect only the next start. Stop works through the volatile stopRequested flag, checked
 * before each command and after a pause or failure, plus an interrupt of the worker. With
 * repeating on, a finished pass starts again after a short pause until a pass is aborted or
 * stopped.
 */
package org.calnevan.wizard.common.script.engine;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.calnevan.wizard.api.script.ScriptCommand;
import org.calnevan.wizard.api.script.ScriptEngineListener;
import org.calnevan.wizard.api.script.ScriptStatus;
import org.calnevan.wizard.api.script.Scripting;
import org.calnevan.wizard.common.script.DefaultScriptContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the script commands one after the other on a worker thread. A failed check of a command is kept in the
 * context and the run goes on; an exception of a command aborts the run.
 */
public class ScriptEngine<T extends Scripting> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptEngine.class);

    /** The pause before a repeated run, which leaves the event thread time for the console and for Stop. */
    private static final long REPEAT_PAUSE_MILLIS = 300;

    private final T scripting;

    private final DefaultScriptContext scriptContext;

    private final List<ScriptEngineListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Volatile, so a list set on one thread is seen by start on another; it always holds an
     * unmodifiable copy.
     */
    private volatile List<ScriptCommand<T>> scriptCommands = Collections.emptyList();

    private final AtomicBoolean scriptRepeating = new AtomicBoolean();

    /**
     * Written by stopScript and start and read by the worker without a lock, hence volatile.
     */
    private volatile boolean stopRequested;

    private Thread worker;

    public ScriptEngine(final T scripting, final DefaultScriptContext scriptContext) {
        this.scripting = scripting;
        this.scriptContext = scriptContext;
    }

    public void addScriptEngineListener(ScriptEngineListener listener) {
        listeners.add(listener);
    }

    public boolean hasScriptCommands() {
        return !scriptCommands.isEmpty();
    }

    public void setScriptCommands(List<ScriptCommand<T>> scriptCommands) {
        // List.copyOf throws NullPointerException for a null list or null elements, and detaches
        // the engine from the caller's list.
        this.scriptCommands = List.copyOf(scriptCommands);
    }

    public void setScriptRepeating(Boolean scriptRepeating) {
        this.scriptRepeating.set(Boolean.TRUE.equals(scriptRepeating));
    }

    public void startScript() {
        start(null);
    }

    /**
     * Starts the script and calls the step callback before each command; the command runs when it returns TRUE,
     * else the run is aborted.
     */
    public void startStepScript(Function<ScriptCommand<T>, Boolean> stepCallback) {
        start(stepCallback);
    }

    /**
     * Stops the run after the current command; a command that waits is interrupted.
     */
    public synchronized void stopScript() {
        stopRequested = true;
        if (worker != null) {
            worker.interrupt();
        }
    }

    private synchronized void start(Function<ScriptCommand<T>, Boolean> stepCallback) {
        stopRequested = false;
        // Captured here, so the run keeps the commands present at start even if setScriptCommands
        // is called during it.
        final List<ScriptCommand<T>> commands = scriptCommands;
        worker = new Thread(() -> runScript(commands, stepCallback), "ScriptEngine");
        worker.setDaemon(true);
        worker.start();
    }

    private void runScript(List<ScriptCommand<T>> commands, Function<ScriptCommand<T>, Boolean> stepCallback) {
        ScriptStatus status = null;
        do {
            // Removing the error key before each pass keeps errors of an earlier pass out of this
            // pass's final status.
            scriptContext.unregister(DefaultScriptContext.KEY_SCRIPT_ERRORS);
            // On the first pass status is still null, so the commands run at once. On a later
            // pass, a stop or interrupt during the pause gives STOPPED without running any
            // command.
            fireScriptStatusChanged(ScriptStatus.RUNNING);
            // a repeated run pauses first, while it is running, so that Stop stays enabled
            status = status != null && !pauseBeforeRepeat() ? ScriptStatus.STOPPED
                : executeCommands(commands, stepCallback);
            fireScriptStatusChanged(status);
        }
        // Repeats only after FINISHED or FINISHED_WITH_ERRORS, and scriptRepeating is read after
        // every pass. With repeating on, a pass whose commands only record errors loops again,
        // while a command that throws ends the loop with ABORTED.
        while (status != ScriptStatus.ABORTED && status != ScriptStatus.STOPPED && scriptRepeating.get()
            && !stopRequested);
    }

    private boolean pauseBeforeRepeat() {
        try {
            Thread.sleep(REPEAT_PAUSE_MILLIS);
            return !stopRequested;
        }
        catch (InterruptedException ex) {
            // stopScript interrupts the pause
            return false;
        }
    }

    private ScriptStatus executeCommands(
        List<ScriptCommand<T>> commands, Function<ScriptCommand<T>, Boolean> stepCallback) {
        for (ScriptCommand<T> command : commands) {
            if (stopRequested) {
                return ScriptStatus.STOPPED;
            }
            listeners.forEach(l -> l.currentCommandChanged(command));
            // A callback result of FALSE or null aborts the run; if a stop was requested
            // meanwhile, the result is STOPPED instead.
            if (stepCallback != null && !Boolean.TRUE.equals(stepCallback.apply(command))) {
                return stopRequested ? ScriptStatus.STOPPED : ScriptStatus.ABORTED;
            }
            try {
                LOGGER.info("Execute command: {}", command);
                command.execute(scripting, scriptContext);
            }
            catch (InterruptedException ex) {
                LOGGER.info("The command was interrupted: {}", command);
                // An interrupt from stopScript counts as STOPPED; any other interrupt aborts the
                // run.
                return stopRequested ? ScriptStatus.STOPPED : ScriptStatus.ABORTED;
            }
            catch (RuntimeException ex) {
                LOGGER.warn("Execute command failed: {}", command, ex);
                scriptContext.addScriptError(command + ": " + ex.getMessage());
                return stopRequested ? ScriptStatus.STOPPED : ScriptStatus.ABORTED;
            }
        }
        // Errors that commands record without throwing turn a complete pass into
        // FINISHED_WITH_ERRORS.
        return scriptContext.getScriptErrors().isEmpty() ? ScriptStatus.FINISHED : ScriptStatus.FINISHED_WITH_ERRORS;
    }

    private void fireScriptStatusChanged(ScriptStatus status) {
        LOGGER.info("The script status has changed: {}", status);
        listeners.forEach(l -> l.scriptStatusChanged(status));
    }
}
