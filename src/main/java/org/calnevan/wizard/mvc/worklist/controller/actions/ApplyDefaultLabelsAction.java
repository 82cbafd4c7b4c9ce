/*
 * Handles a default-labels work-list event for one node: it resolves the node through the
 * connection's node provider, loads the node's stored labels and asks the user to apply or ignore
 * the default labels. The label wrapper is the shared store: it is read before the dialog, then
 * written with the decision, and read again after an apply. After an apply, the reloaded labels
 * are pushed onto the node and its accessories, and a LabelsChangedEvent is published on both the
 * EventBus and Spring. Each failure or cancel ends in UserActionAbortedException, mostly after an
 * error dialog.
 */
package org.calnevan.wizard.mvc.worklist.controller.actions;

import com.vlsolutions.swing.docking.DockingDesktop;

import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.commons.collections4.CollectionUtils;
import org.calnevan.jbidibc.core.schema.bidibbase.DefaultLabelsActionType;
import org.calnevan.jbidibc.core.schema.bidiblabels.AccessoryLabel;
import org.calnevan.jbidibc.core.schema.bidiblabels.NodeLabels;
import org.calnevan.jbidibc.core.schema.exception.InvalidContentException;
import org.calnevan.jbidibc.core.schema.exception.InvalidSchemaException;
import org.calnevan.jbidibc.messages.SoftwareVersion;
import org.calnevan.jbidibc.messages.enums.PortModelEnum;
import org.calnevan.jbidibc.messages.exception.UnexpectedCharacterException;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.wizard.api.event.DefaultLabelsWorkListItemEvent;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.api.model.Accessory;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.NodeProvider;
import org.calnevan.wizard.api.service.console.ConsoleColor;
import org.calnevan.wizard.api.service.console.ConsoleService;
import org.calnevan.wizard.api.utils.XmlLocaleUtils;
import org.calnevan.wizard.client.common.exception.UserActionAbortedException;
import org.calnevan.wizard.client.common.view.CalnevanNodeNameUtils;
import org.calnevan.wizard.core.model.connection.exception.ConnectionException;
import org.calnevan.wizard.common.labels.AccessoryLabelUtils;
import org.calnevan.wizard.common.labels.CalnevanLabelUtils;
import org.calnevan.wizard.common.labels.LabelsChangedEvent;
import org.calnevan.wizard.common.labels.WizardLabelWrapper;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.mvc.console.controller.ConsoleController;
import org.calnevan.wizard.utils.NodeUtils;
import org.bushe.swing.event.EventBus;
import org.oxbow.swingbits.dialog.task.TaskDialogs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Work-list action that asks the user whether to apply default labels to a node. The decision is
 * recorded with the label wrapper as APPLIED or IGNORED, and cancelling aborts the action.
 */
public class ApplyDefaultLabelsAction implements WorkListAction<DefaultLabelsWorkListItemEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApplyDefaultLabelsAction.class);

    /**
     * Used only to look up the connection by the event's connection id and take its node provider.
     */
    private final ConnectionService connectionService;

    /**
     * Serves both as the label store and as the record of the default-labels decision; an apply
     * calls loadLabels, setDefaultLabelsApplied and loadLabels again, in that order.
     */
    private final WizardLabelWrapper wizardLabelWrapper;

    /**
     * Spring channel for LabelsChangedEvent; only the apply branch publishes on it.
     */
    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * Shows a red console line when reloading labels after an apply fails.
     */
    private final ConsoleService consoleService;

    /**
     * Stores the four collaborators as given; none are checked for null here.
     */
    public ApplyDefaultLabelsAction(final ConnectionService connectionService,
        final WizardLabelWrapper wizardLabelWrapper, final ApplicationEventPublisher applicationEventPublisher,
        final ConsoleService consoleService) {
        this.connectionService = connectionService;
        this.wizardLabelWrapper = wizardLabelWrapper;
        this.applicationEventPublisher = applicationEventPublisher;
        this.consoleService = consoleService;
    }

    /**
     * Looks up the connection's node provider and loads the node's stored labels before asking.
     * Every failure shows an error dialog and then throws UserActionAbortedException.
     */
    @Override
    public void apply(final DockingDesktop desktop, final DefaultLabelsWorkListItemEvent event)
        throws UserActionAbortedException {

        // The id is a Long and is shown in logs and messages through
        // ByteUtils.getUniqueIdAsString.
        Long uniqueId = event.getUniqueId();
        String connectionId = event.getConnectionId();
        LOGGER.info("Apply the default labels for node with uniqueId: {}, connectionId: {}",
            ByteUtils.getUniqueIdAsString(uniqueId), connectionId);

        try {
            // A ConnectionException thrown anywhere in this try block is handled by the
            // connection-not-available dialog below.
            NodeProvider nodeProvider = connectionService.find(connectionId).getNodeProvider();
            // These labels give the node name shown in the dialog, and they are the fallback when
            // the reload after an apply fails.
            NodeLabels nodeLabels = wizardLabelWrapper.loadLabels(uniqueId);

            // UserActionAbortedException from a missing node or a cancelled dialog is not caught
            // below and reaches the caller unchanged.
            askApplyDefaultLabels(desktop, nodeProvider, uniqueId, nodeLabels);
        }
        catch (ConnectionException ex) {
            LOGGER.warn("No connection available.");
            // The error dialog is shown before the throw, so the user sees why nothing happened;
            // its parent is the frame that holds the desktop.
            TaskDialogs.error(JOptionPane.getFrameForComponent(desktop.getRootPane()),
                Resources.getString(ApplyDefaultLabelsAction.class, "error-connection-not-available"),
                Resources.getString(ApplyDefaultLabelsAction.class, "action-not-performed"));
            throw new UserActionAbortedException(
                "The connection for the referenced node is not available: " + connectionId);
        }
        catch (UnexpectedCharacterException ex) {
            LOGGER.warn("Apply default labels failed.", ex);
            // The dialog puts the exception message in its text and also shows the exception
            // itself.
            TaskDialogs
                .build(
                    JOptionPane.getFrameForComponent(desktop.getRootPane()),
                    Resources.getString(ApplyDefaultLabelsAction.class, "load_from_file_failed.instruction"),
                    Resources.getString(ApplyDefaultLabelsAction.class, "load_from_file_failed.text", ex.getMessage()))
                .title(Resources.getString(ApplyDefaultLabelsAction.class, "load_from_file_failed.title"))
                .showException(ex);

            // Only a fixed message goes to the caller; details are in the log and the dialog.
            throw new UserActionAbortedException("Apply default labels failed.");
        }
        catch (InvalidContentException | InvalidSchemaException ex) {
            // The same load-failed dialog and abort as the previous catch, here for content and
            // schema errors.
            LOGGER.warn("Apply default labels failed.", ex);
            TaskDialogs
                .build(
                    JOptionPane.getFrameForComponent(desktop.getRootPane()),
                    Resources.getString(ApplyDefaultLabelsAction.class, "load_from_file_failed.instruction"),
                    Resources.getString(ApplyDefaultLabelsAction.class, "load_from_file_failed.text", ex.getMessage()))
                .title(Resources.getString(ApplyDefaultLabelsAction.class, "load_from_file_failed.title"))
                .showException(ex);

            throw new UserActionAbortedException("Apply default labels failed.");
        }
    }

    private void askApplyDefaultLabels(
        final DockingDesktop desktop, final NodeProvider nodeProvider, final Long uniqueId,
        final NodeLabels nodeLabels) throws UserActionAbortedException {
        // The node must be in the connection's current node list; otherwise the action aborts
        // without asking.
        NodeInterface node = NodeUtils.findNodeByUuid(nodeProvider.getNodes(), uniqueId);
        if (node == null) {
            LOGGER.warn("The referenced node is not available.");
            TaskDialogs.error(JOptionPane.getFrameForComponent(desktop.getRootPane()),
                Resources.getString(ApplyDefaultLabelsAction.class, "error-node-not-available"),
                Resources.getString(ApplyDefaultLabelsAction.class, "action-not-performed"));
            throw new UserActionAbortedException(
                "The referenced node is not available: " + ByteUtils.getUniqueIdAsString(uniqueId));
        }

        // Read before the dialog and stored with the decision in both the apply and the ignore
        // branch.
        int relevantPidBits = node.getNode().getRelevantPidBits();

        // Only getNodeLabel of the result is used here, as the node name inside the dialog text.
        CalnevanNodeNameUtils.NodeLabelData labelData = CalnevanNodeNameUtils.prepareLabel(node, nodeLabels, true, false);

        // The default locale selects the localized OK text from Swing's UIManager defaults.
        Locale l = Locale.getDefault();

        String okButtonText = UIManager.getString("OptionPane.okButtonText", l);

        // The ignore text comes from this action's resources, not from Swing.
        String ignoreButtonText =
            Resources.getString(ApplyDefaultLabelsAction.class, "ignore-button.text");

        // options[0] is the OK text, so YES_OPTION (index 0) means apply and NO_OPTION (index 1)
        // means ignore. Any other result, including CLOSED_OPTION (-1) when the dialog is closed,
        // is treated as cancel.
        Object[] options = new Object[] { okButtonText, ignoreButtonText };

        // Blocks until the user chooses or closes the dialog. With custom options, only the two
        // given buttons appear, and the result is their index or CLOSED_OPTION; options[0] is the
        // initially focused button.
        int result =
            JOptionPane.showOptionDialog(
                JOptionPane.getFrameForComponent(desktop.getRootPane()),
                Resources.getString(
                    ApplyDefaultLabelsAction.class, "apply-default-labels.text", labelData.getNodeLabel()),
                Resources.getString(ApplyDefaultLabelsAction.class, "apply-default-labels.title"),
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

        // Language, port model and software version are stored with the decision in both the apply
        // and the ignore branch.
        String lang = XmlLocaleUtils.getXmlLocaleVendorCV();
        // Derived from the node, so the stored decision is tied to this port model and software
        // version.
        PortModelEnum portModel = PortModelEnum.getPortModel(node.getNode());
        SoftwareVersion softwareVersion = node.getNode().getSoftwareVersion();

        // The APPLIED decision is stored before the reload, so it stays recorded even if the
        // reload below throws.
        if (result == JOptionPane.YES_OPTION) {
            LOGGER.info("Apply the default labels on node: {}", node);
            wizardLabelWrapper.setDefaultLabelsApplied(
                lang, uniqueId, softwareVersion, relevantPidBits, portModel, DefaultLabelsActionType.APPLIED);

            // reload the labels of the node
            NodeLabels appliedLabels = nodeLabels;
            try {
                // A failed reload is only reported on the console. The node and accessory labels
                // below are then set from the nodeLabels loaded before the dialog.
                appliedLabels = reloadLabels(node);
            }
            catch (Exception ex) {
                // Any exception from the reload is caught here, so an apply never aborts at this
                // point.
                LOGGER.warn("Load labels from CalneVan failed.", ex);

                // The console is made visible before the line is added, so the red message is not
                // hidden.
                ConsoleController.ensureConsoleVisible();

                consoleService
                    .addConsoleLine(ConsoleColor.red,
                        String.format(
                            "Load lables failed for node with uniqueId: %s", ByteUtils.getUniqueIdAsString(uniqueId)));
            }
            // Uses the reloaded labels, or the labels loaded before the dialog if the reload
            // failed.
            node.setLabel(CalnevanLabelUtils.getNodeLabel(appliedLabels));

            // Each accessory gets the label stored under its id, converted to int.
            if (CollectionUtils.isNotEmpty(node.getAccessories())) {
                for (Accessory accessory : node.getAccessories()) {

                    AccessoryLabel labelType =
                        AccessoryLabelUtils.getAccessoryLabel(appliedLabels, accessory.getId().intValue());

                    // An accessory with no stored label gets null. For example, if id 3 has no
                    // entry, accessory 3's label is cleared to null.
                    String accessoryLabel = labelType != null ? labelType.getLabel() : null;
                    LOGGER.info("Set the label of accessory id: {}, label: {}", accessory.getId(), accessoryLabel);

                    accessory.setLabel(accessoryLabel);
                }
            }

            // The same event goes to both the EventBus and Spring's publisher, so listeners on
            // either channel are notified.
            LabelsChangedEvent labelsChangedEvent = new LabelsChangedEvent(uniqueId);
            LOGGER.info("Publish the labelsChangedEvent: {}", labelsChangedEvent);
            // EventBus.publish is static, so no instance is needed; the Spring publish follows
            // with the same event object.
            EventBus.publish(labelsChangedEvent);
            applicationEventPublisher.publishEvent(labelsChangedEvent);
        }
        else if (result == JOptionPane.NO_OPTION) {
            // Ignoring does not abort: the method returns normally and the work item counts as
            // handled.
            LOGGER.info("User declined to apply the default labels on node: {}", node);
            // Ignoring records IGNORED and leaves the node's and accessories' labels unchanged.
            wizardLabelWrapper.setDefaultLabelsApplied(
                lang, uniqueId, softwareVersion, relevantPidBits, portModel, DefaultLabelsActionType.IGNORED);
        }
        else {
            // Cancel or closing the dialog records nothing and aborts the action.
            LOGGER.info("Apply the default labels dialog was cancelled.");
            // Neither the dialog nor the wrapper was written, so a cancel leaves no trace in the
            // stored labels.
            throw new UserActionAbortedException("Apply the default labels dialog was cancelled.");
        }
    }

    /**
     * Reloads the stored labels for the node and returns them. A null node is only logged.
     */
    private NodeLabels reloadLabels(final NodeInterface node) {
        // The node is logged before the null check, so a null node also shows up here.
        LOGGER.info("Load labels for node: {}", node);

        // A null return gives the caller null labels, which are then passed on to the node and
        // accessory label lookups.
        if (node == null) {
            LOGGER.info("No node selected to load the labels.");
            return null;
        }

        // Loads by the node's own unique id; the node was found by the event's id, so this is the
        // same node as the first load.
        NodeLabels nodeLabels = wizardLabelWrapper.loadLabels(node.getUniqueId());
        LOGGER.info("Finished load labels for node: {}", node);
        return nodeLabels;
    }
}
