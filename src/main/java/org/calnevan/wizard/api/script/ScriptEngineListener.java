/*
 * Two callbacks: one for a change of the run status, one for the command about to run.
 */
package org.calnevan.wizard.api.script;

/**
 * Listener of a script engine.
 */
public interface ScriptEngineListener {

    void scriptStatusChanged(ScriptStatus scriptStatus);

    /**
     * The command is the next one to execute.
     */
    void currentCommandChanged(ScriptCommand<?> command);
}
