/*
 * The constant names are lowercase, so name() and toString() give "user" and "installation", which
 * NodeScriptSource.toString prints before the path.
 */
package org.calnevan.wizard.nodescript.client.model;

/**
 * Where node scripts come from: the user's configuration directory or the installation.
 */
public enum ScriptSource {
    user, installation;
}
