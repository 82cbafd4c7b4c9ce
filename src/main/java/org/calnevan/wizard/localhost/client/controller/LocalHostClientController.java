/*
 * Opens a docked view that lists the clients subscribed on the localhost side, and keeps its table
 * model in step with subscription event providers while the connection is up. start() must run
 * first. It builds the view and table model, registers a node-list listener and subscribes to
 * connection status changes. CONNECTED and DISCONNECTED phases switch the provider subscriptions
 * on and off. viewClosed() releases all of this. compDisposable is the shared on/off state: null
 * means not subscribed. Every table change is posted to the Swing event thread.
 */
package org.calnevan.wizard.localhost.client.controller;

import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingConstants;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.DockingUtilities;
import com.vlsolutions.swing.docking.RelativeDockablePosition;
import com.vlsolutions.swing.docking.TabbedDockableContainer;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.apache.commons.collections4.CollectionUtils;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.NodeListProvider;
import org.calnevan.wizard.api.model.listener.DefaultNodeListListener;
import org.calnevan.wizard.api.model.listener.NodeListListener;
import org.calnevan.wizard.client.common.view.DockKeys;
import org.calnevan.wizard.client.common.view.DockUtils;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.localhost.LocalHostSubscriptionEventProvider;
import org.calnevan.wizard.localhost.NodeSubscriptions;
import org.calnevan.wizard.localhost.client.controller.listener.LocalHostClientControllerListener;
import org.calnevan.wizard.localhost.client.model.SubscribedClientTableModel;
import org.calnevan.wizard.localhost.client.view.LocalHostClientView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class LocalHostClientController implements LocalHostClientControllerListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalHostClientController.class);

    private final DockingDesktop desktop;

    /**
     * Created in start(), together with the table model. Both stay null if start() found an
     * existing view and returned early.
     */
    private LocalHostClientView localHostClientView;

    private SubscribedClientTableModel subscribedClientTableModel;

    /**
     * Field injection, so it is not yet set inside the constructor and is first used in start().
     */
    @Autowired
    private ConnectionService connectionService;

    /**
     * Optional, so the list can be null when no provider bean exists;
     * subscribeLocalHostSubscriberChanges checks for null and empty before use.
     */
    @Autowired(required = false)
    private List<LocalHostSubscriptionEventProvider> localHostSubscriptionEventProviders;

    /**
     * Holds one event subscription per provider while subscribed, and is null otherwise. This lets
     * subscribe and unsubscribe be called repeatedly without doubling or failing.
     */
    private CompositeDisposable compDisposable;

    private Disposable dispConnectionStatus;

    private final NodeListProvider nodeListProvider;

    private NodeListListener nodeListListener;

    private final Supplier<String> connectionId;

    public LocalHostClientController(final DockingDesktop desktop, final NodeListProvider nodeListProvider,
        final Supplier<String> connectionId) {
        this.desktop = desktop;
        this.nodeListProvider = nodeListProvider;
        this.connectionId = connectionId;
    }

    /**
     * If a view with this key is already docked, it is only brought to front. No second model,
     * listener or status subscription is created in that case.
     */
    public void start() {

        final String searchKey = "LocalHostClientView";
        LOGGER.info("Search for view with key: {}", searchKey);
        Dockable view = desktop.getContext().getDockableByKey(searchKey);
        if (view != null) {
            LOGGER.info("Select the existing LocalHost client view instead of open a new one.");
            DockUtils.selectWindow(view);
            return;
        }

        this.subscribedClientTableModel = new SubscribedClientTableModel();

        LOGGER.info("Create new LocalHostClientView.");
        localHostClientView = new LocalHostClientView(desktop, this, subscribedClientTableModel);

        localHostClientView.initComponents();

        final DockableState[] dockables = desktop.getDockables();
        LOGGER.info("Current dockables: {}", (Object) dockables);

        // With more than one dockable present, the view joins the tab panel if one exists,
        // otherwise it is split to the right of the dockable at index 1. With zero or one
        // dockable, it is added at the desktop's right side.
        if (dockables.length > 1) {

            DockableState tabPanelNodeDetails = null;
            for (DockableState dockable : dockables) {
                if (DockKeys.DOCKKEY_TAB_PANEL.equals(dockable.getDockable().getDockKey())) {
                    LOGGER.info("Found the tab panel dockable.");
                    tabPanelNodeDetails = dockable;
                    break;
                }
            }

            // add to the node details tab
            Dockable dock = desktop.getDockables()[1].getDockable();
            // The index-1 dockable chosen just above is only the split target. When the tab panel
            // is found, it replaces that target.
            if (tabPanelNodeDetails != null) {
                LOGGER.info("Add the localHostClientView next to the node details panel.");
                dock = tabPanelNodeDetails.getDockable();

                // find the TabbedDockableContainer for the dockable
                TabbedDockableContainer container = DockingUtilities.findTabbedDockableContainer(dock);
                int order = 0;
                if (container != null) {
                    // Using the tab count as the order appends the view as the last tab, for
                    // example order 3 after three tabs. Without a container, the order stays 0,
                    // which is the first position.
                    order = container.getTabCount();
                }
                LOGGER.info("Add new nodesClientView at order: {}", order);

                desktop.createTab(dock, localHostClientView, order, true);
            }
            else {
                desktop.split(dock, localHostClientView, DockingConstants.SPLIT_RIGHT);
            }
        }
        else {
            // add at the right side of the desktop
            desktop.addDockable(localHostClientView, RelativeDockablePosition.RIGHT);
        }

        // Added nodes are only logged. A removed node clears its rows from the table by address.
        nodeListListener = new DefaultNodeListListener() {
            @Override
            public void listNodeAdded(NodeInterface node) {
                LOGGER.info("The nodelist has a new node: {}", node);
            }

            @Override
            public void listNodeRemoved(NodeInterface node) {
                LOGGER.info("The nodelist has a node removed: {}", node);
                nodeLost(node);
            }
        };
        nodeListProvider.addNodeListListener(nodeListListener);

        // Covers a connection that was already up when the view opened. If a CONNECTED status
        // event arrives as well, the null check in subscribeLocalHostSubscriberChanges returns
        // early and nothing is subscribed twice.
        if (connectionService.isConnected(connectionId.get())) {
            subscribeLocalHostSubscriberChanges();
        }

        // subscribe to connection status changes; disposed when the view closes
        dispConnectionStatus = connectionService.subscribeConnectionStatusChanges(ci -> {
            // Events for other connection ids, and phases other than CONNECTED and DISCONNECTED,
            // are ignored.
            if (connectionId.get().equals(ci.getConnectionId())) {
                switch (ci.getConnectionState().getActualPhase()) {
                    case CONNECTED:
                        subscribeLocalHostSubscriberChanges();
                        break;
                    case DISCONNECTED:
                        unsubscribeLocalHostSubscriberChanges();
                        break;
                    default:
                        break;
                }
            }
        }, th -> {
            LOGGER.warn("Subscribe to connection status changes failed.", th);
        });
    }

    /**
     * For each provider, it first subscribes to live add and remove events and then replays the
     * provider's current subscriptions into the table. This order means a change made between the
     * two steps is still delivered as an event.
     */
    private void subscribeLocalHostSubscriberChanges() {
        LOGGER.info("subscribeLocalHostSubscriberChanges.");
        if (compDisposable != null) {
            LOGGER.info("The subscription for localhost subscriber changes is already done.");
            return;
        }

        compDisposable = new CompositeDisposable();

        if (CollectionUtils.isNotEmpty(localHostSubscriptionEventProviders)) {
            localHostSubscriptionEventProviders.forEach(provider -> {
                LOGGER.info("Current localHostSubscriptionEventProvider: {}", provider);

                // Each event carries one action. add and remove map to the table helpers, and any
                // other action is dropped.
                final Disposable dispSubscriptionEvents = provider.subscribeSubscriberEvents(se -> {
                    LOGGER.info("Received a subscription event: {}", se);

                    switch (se.getAction()) {
                        case add:
                            internalAddSubscriber(se.getNodeAddress(), se.getUniqueId(), se.getMessageClasses());
                            break;
                        case remove:
                            internalRemoveSubscriber(se.getNodeAddress(), se.getUniqueId(), se.getMessageClasses());
                            break;
                        default:
                            break;
                    }

                }, error -> LOGGER.warn("The status event signalled a failure: {}", error));

                compDisposable.add(dispSubscriptionEvents);

                NodeSubscriptions subscriptions = provider.getSubscriptions();
                // The map key is not used here, because each subscriber carries its own message
                // class, whose type value is passed on.
                subscriptions.forEach((mc, subscribers) -> subscribers
                    .forEach(subscriber -> internalAddSubscriber(subscriber.getSubscriberAddress(),
                        subscriber.getSubscriberUniqueId(), subscriber.getMessageClass().getTypeValue())));
            });
        }
        else {
            LOGGER.warn("No localHostSubscriptionEventProvider instances available.");
        }
    }

    private void unsubscribeLocalHostSubscriberChanges() {
        LOGGER.info("unsubscribeLocalHostSubscriberChanges.");

        if (compDisposable == null) {
            LOGGER.info("The subsription for localhost subscriber changes does not exist.");
            return;
        }

        if (compDisposable != null) {
            // Setting the field back to null after disposing lets a later CONNECTED event
            // subscribe afresh.
            compDisposable.dispose();
            compDisposable = null;
        }
    }

    /**
     * Logs the formatted address, then queues the add on the Swing event thread.
     */
    private void internalAddSubscriber(final byte[] nodeAddress, final Long uniqueId, final Integer messageClass) {
        LOGGER.info("Add subscriber, address: {}, messageClass: {}", NodeUtils.formatAddressLong(nodeAddress),
            messageClass);

        // The events come on other threads; the table model is changed on the Swing thread.
        final SubscribedClientTableModel tableModel = subscribedClientTableModel;
        // The queued task uses the model reference captured just above, not a later read of the
        // field.
        SwingUtilities.invokeLater(() -> tableModel.addSubscribedClient(nodeAddress, uniqueId, messageClass));
    }

    /**
     * When called from nodeLost, uniqueId and messageClass are null, so only the address is passed
     * to the table model.
     */
    private void internalRemoveSubscriber(final byte[] nodeAddress, final Long uniqueId, final Integer messageClass) {
        LOGGER.info("Remove subscriber, address: {}, messageClass: {}", NodeUtils.formatAddressLong(nodeAddress),
            messageClass);

        final SubscribedClientTableModel tableModel = subscribedClientTableModel;
        SwingUtilities.invokeLater(() -> tableModel.removeSubscribedClient(nodeAddress, uniqueId, messageClass));
    }

    private void nodeLost(final NodeInterface node) {
        // Triggered by the node-list listener. The removal itself is then queued again by
        // internalRemoveSubscriber.
        SwingUtilities.invokeLater(() -> {
            internalRemoveSubscriber(node.getAddr(), null, null);
        });
    }

    @Override
    public void viewClosed() {
        LOGGER.info("View is closed.");

        unsubscribeLocalHostSubscriberChanges();
        if (dispConnectionStatus != null) {
            dispConnectionStatus.dispose();
            dispConnectionStatus = null;
        }

        // remove listeners
        try {
            if (nodeListListener != null) {
                nodeListProvider.removeNodeListListener(nodeListListener);
            }
        }
        catch (Exception ex) {
            LOGGER.warn("Unregister controller as node listener failed.", ex);
        }
        nodeListListener = null;
    }

}
