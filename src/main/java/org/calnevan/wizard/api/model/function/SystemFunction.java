package org.calnevan.wizard.api.model.function;

/**
 * A step of a macro that controls the macro itself (such as its end or a pause), not a port.
 */
public interface SystemFunction extends Function<Object> {
}
