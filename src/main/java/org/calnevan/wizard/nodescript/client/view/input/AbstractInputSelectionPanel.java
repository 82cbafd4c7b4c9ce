/*
 * Lays out one script parameter as a caption next to its input component. Subclasses only supply
 * getSelectedValue, which reads the value back from the component they passed in.
 */
package org.calnevan.wizard.nodescript.client.view.input;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The input of one parameter of a node script: its label and the component the user enters the value with.
 */
public abstract class AbstractInputSelectionPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    protected AbstractInputSelectionPanel(String label, JComponent input) {
        super(new BorderLayout(8, 0));
        JLabel caption = new JLabel(label);
        // setLabelFor ties the caption to the input, so the label's mnemonic and accessibility
        // information point at the input.
        caption.setLabelFor(input);
        // The caption takes the center and stretches, while the input keeps its preferred width at
        // the east edge; 8 pixels separate them.
        add(caption, BorderLayout.CENTER);
        add(input, BorderLayout.EAST);
    }

    /**
     * @return the value the user entered, as the script gets it
     */
    public abstract Object getSelectedValue();
}
