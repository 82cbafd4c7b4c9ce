package org.calnevan.wizard.api.model.function;

/**
 * The action of a step of a macro.
 *
 * @param <T>
 *            the type of the action
 */
public interface Function<T> {
}
