/*
 * Keeps the list in step with the connection "main": the constructor subscribes to its status
 * changes, and each change is handled on the Swing event thread. Every change rebuilds the list.
 * All present nodes are removed and reported first, and only a CONNECTED phase refills the list
 * from the connection's node provider, once the labels are loaded. Selection in the JList goes
 * through setSelectedNode, which notifies selection listeners only on a real change. Both listener
 * lists are copy-on-write, so a listener can add or remove itself while being notified.
 */
package org.calnevan.wizard.core.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.jbidibc.core.schema.exception.InvalidContentException;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.NodeListProvider;
import org.calnevan.wizard.api.model.listener.NodeListListener;
import org.calnevan.wizard.api.model.listener.NodeSelectionListener;
import org.calnevan.wizard.api.notification.ConnectionInfo;
import org.calnevan.wizard.client.common.controller.NodeSelectionProvider;
import org.calnevan.wizard.client.common.view.DockKeys;
import org.calnevan.wizard.common.labels.CalnevanLabelUtils;
import org.calnevan.wizard.common.labels.LabelsChangedEvent;
import org.calnevan.wizard.common.labels.WizardLabelWrapper;
import org.calnevan.wizard.core.service.ConnectionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;

/**
 * The dockable list of the nodes of the connection "main". It is filled when the connection is connected and emptied
 * when it is disconnected; the node selected in it is the selected node of the program. Its node list listeners get
 * the nodes added and removed.
 */
@org.springframework.stereotype.Component
public class NodeListView extends JPanel implements Dockable, NodeSelectionProvider, NodeListProvider {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(NodeListView.class);

    /**
     * Also returned by getConnectionId, so users of NodeListProvider talk to the same connection.
     */
    private static final String CONNECTION_ID = "main";

    private final transient ConnectionService connectionService;

    private final transient WizardLabelWrapper wizardLabelWrapper;

    private final DefaultListModel<NodeInterface> nodeListModel = new DefaultListModel<>();

    private final JList<NodeInterface> nodeList = new JList<>(nodeListModel);

    private final transient List<NodeSelectionListener> nodeSelectionListeners = new CopyOnWriteArrayList<>();

    private final transient List<NodeListListener> nodeListListeners = new CopyOnWriteArrayList<>();

    /**
     * Kept apart from the JList selection so listeners hear each change only once; null means
     * nothing is selected.
     */
    private transient NodeInterface selectedNode;

    public NodeListView(ConnectionService connectionService, WizardLabelWrapper wizardLabelWrapper) {
        super(new BorderLayout());
        this.connectionService = connectionService;
        this.wizardLabelWrapper = wizardLabelWrapper;
        // The dock key is a shared constant, and disabling close keeps the list from being closed
        // from the desktop.
        DockKeys.DOCKKEY_NODE_LIST.setName(Resources.getString(NodeListView.class, "title"));
        DockKeys.DOCKKEY_NODE_LIST.setCloseEnabled(false);

        nodeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        nodeList.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
                NodeInterface node = (NodeInterface) value;
                // The "interfaceNode" text is used for a node that has an interface node. The name
                // shown is the label or, when that is blank, stored string 0.
                String text = Resources.getString(NodeListView.class,
                    node.getInterfaceNode() != null ? "interfaceNode" : "node", NodeUtils.formatAddress(node.getAddr()),
                    StringUtils.defaultIfBlank(node.getLabel(), node.getNode().getStoredString(0)),
                    ByteUtils.getUniqueIdAsString(node.getUniqueId()));
                // The formatted text is passed in place of the node, so the default renderer draws
                // just that string.
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        nodeList.addListSelectionListener(evt -> {
            // Events fired while the selection is still changing are skipped; only the final
            // selection counts.
            if (!evt.getValueIsAdjusting()) {
                setSelectedNode(nodeList.getSelectedValue());
            }
        });
        add(new JScrollPane(nodeList), BorderLayout.CENTER);

        // Status changes can arrive on other threads, and invokeLater moves their handling to the
        // event thread, where the list model may be changed.
        connectionService.subscribeConnectionStatusChanges(
            info -> SwingUtilities.invokeLater(() -> connectionStatusChanged(info)),
            error -> LOGGER.warn("The connection status change caused an error.", error));
    }

    private void connectionStatusChanged(ConnectionInfo info) {
        if (!CONNECTION_ID.equals(info.getConnectionId())) {
            return;
        }
        LOGGER.info("The connection status has changed: {}", info);
        // The nodes are copied before clear() so the listeners can be told which ones were
        // removed.
        List<NodeInterface> removed = Collections.list(nodeListModel.elements());
        nodeListModel.clear();
        removed.forEach(node -> nodeListListeners.forEach(listener -> listener.listNodeRemoved(node)));
        // A repeated CONNECTED also rebuilds the list, and every other phase leaves it empty.
        switch (info.getConnectionState().getActualPhase()) {
            case CONNECTED:
                List<NodeInterface> added = connectionService.find(CONNECTION_ID).getNodeProvider().getNodes();
                // Labels are loaded before the nodes enter the model, so the first rendering
                // already shows them.
                added.forEach(this::loadLabel);
                nodeListModel.addAll(added);
                added.forEach(node -> nodeListListeners.forEach(listener -> listener.listNodeAdded(node)));
                break;
            default:
                break;
        }
    }

    /**
     * Gives the node the name stored in its labels; a labels file that can't be read leaves the node unnamed.
     */
    private void loadLabel(NodeInterface node) {
        try {
            node.setLabel(CalnevanLabelUtils.getNodeLabel(wizardLabelWrapper.loadLabels(node.getUniqueId())));
        }
        catch (InvalidContentException ex) {
            LOGGER.warn("Load the labels of the node failed: {}", node, ex);
        }
    }

    @EventListener
    public void labelsChanged(LabelsChangedEvent event) {
        // Only repaints, on the event thread, whichever thread published the event. The renderer
        // reads each node's label again.
        SwingUtilities.invokeLater(nodeList::repaint);
    }

    private void setSelectedNode(NodeInterface node) {
        // Compared by identity, so selecting the same node again does not notify a second time.
        if (node != selectedNode) {
            LOGGER.info("The selected node has changed: {}", node);
            selectedNode = node;
            nodeSelectionListeners.forEach(listener -> listener.selectedNodeChanged(node));
        }
    }

    @Override
    public NodeInterface getSelectedNode() {
        return selectedNode;
    }

    @Override
    public void addNodeSelectionListener(NodeSelectionListener listener) {
        nodeSelectionListeners.add(listener);
    }

    @Override
    public void removeNodeSelectionListener(NodeSelectionListener listener) {
        nodeSelectionListeners.remove(listener);
    }

    @Override
    public String getConnectionId() {
        return CONNECTION_ID;
    }

    @Override
    public void addNodeListListener(NodeListListener listener) {
        nodeListListeners.add(listener);
    }

    @Override
    public void removeNodeListListener(NodeListListener listener) {
        nodeListListeners.remove(listener);
    }

    @Override
    public DockKey getDockKey() {
        return DockKeys.DOCKKEY_NODE_LIST;
    }

    @Override
    public Component getComponent() {
        // The panel itself is the content the docking desktop shows.
        return this;
    }
}
