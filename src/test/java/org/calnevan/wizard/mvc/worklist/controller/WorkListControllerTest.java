/*
 * Tests the work list. A default-labels item for a simulated servo node must appear once when
 * "main" reports connected. It must stay when applying it is aborted, and disappear for good once
 * its labels are marked ignored. A re-added duplicate must replace the earlier item of the same
 * node, and labels marked applied must be readable by a new wrapper. The label factory takes its
 * directory from mocked settings that point into a JUnit temp dir, so every test starts with no
 * stored label state.
 */
package org.calnevan.wizard.mvc.worklist.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.util.List;

import javax.swing.SwingUtilities;

import org.calnevan.jbidibc.core.schema.bidibbase.DefaultLabelsActionType;
import org.calnevan.jbidibc.messages.Node;
import org.calnevan.jbidibc.messages.enums.PortModelEnum;
import org.calnevan.wizard.api.event.WorkListItemEvent;
import org.calnevan.wizard.api.model.NodeProvider;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.calnevan.wizard.api.notification.ConnectionInfo;
import org.calnevan.wizard.api.notification.ConnectionState;
import org.calnevan.wizard.api.notification.ConnectionState.ConnectionPhase;
import org.calnevan.wizard.client.common.exception.UserActionAbortedException;
import org.calnevan.wizard.common.labels.DefaultWizardLabelFactory;
import org.calnevan.wizard.common.labels.DefaultWizardLabelWrapper;
import org.calnevan.wizard.common.labels.WizardLabelWrapper;
import org.calnevan.wizard.common.model.settings.MiscSettingsInterface;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.core.model.CalnevanNodeProvider;
import org.calnevan.wizard.core.node.DefaultNode;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.mvc.worklist.controller.actions.ApplyDefaultLabelsAction;
import org.calnevan.wizard.mvc.worklist.model.WorkItemListModel;
import org.calnevan.wizard.mvc.worklist.model.WorkItemModel;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

class WorkListControllerTest {

    // the simulated ReadyServo8: vendor 13, product 121, whose default labels ship with the program
    private static final long SERVO8_UID = 0x05000D00790001L;

    /**
     * Fed straight into the captured status consumer to simulate "main" connecting.
     */
    private static final ConnectionInfo CONNECTED =
        new ConnectionInfo("main", new ConnectionState(ConnectionPhase.CONNECTED));

    @TempDir
    File configDir;

    private DefaultWizardLabelFactory factory;

    @BeforeEach
    void prepareFactory() throws Exception {
        SettingsService settingsService = mock(SettingsService.class);
        MiscSettingsInterface miscSettings = mock(MiscSettingsInterface.class);
        when(settingsService.getMiscSettings()).thenReturn(miscSettings);
        // Everything the label factory writes ends up in the per-test temp directory.
        when(miscSettings.getCalnevanConfigDir()).thenReturn(configDir.getPath());
        factory = new DefaultWizardLabelFactory(settingsService);
        // Called by hand because no Spring context runs here.
        factory.afterPropertiesSet();
    }

    @SuppressWarnings("unchecked")
    @Test
    void defaultLabelsItemIsAddedOnceKeptWhenClosedAndDroppedWhenIgnored() throws Throwable {
        WizardLabelWrapper wrapper = new DefaultWizardLabelWrapper(factory);
        NodeProvider nodeProvider = new CalnevanNodeProvider("main");
        // The only node of the provider, at address 1 with SERVO8_UID, so exactly one work item
        // can arise.
        nodeProvider.addNode(new DefaultNode(new Node(new byte[] { 1 }, SERVO8_UID)));
        CalnevanConnection connection = mock(CalnevanConnection.class);
        when(connection.getNodeProvider()).thenReturn(nodeProvider);
        ConnectionService connectionService = mock(ConnectionService.class);
        // The controller reaches the node provider above through this lookup.
        when(connectionService.find("main")).thenReturn(connection);
        ApplyDefaultLabelsAction action = mock(ApplyDefaultLabelsAction.class);

        WorkListController controller = new WorkListController(null, connectionService, wrapper, action);
        controller.subscribeConnections();
        ArgumentCaptor<Consumer<ConnectionInfo>> statusChanged = ArgumentCaptor.forClass(Consumer.class);
        // The consumer that subscribeConnections registered is captured, so the test can push
        // connection states itself.
        verify(connectionService).subscribeConnectionStatusChanges(statusChanged.capture(), any());

        statusChanged.getValue().accept(CONNECTED);
        // A second connected event must not add a second item for the same node.
        statusChanged.getValue().accept(CONNECTED);
        // An empty task waits until everything queued earlier on the event thread has run.
        SwingUtilities.invokeAndWait(() -> {
        });
        List<WorkItemModel> items = controller.getWorkItemListModel().getWorkItems();
        assertThat(items).hasSize(1);

        // An aborted apply must leave the item in the list.
        doThrow(new UserActionAbortedException("closed")).when(action).apply(any(), any());
        controller.applyAction(items.get(0));
        assertThat(items).hasSize(1);

        // This time the action stores IGNORED for the node, after which applying removes the item.
        doAnswer(invocation -> {
            wrapper.setDefaultLabelsApplied("en-EN", SERVO8_UID, null, 16, PortModelEnum.type,
                DefaultLabelsActionType.IGNORED);
            return null;
        }).when(action).apply(any(), any());
        controller.applyAction(items.get(0));
        assertThat(items).isEmpty();

        // A later connect must not bring the item back, because ignored is now stored for the
        // unique id.
        statusChanged.getValue().accept(CONNECTED);
        SwingUtilities.invokeAndWait(() -> {
        });
        assertThat(items).isEmpty();
    }

    @Test
    void replacedDuplicateKeepsTheItemsOfOtherNodes() {
        WorkItemListModel model = new WorkItemListModel();
        model.addWorkListItem(new ReplacingItem(1L));
        model.addWorkListItem(new ReplacingItem(2L));

        // Adding node 1 again drops its earlier item and appends the new one, so the order becomes
        // 2 then 1.
        model.addWorkListItem(new ReplacingItem(1L));

        assertThat(model.getWorkItems()).extracting(item -> item.getWorkListItemEvent().getComponent())
            .containsExactly(2L, 1L);
    }

    @Test
    void appliedDefaultLabelsAreTheNodesLabelsAfterRestart() {
        // Marked APPLIED through one wrapper, which writes into the temp directory.
        new DefaultWizardLabelWrapper(factory).setDefaultLabelsApplied("en-EN", SERVO8_UID, null, 16,
            PortModelEnum.type, DefaultLabelsActionType.APPLIED);

        // A new wrapper on the same factory stands in for a restart. It must read back APPLIED and
        // also the node label from the shipped defaults.
        WizardLabelWrapper restarted = new DefaultWizardLabelWrapper(factory);
        assertThat(restarted.getDefaultLabelsApplied(SERVO8_UID)).isEqualTo(DefaultLabelsActionType.APPLIED);
        assertThat(restarted.loadLabels(SERVO8_UID).getNodeLabel().getUniqueId()).isEqualTo(SERVO8_UID);
        assertThat(restarted.loadLabels(SERVO8_UID).getNodeLabel().getUserName()).isEqualTo("Servo turnouts");
    }

    /** An item of a node that a new item of the same node replaces. */
    private static final class ReplacingItem implements WorkListItemEvent {
        /**
         * Returned by getComponent, where the test reads it back to check the order of the items.
         */
        private final Long uniqueId;

        private ReplacingItem(Long uniqueId) {
            this.uniqueId = uniqueId;
        }

        @Override
        public Object getComponent() {
            return uniqueId;
        }

        @Override
        public String getDescription() {
            return "Node " + uniqueId;
        }

        /**
         * Opts every instance into replacement by a later item of the same node.
         */
        @Override
        public boolean isRemoveDuplicates() {
            return true;
        }
    }
}
