package org.calnevan.wizard.client.common.text;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * Creates the components bound to value models that the views use.
 */
public final class WizardComponentFactory {

    private WizardComponentFactory() {
    }

    public static JTextField createTextField(ValueModel valueModel, boolean commitOnFocusLost) {
        return BasicComponentFactory.createTextField(valueModel, commitOnFocusLost);
    }

    public static JCheckBox createCheckBox(ValueModel valueModel, String text) {
        return BasicComponentFactory.createCheckBox(valueModel, text);
    }
}
