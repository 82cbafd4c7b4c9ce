/*
 * Keeps one ConfigurationWizardModel per node unique id in a map that lives as long as this
 * component. Each opening edits a deep copy made by serialization, and that copy replaces the
 * stored model only when the wizard reports finished. isFinished is read right after setVisible
 * returns, so the result is only meaningful if setVisible blocks until the wizard closes, as a
 * modal dialog does.
 */
package org.calnevan.wizard.mvc.stepcontrol.controller;

import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.mvc.stepcontrol.model.ConfigurationWizardModel;
import org.calnevan.wizard.mvc.stepcontrol.view.wizard.ConfigurationWizard;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Opens the step-control configuration wizard for a node. The model of each node is kept, so the wizard shows the
 * values finished before when it is opened again for the same node; Cancel keeps the values of before.
 */
@Component
public class ConfigurationWizardController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationWizardController.class);

    /**
     * A plain HashMap keyed by the node's unique id; nothing here ever removes an entry.
     */
    private final Map<Long, ConfigurationWizardModel> configurationWizardModels = new HashMap<>();

    public void openWizard(Window owner, NodeInterface node) {
        if (node == null) {
            return;
        }
        String nodeLabel = ByteUtils.getUniqueIdAsString(node.getUniqueId());
        LOGGER.info("Open the configuration wizard for node: {}", nodeLabel);
        // The first opening for a node stores an empty model, so even a cancelled first run leaves
        // an entry. SerializationUtils.clone on the next step needs the model and all its field
        // values to be serializable.
        ConfigurationWizardModel configurationWizardModel =
            configurationWizardModels.computeIfAbsent(node.getUniqueId(), id -> new ConfigurationWizardModel());
        // the page edits a copy, which only Finish takes over
        ConfigurationWizardModel editedModel = SerializationUtils.clone(configurationWizardModel);
        ConfigurationWizard wizard = new ConfigurationWizard(owner, nodeLabel, editedModel);
        wizard.setVisible(true);
        if (wizard.isFinished()) {
            // Replaces the stored model with the edited copy; the earlier object is dropped, not
            // updated.
            configurationWizardModels.put(node.getUniqueId(), editedModel);
        }
    }
}
