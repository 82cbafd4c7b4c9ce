/*
 * RUNNING and STOPPED are ongoing; the other three end a run.
 */
package org.calnevan.wizard.api.script;

/**
 * The states of a script run.
 */
public enum ScriptStatus {
    RUNNING, STOPPED, FINISHED, FINISHED_WITH_ERRORS, ABORTED;
}
