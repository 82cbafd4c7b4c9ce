package org.calnevan.wizard.script.client.controller.listener;

/**
 * Listener of the script client view.
 */
public interface ScriptClientControllerListener {

    /**
     * The view was closed.
     */
    void viewClosed();
}
