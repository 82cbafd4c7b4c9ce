package org.calnevan.wizard.api.script;

/**
 * The target a script engine runs its commands on. The kinds of commands extend it with what they need.
 */
public interface Scripting {
}
