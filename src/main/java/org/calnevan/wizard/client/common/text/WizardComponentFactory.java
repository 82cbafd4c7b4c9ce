package org.calnevan.wizard.client.common.text;

import com.jgoodies.binding.adapter.BasicComponentFactory;

/**
 * Creates the components bound to value models; the jgoodies factory does the work.
 */
public class WizardComponentFactory extends BasicComponentFactory {

    protected WizardComponentFactory() {
    }
}
