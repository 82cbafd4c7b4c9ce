/*
 * Parses the input lines of a script with one pattern and builds a panel with one row per
 * instruction and one row per input. It fills the caller's map with the inputs by variable name,
 * and each input's getSelectedValue later gives the value. Labels and instructions are looked up
 * in the requested language and then in "de". Default values are rendered with the Velocity
 * context before they are used.
 */
package org.calnevan.wizard.nodescript.client.view.input;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.calnevan.wizard.api.context.ApplicationContext;
import org.calnevan.wizard.nodescript.client.view.utils.NodeScriptUtils;

/**
 * Builds the inputs of the parameters of a node script from its input lines:
 * {@code ##input $name:type=default|en:label|de:label} with the types {@code int(min..max)}, {@code string},
 * {@code boolean} and {@code select(text=value,...)} (or {@code select(a,b,...)}, the text is the value). The default
 * may use the variables of the context.
 */
public class InputParametersDialog {

    /**
     * "##input $count:int(1..8)=4|en:Count|de:Anzahl" gives group 1 "count", group 2 "int", group
     * 3 "1..8", group 4 "4" and group 5 "|en:Count|de:Anzahl". Arguments cannot contain ")" and a
     * default cannot contain "|".
     */
    private static final Pattern INPUT =
        Pattern.compile("##input\\s+\\$(\\w+):(\\w+)(?:\\(([^)]*)\\))?(?:=([^|]*))?(\\|.*)?");

    /**
     * Language used when the requested language has no text on a line.
     */
    private static final String DEFAULT_LANG = "de";

    /**
     * @param inputPanels
     *            takes the input of each parameter by its variable name (without {@code $})
     * @return the panel with the instructions and the inputs
     * @throws IllegalArgumentException
     *             if an input line is not valid
     */
    public JPanel prepareContentPanel(ApplicationContext scriptContext, VelocityContext velocityContext,
        List<String> inputLines, List<String> instructionLines, List<String> defineLines, String lang,
        Map<String, AbstractInputSelectionPanel> inputPanels) {

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        GridBagConstraints constraints = new GridBagConstraints();
        // gridx stays 0 and gridy is left at RELATIVE, so each added component goes into a new row
        // of a single column.
        constraints.gridx = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.weightx = 1;

        for (String line : instructionLines) {
            String instruction = localized(line, velocityContext, lang);
            if (StringUtils.isNotBlank(instruction)) {
                // The fixed body width of 320 pixels makes long instruction text wrap instead of
                // widening the panel.
                JLabel label = new JLabel("<html><body style='width: 320px'>" + instruction + "</body></html>");
                label.setBorder(new EmptyBorder(0, 0, 10, 0));
                panel.add(label, constraints);
            }
        }

        // The map is cleared first, so after this call it holds only the inputs of this script,
        // even if parsing fails partway through.
        inputPanels.clear();
        for (String line : inputLines) {
            Matcher matcher = INPUT.matcher(line.trim());
            if (!matcher.matches()) {
                throw new IllegalArgumentException("The input line is not valid: " + line);
            }
            String name = matcher.group(1);
            // An input without a label in either language is captioned with its variable name.
            String label = StringUtils.defaultIfBlank(localized(line, velocityContext, lang), name);
            // The default is rendered as a template and trimmed, so "=$x" takes the value of x
            // from the Velocity context. A missing default gives the empty string.
            String defaultValue = render(StringUtils.trimToEmpty(matcher.group(4)), velocityContext);
            AbstractInputSelectionPanel inputPanel =
                createInputPanel(matcher.group(2), StringUtils.trimToEmpty(matcher.group(3)), defaultValue, label);
            inputPanel.setBorder(new EmptyBorder(2, 0, 2, 0));
            panel.add(inputPanel, constraints);
            inputPanels.put(name, inputPanel);
        }
        // A last empty panel with weighty 1 takes all extra height, which keeps the rows at the
        // top.
        constraints.weighty = 1;
        panel.add(new JPanel(), constraints);
        return panel;
    }

    private static String localized(String line, VelocityContext velocityContext, String lang) {
        String text = NodeScriptUtils.extractInstruction(line, velocityContext, lang);
        // Returns null only when neither the requested language nor "de" has a text on the line.
        return text != null ? text : NodeScriptUtils.extractInstruction(line, velocityContext, DEFAULT_LANG);
    }

    private static String render(String text, VelocityContext velocityContext) {
        StringWriter writer = new StringWriter();
        Velocity.evaluate(velocityContext, writer, "input", text);
        return writer.toString().trim();
    }

    private static AbstractInputSelectionPanel createInputPanel(String type, String arguments, String defaultValue,
        String label) {
        switch (type) {
            case "int":
                // substringBefore returns the whole text when ".." is missing. So "int(5)" gives
                // min 5 and max 255, "int(..10)" gives 0 to 10, and a plain "int" gives 0 to 255.
                int min = Integer.parseInt(StringUtils.defaultIfBlank(StringUtils.substringBefore(arguments, ".."), "0"));
                int max = Integer.parseInt(StringUtils.defaultIfBlank(StringUtils.substringAfter(arguments, ".."), "255"));
                // isNumeric rejects negative and empty defaults, which then fall back to min. The
                // value is clamped into range, so "int(1..8)=20" starts at 8.
                int value = StringUtils.isNumeric(defaultValue) ? Integer.parseInt(defaultValue) : min;
                JSpinner spinner = new JSpinner(new SpinnerNumberModel(Math.max(min, Math.min(max, value)), min, max, 1));
                return new AbstractInputSelectionPanel(label, spinner) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public Object getSelectedValue() {
                        return spinner.getValue();
                    }
                };
            case "string":
                JTextField textField = new JTextField(defaultValue, 15);
                return new AbstractInputSelectionPanel(label, textField) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public Object getSelectedValue() {
                        return textField.getText();
                    }
                };
            case "boolean":
                JCheckBox checkBox = new JCheckBox();
                // parseBoolean is true only for "true" in any case; any other default, including
                // empty, leaves the box unchecked.
                checkBox.setSelected(Boolean.parseBoolean(defaultValue));
                return new AbstractInputSelectionPanel(label, checkBox) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public Object getSelectedValue() {
                        return checkBox.isSelected();
                    }
                };
            case "select":
                Map<String, String> options = new LinkedHashMap<>();
                // "select(Red=1,Green=2)" maps Red to "1" and Green to "2", while "select(a,b)"
                // maps each text to itself. A repeated text keeps its first position but takes the
                // last value.
                for (String option : arguments.split(",")) {
                    options.put(StringUtils.substringBefore(option, "=").trim(),
                        (option.contains("=") ? StringUtils.substringAfter(option, "=") : option).trim());
                }
                JComboBox<String> comboBox = new JComboBox<>(new ArrayList<>(options.keySet()).toArray(new String[0]));
                // The default is matched against the shown texts, not the values; otherwise the
                // combo box keeps its first item selected.
                if (options.containsKey(defaultValue)) {
                    comboBox.setSelectedItem(defaultValue);
                }
                return new AbstractInputSelectionPanel(label, comboBox) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public Object getSelectedValue() {
                        // Returns the value mapped to the selected text, so a select input always
                        // yields a String.
                        return options.get(comboBox.getSelectedItem());
                    }
                };
            default:
                // Thrown for any type other than the four handled, so one unknown type makes
                // prepareContentPanel fail for the whole script.
                throw new IllegalArgumentException("The input type is not supported: " + type);
        }
    }
}
