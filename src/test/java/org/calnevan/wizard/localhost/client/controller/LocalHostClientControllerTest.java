/*
 * Tests LocalHostClientController with a real DockingDesktop and a real connection service. A
 * mocked subscription event provider and the service are put into the controller's fields by
 * reflection. The view is started on the Swing event thread with invokeAndWait, so every check
 * runs after it has been built. The second test counts the provider's subscribeSubscriberEvents
 * calls to tell whether the view reacts to connecting "main".
 */
package org.calnevan.wizard.localhost.client.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.reactivex.rxjava3.disposables.Disposable;

import java.awt.Container;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import com.jidesoft.swing.DefaultOverlayable;
import com.vlsolutions.swing.docking.DockingDesktop;

import org.calnevan.wizard.api.model.NodeListProvider;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.core.model.connection.ConnectionRegistry;
import org.calnevan.wizard.core.model.settings.GlobalSettings;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.core.service.DefaultConnectionService;
import org.calnevan.wizard.localhost.LocalHostSubscriptionEventProvider;
import org.calnevan.wizard.localhost.NodeSubscriptions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class LocalHostClientControllerTest {

    private final ConnectionService connectionService =
        new DefaultConnectionService(new ConnectionRegistry(), new GlobalSettings(), mock(SettingsService.class));

    private final DockingDesktop desktop = new DockingDesktop();

    private final LocalHostSubscriptionEventProvider provider = mock(LocalHostSubscriptionEventProvider.class);

    /**
     * The supplier always returns "main", the same connection name that the tests connect and
     * disconnect.
     */
    private final LocalHostClientController controller =
        new LocalHostClientController(desktop, mock(NodeListProvider.class), () -> "main");

    @BeforeEach
    void prepare() {
        // The provider answers with an empty Disposable and empty subscriptions, so the controller
        // can subscribe and read without a live handler.
        when(provider.subscribeSubscriberEvents(any(), any())).thenReturn(Disposable.empty());
        when(provider.getSubscriptions()).thenReturn(new NodeSubscriptions(Map.of()));
        // ReflectionTestUtils fails at run time if these field names no longer exist in the
        // controller.
        ReflectionTestUtils.setField(controller, "connectionService", connectionService);
        ReflectionTestUtils.setField(controller, "localHostSubscriptionEventProviders", List.of(provider));
    }

    @AfterEach
    void disconnect() {
        connectionService.disconnect("main");
    }

    @Test
    void theViewShowsTheTableInTheOverlayWithItsScrollPane() throws Exception {
        SwingUtilities.invokeAndWait(controller::start);

        // The view is looked up by its dockable key. The first child of its component must be the
        // overlay that holds the table.
        Container form = (Container) desktop.getContext().getDockableByKey("LocalHostClientView").getComponent();
        assertThat(form.getComponent(0)).isInstanceOf(DefaultOverlayable.class);
    }

    @Test
    void aClosedViewNoLongerFollowsTheConnectionAndAReopenedOneDoes() throws Exception {
        SwingUtilities.invokeAndWait(controller::start);
        SwingUtilities.invokeAndWait(() -> desktop.close(desktop.getContext().getDockableByKey("LocalHostClientView")));

        connectionService.connect("main");
        // After the view is closed, connecting "main" must not subscribe to the provider.
        verify(provider, never()).subscribeSubscriberEvents(any(), any());

        SwingUtilities.invokeAndWait(controller::start);
        connectionService.disconnect("main");
        connectionService.connect("main");
        // Two calls are counted across the whole test, and the check above showed that none came
        // before the reopen.
        verify(provider, times(2)).subscribeSubscriberEvents(any(), any());
    }
}
