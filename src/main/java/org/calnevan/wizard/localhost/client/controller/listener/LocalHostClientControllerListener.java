package org.calnevan.wizard.localhost.client.controller.listener;

/**
 * Told by the LocalHost client view about its life.
 */
public interface LocalHostClientControllerListener {

    /**
     * The view was closed.
     */
    void viewClosed();
}
