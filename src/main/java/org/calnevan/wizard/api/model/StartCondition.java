package org.calnevan.wizard.api.model;

/**
 * A condition that starts a macro.
 */
public interface StartCondition {
}
