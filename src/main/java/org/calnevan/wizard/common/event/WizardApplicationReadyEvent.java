/*
 * Carries no data beyond its source, so listeners learn only that the ready point has been
 * reached.
 */
package org.calnevan.wizard.common.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published once the program has started and its main window is open.
 */
public class WizardApplicationReadyEvent extends ApplicationEvent {
    private static final long serialVersionUID = 1L;

    public WizardApplicationReadyEvent(Object source) {
        super(source);
    }
}
