/*
 * Both callbacks have empty bodies. A subclass overrides only the one it needs, and the other
 * change is silently ignored.
 */
package org.calnevan.wizard.api.model.listener;

import org.calnevan.wizard.api.model.NodeInterface;

/**
 * A node list listener that does nothing; subclasses take the changes they want.
 */
public class DefaultNodeListListener implements NodeListListener {

    @Override
    public void listNodeAdded(NodeInterface node) {
    }

    @Override
    public void listNodeRemoved(NodeInterface node) {
    }
}
