/*
 * Opens a dockable panel for editing accessory-to-DCC aspect mappings on a node, and carries out
 * the mapping reads and writes that the panel asks for. start() places a NodesClientView on the
 * docking desktop and registers a selection listener that keeps the view's node-access flag in
 * line with the selected node. viewClosed() removes that listener again. The read and write
 * methods check the selected node, send configuration variables through the NodeService with a
 * handler that counts answer messages, and turn the returned "AME" and "AMR *" entries into an
 * AccessoryAspectMapping.
 */
package org.calnevan.wizard.nodes.client.controller;

import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingConstants;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.DockingUtilities;
import com.vlsolutions.swing.docking.RelativeDockablePosition;
import com.vlsolutions.swing.docking.TabbedDockableContainer;

import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.api.json.types.dccmapping.AccessoryAspectMapping;
import org.calnevan.api.json.types.dccmapping.CalnevanAccessoryAspect;
import org.calnevan.api.json.types.dccmapping.DccAccessoryAspect;
import org.calnevan.api.json.types.dccmapping.DccAccessoryAspectMapping;
import org.calnevan.jbidibc.core.InbandProtocolHandler;
import org.calnevan.jbidibc.core.node.ConfigurationVariable;
import org.calnevan.jbidibc.messages.VendorData;
import org.calnevan.jbidibc.messages.utils.ProductUtils;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.NodeProvider;
import org.calnevan.wizard.api.model.listener.NodeSelectionListener;
import org.calnevan.wizard.api.service.node.NodeService;
import org.calnevan.wizard.client.common.controller.NodeSelectionProvider;
import org.calnevan.wizard.client.common.view.DockKeys;
import org.calnevan.wizard.client.common.view.DockUtils;
import org.calnevan.wizard.common.labels.WizardLabelWrapper;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.nodes.client.controller.listener.NodesClientControllerListener;
import org.calnevan.wizard.nodes.client.view.NodesClientView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The view calls back into this controller: viewClosed and the two mapping operations are the
 * NodesClientControllerListener callbacks.
 */
public class NodesClientController implements NodesClientControllerListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodesClientController.class);

    private final DockingDesktop desktop;

    /**
     * Both suppliers are asked again on each use, so the node provider and selection provider
     * current at that moment are used, not ones captured at construction.
     */
    private final Supplier<NodeProvider> nodeProviderSupplier;

    private final SettingsService settingsSevice;

    /**
     * Set only when start() creates a new view; the selection listener and the rest of start() act
     * on it.
     */
    private NodesClientView nodesClientView;

    private final Supplier<NodeSelectionProvider> nodeSelectionProviderSupplier;

    /**
     * Non-null only between a start() that created the view and the following viewClosed(); the
     * instance is kept so exactly this listener can be removed.
     */
    private NodeSelectionListener nodeSelectionListener;

    private final NodeService nodeService;

    /**
     * Passed to every NodeService call, so reads and writes go over this connection.
     */
    private final String connectionId;

    private final WizardLabelWrapper wizardLabelWrapper;

    /**
     * Only stores dependencies; nothing is docked or registered until start() runs.
     */
    public NodesClientController(DockingDesktop desktop, Supplier<NodeProvider> nodeProviderSupplier,
        Supplier<NodeSelectionProvider> nodeSelectionProviderSupplier, SettingsService settingsSevice,
        NodeService nodeService, String connectionId, WizardLabelWrapper wizardLabelWrapper) {
        this.desktop = desktop;
        this.nodeProviderSupplier = nodeProviderSupplier;
        this.nodeSelectionProviderSupplier = nodeSelectionProviderSupplier;
        this.settingsSevice = settingsSevice;
        this.nodeService = nodeService;
        this.connectionId = connectionId;
        this.wizardLabelWrapper = wizardLabelWrapper;
    }

    /**
     * Keeps at most one nodes client view per desktop: if one is already registered under the key,
     * it is selected and the method returns before any listener is added, so repeated calls do not
     * stack listeners.
     */
    public void start() {
        String searchKey = "NodesClientView";

        LOGGER.info("Search for view with key: {}", searchKey);

        Dockable view = desktop.getContext().getDockableByKey(searchKey);

        if (view != null) {
            LOGGER.info("Select the existing nodes client view instead of open a new one.");
            DockUtils.selectWindow(view);
            return;
        }

        LOGGER.info("Create new NodesClientView.");

        nodesClientView = new NodesClientView(desktop, this, settingsSevice.getMiscSettings(), wizardLabelWrapper);
        nodesClientView.initComponents();

        DockableState[] dockables = desktop.getDockables();
        LOGGER.info("Current dockables: {}", new Object[] { dockables });

        // Placement rule: with two or more dockables the view joins the tab panel if one exists,
        // otherwise it splits to the right of the second dockable; with zero or one dockable it is
        // added on the right side of the desktop.
        if (dockables.length > 1) {
            DockableState tabPanelNodeDetails = null;
            for (DockableState dockable : dockables) {
                if (DockKeys.DOCKKEY_TAB_PANEL.equals(dockable.getDockable().getDockKey())) {
                    LOGGER.info("Found the tab panel dockable.");
                    tabPanelNodeDetails = dockable;
                    break;
                }
            }

            // Fallback target for the split; the length check above guarantees that index 1
            // exists.
            Dockable dock = desktop.getDockables()[1].getDockable();

            if (tabPanelNodeDetails != null) {
                LOGGER.info("Add the nodesClientView next to the node details panel.");
                dock = tabPanelNodeDetails.getDockable();

                TabbedDockableContainer container = DockingUtilities.findTabbedDockableContainer(dock);
                int order = 0;
                if (container != null) {
                    // Using the tab count as order appends the new tab after the existing ones,
                    // e.g. three tabs give order 3; without a tabbed container the order stays 0.
                    order = container.getTabCount();
                }
                LOGGER.info("Add new nodesClientView at order: {}", order);

                desktop.createTab(dock, nodesClientView, order, true);
            }
            else {
                desktop.split(dock, nodesClientView, DockingConstants.SPLIT_RIGHT);
            }
        }
        else {
            desktop.addDockable(nodesClientView, RelativeDockablePosition.RIGHT);
        }

        // Fires only on later selection changes; node access counts as supported only for a
        // non-null node whose unique id passes ProductUtils.isNodeAccessSupported, and a null
        // selection turns support off.
        nodeSelectionListener = new NodeSelectionListener() {
            @Override
            public void selectedNodeChanged(NodeInterface selectedNode) {
                LOGGER.info("The selected node has changed: {}", selectedNode);
                if (selectedNode != null && ProductUtils.isNodeAccessSupported(selectedNode.getUniqueId())) {
                    nodesClientView.setNodeAccessSupported(true);
                }
                else {
                    nodesClientView.setNodeAccessSupported(false);
                }
            }
        };
        nodeSelectionProviderSupplier.get().addNodeSelectionListener(nodeSelectionListener);

        // The model is filled from the node provider current at this point, after the listener is
        // registered.
        nodesClientView.prepareModel(nodeProviderSupplier.get());

        // The listener does not report a selection that already exists, so the flag is set once
        // here from the node selected now.
        NodeInterface selectedNode = nodeSelectionProviderSupplier.get().getSelectedNode();
        nodesClientView
            .setNodeAccessSupported(selectedNode != null && ProductUtils.isNodeAccessSupported(selectedNode.getUniqueId()));
    }

    /**
     * Clearing the field makes a second call a no-op; the view field itself is left as it is.
     */
    @Override
    public void viewClosed() {
        LOGGER.info("The view is closed.");
        if (nodeSelectionListener != null) {
            LOGGER.info("Remove the nodeSelectionListener.");
            nodeSelectionProviderSupplier.get().removeNodeSelectionListener(nodeSelectionListener);
            nodeSelectionListener = null;
        }
    }

    /**
     * Returns a mapping built from the node's answers; an empty AccessoryAspectMapping comes back
     * when no suitable node is selected or the service returns null.
     */
    @Override
    public AccessoryAspectMapping writeAccessoryMapping(List<ConfigurationVariable> configVariables) {

        LOGGER.info("Store the CV values on the selected node: {}", configVariables);

        // The selection is read once at call time, so the target node is fixed for the whole
        // write.
        NodeInterface selectedNode = nodeSelectionProviderSupplier.get().getSelectedNode();

        if (selectedNode != null && ProductUtils.isNodeAccessSupported(selectedNode.getUniqueId())) {
            // The handler tracks how many answer messages remain and returns true while more are
            // expected, and false once the sequence ends or a message with another name arrives.
            InbandProtocolHandler<VendorData> handler = new InbandProtocolHandler<VendorData>() {
                private int pendingMessages;

                @Override
                public void setPendingMessages(int pendingMessages) {
                    this.pendingMessages = pendingMessages;

                }

                @Override
                public void reset() {
                }

                @Override
                public boolean handleMessageData(VendorData data) {
                    boolean doNotify;
                    switch (data.getName()) {
                        case "AMR *":
                            LOGGER.info("Received AMR * answer. Wait for number of following entry messages: {}",
                                data.getValue());

                            // An "AMR *" answer announces how many "AME" entries follow; only a
                            // positive integer replaces the pending count and returns true. Empty,
                            // zero, negative or unparsable values fall through to false and leave
                            // the count unchanged.
                            if (StringUtils.isNotEmpty(data.getValue())) {
                                try {
                                    int numOfMessages = Integer.parseInt(data.getValue());
                                    if (numOfMessages > 0) {
                                        // we received a valid number with number of entries
                                        pendingMessages = numOfMessages;
                                        doNotify = true;
                                        break;
                                    }

                                }
                                catch (NumberFormatException ex) {
                                    LOGGER.warn("Parse number of following entry messages failed.", ex);
                                }
                            }
                            doNotify = false;
                            break;
                        default:
                            // Each "AME " entry decrements the count; after an "AMR *" value of 3
                            // the entries leave 2 (true), 1 (true) and 0 (false), so false marks
                            // the last expected entry. Any other name returns false without
                            // touching the count.
                            if (data.getName().startsWith("AME ")) {
                                LOGGER.info("Received AME: {}, value: {}", data.getName(), data.getValue());
                                pendingMessages--;
                                if (pendingMessages > 0) {
                                    doNotify = true;
                                    break;
                                }
                            }

                            doNotify = false;
                            break;

                    }
                    return doNotify;
                }
            };
            // reset() does nothing in this handler; the pending count is seeded with the number of
            // CVs sent, so without an "AMR *" answer each "AME" answer counts down from that size.
            handler.reset();
            handler.setPendingMessages(configVariables.size());

            // The service sends the CVs to the selected node over this connection and returns the
            // answered CVs, which may be null.
            List<ConfigurationVariable> resultData = nodeService.setConfigVariables(connectionId, selectedNode,
                configVariables, handler);
            LOGGER.info("Received data: {}", resultData);
            if (resultData != null) {
                // prepare the result
                return prepareAccessoryAspectMapping(resultData);
            }
        }
        else {
            LOGGER.warn("Store the CV values is skipped because no node selected or the node is not a ReadyXP node.");
        }
        // Reached when no node is selected, the node lacks node access, or the service returned
        // null.
        return new AccessoryAspectMapping();
    }

    /**
     * Same flow as writeAccessoryMapping, but the CVs are queried instead of set; the answers are
     * parsed by the same method.
     */
    @Override
    public AccessoryAspectMapping readAccessoryMapping(List<ConfigurationVariable> configVariables) {
        NodeInterface selectedNode = nodeSelectionProviderSupplier.get().getSelectedNode();

        if (selectedNode != null && ProductUtils.isNodeAccessSupported(selectedNode.getUniqueId())) {
            InbandProtocolHandler<VendorData> handler = new InbandProtocolHandler<VendorData>() {
                private int pendingMessages;

                @Override
                public void setPendingMessages(int pendingMessages) {
                    this.pendingMessages = pendingMessages;
                }

                @Override
                public void reset() {
                }

                @Override
                public boolean handleMessageData(VendorData data) {
                    boolean doNotify;
                    switch (data.getName()) {
                        case "AMR *":
                            LOGGER.info("Received AMR * answer. Wait for number of following entry messages: {}",
                                data.getValue());
                            // There is no empty check here: a null or empty value makes parseInt
                            // throw NumberFormatException, which is caught, so the result is the
                            // same false as in the write handler.
                            try {
                                int numOfMessages = Integer.parseInt(data.getValue());
                                if (numOfMessages > 0) {
                                    // we received a valid number with number of entries
                                    pendingMessages = numOfMessages;
                                    doNotify = true;
                                    break;
                                }

                            }
                            catch (NumberFormatException ex) {
                                LOGGER.warn("Parse number of following entry messages failed.", ex);
                            }
                            doNotify = false;
                            break;
                        // Counting of "AME " entries works as in the write handler, only without
                        // logging each entry.
                        default:
                            if (data.getName().startsWith("AME ")) {
                                pendingMessages--;
                                if (pendingMessages > 0) {
                                    doNotify = true;
                                    break;
                                }
                            }

                            doNotify = false;
                            break;

                    }
                    return doNotify;
                }
            };
            handler.reset();
            // Before any "AMR *" answer arrives, the pending count starts at the number of CVs read,
            // as in the write handler.
            handler.setPendingMessages(configVariables.size());
            // A null result skips parsing and leads to the empty mapping returned below.
            List<ConfigurationVariable> resultData = nodeService.queryConfigVariables(connectionId, selectedNode,
                configVariables, handler);
            LOGGER.info("Received data: {}", resultData);
            if (resultData != null) {
                // prepare the result
                return prepareAccessoryAspectMapping(resultData);
            }
        }
        else {
            LOGGER.warn("Store the CV values is skipped because no node selected or the node is not a ReadyXP node.");
        }
        return new AccessoryAspectMapping();
    }

    /**
     * Converts answered CVs, in list order, into one mapping entry per matching "AME" name plus
     * one entry per "AMR *" answer; all other names are ignored.
     */
    private AccessoryAspectMapping prepareAccessoryAspectMapping(List<ConfigurationVariable> resultData) {
        AccessoryAspectMapping accessoryAspectMapping = new AccessoryAspectMapping();

        // parse the AMEs from the current result

        Pattern amePattern = Pattern.compile("AME\\s(\\w+)\\s(\\d+)\\s(\\d+)\\s(\\d+)\\s(\\d+)");

        // The pattern must match the whole name, e.g. "AME X1 3 0 12 1" gives uniqueId X1, CalneVan
        // accessory 3 aspect 0, DCC accessory 12 aspect 1. Names with extra or non-numeric fields
        // are skipped without a log entry.
        for (ConfigurationVariable cv : resultData) {
            LOGGER.info("Current cv.name: {}, cv.value: {}", cv.getName(), cv.getValue());

            // The prefix check only routes the entry; the full-match test below then drops AME
            // names that do not fit the pattern.
            if (cv.getName().startsWith("AME ")) {
                // Integer.valueOf can still throw for a digit group beyond int range; the catch
                // logs the name and skips only that entry, so the loop continues with the next CV.
                try {
                    Matcher matcher = amePattern.matcher(cv.getName());
                    if (matcher.matches()) {
                        String uniqueId = matcher.group(1);
                        int calnevanAccessory = Integer.valueOf(matcher.group(2));
                        int calnevanAspect = Integer.valueOf(matcher.group(3));
                        int dccAccessory = Integer.valueOf(matcher.group(4));
                        int dccAspect = Integer.valueOf(matcher.group(5));

                        LOGGER.info(
                            "UniqueId: {}, calnevanAccessory: {}, calnevanAspect: {}, dccAccessory: {}, dccAspect: {}",
                            uniqueId, calnevanAccessory, calnevanAspect, dccAccessory, dccAspect);

                        DccAccessoryAspectMapping dccAccessoryAspectMapping =
                            new DccAccessoryAspectMapping()
                                .withCalnevanAccessoryAspect(new CalnevanAccessoryAspect()
                                    .withUniqueId(uniqueId).withAccessoryNumber(calnevanAccessory).withAspectNumber(calnevanAspect))
                                .withDccAccessoryAspect(new DccAccessoryAspect().withDccAccessoryAddress(dccAccessory)
                                    .withAspectNumber(dccAspect));
                        // Validity comes from the CV's own invalid flag; an invalid entry keeps
                        // the parsed DCC address and aspect unchanged.
                        dccAccessoryAspectMapping.withValidState(
                            cv.isInvalid() ? DccAccessoryAspectMapping.ValidState.INVALID
                                : DccAccessoryAspectMapping.ValidState.VALID);

                        // An empty value on a valid entry is treated as a deleted mapping: the DCC
                        // address and aspect are set to null, while the node-side accessory and
                        // aspect stay and the state remains VALID.
                        if (cv.isInvalid()) {
                            LOGGER.warn("Received invalid answer for cv name: {}", cv.getName());

                        }
                        else if ("".equals(cv.getValue())) {
                            LOGGER.info("Delete the mapping.");

                            // delete the mapping
                            dccAccessoryAspectMapping.getDccAccessoryAspect().withDccAccessoryAddress(null)
                                .withAspectNumber(null);
                        }
                        accessoryAspectMapping.getMappings().add(dccAccessoryAspectMapping);
                    }
                }
                catch (Exception ex) {
                    LOGGER.warn("Parse AME line failed. Current line: {}", cv.getName(), ex);
                }
            }
            else if ("AMR *".equals(cv.getName())) {
                // The "AMR *" answer is kept as an entry without accessory data, carrying only an
                // additional property named "AMR *" whose value is the answer, such as the
                // announced entry count.
                DccAccessoryAspectMapping dccAccessoryAspectMapping =
                    new DccAccessoryAspectMapping()
                        .withAdditionalProperty(cv.getName(), cv.getValue());
                accessoryAspectMapping.getMappings().add(dccAccessoryAspectMapping);
            }
        }

        // Never null; the mapping list is empty when no entry matched.
        return accessoryAspectMapping;
    }
}
