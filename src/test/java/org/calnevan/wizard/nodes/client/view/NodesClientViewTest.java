/*
 * Checks the nodes client view against a simulated connection named "main". Each test connects,
 * starts a NodesClientController on the event dispatch thread, which builds its view into the
 * docking desktop, and disconnects afterwards. The tests reach the view only through its Swing
 * tree: components walks that tree, buttons are found by their text, and the aspect rows are
 * reached by unwrapping the sorted tree table model. mappings turns every row with a valid mapping
 * into a string, so the tests compare what the view holds as plain lists of strings.
 */
package org.calnevan.wizard.nodes.client.view;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import com.jidesoft.grid.SortableTreeTableModel;
import com.vlsolutions.swing.docking.DockingDesktop;

import org.calnevan.jbidibc.core.node.ConfigurationVariable;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.service.node.NodeService;
import org.calnevan.wizard.client.common.controller.NodeSelectionProvider;
import org.calnevan.wizard.common.labels.WizardLabelWrapper;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.core.model.connection.ConnectionRegistry;
import org.calnevan.wizard.core.model.settings.GlobalSettings;
import org.calnevan.wizard.core.model.settings.MiscSettings;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.core.service.DefaultConnectionService;
import org.calnevan.wizard.core.service.node.DefaultNodeService;
import org.calnevan.wizard.nodes.client.controller.NodesClientController;
import org.calnevan.wizard.nodes.client.model.AccessoryAspectTreeTableModel;
import org.calnevan.wizard.nodes.client.model.AspectRow;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodesClientViewTest {

    /**
     * A real connection service with a mocked settings service. JUnit builds a new test instance
     * for each test method, so every test gets its own service and registry.
     */
    private final ConnectionService connectionService =
        new DefaultConnectionService(new ConnectionRegistry(), new GlobalSettings(), mock(SettingsService.class));

    private final NodeService nodeService = new DefaultNodeService(connectionService);

    private final DockingDesktop desktop = new DockingDesktop();

    private NodeInterface servo;

    private NodeInterface readyXp;

    @BeforeEach
    void openView() throws Exception {
        connectionService.connect("main");
        List<NodeInterface> nodes = connectionService.find("main").getNodeProvider().getNodes();
        // Nodes are taken by their position in the provider's list. The node at index 1 supplies
        // the unique id in the mappings, and the view works on the node at index 2.
        servo = nodes.get(1);
        readyXp = nodes.get(2);
        NodeSelectionProvider selection = mock(NodeSelectionProvider.class);
        // The mocked selection always answers readyXp, so the controller reads and writes
        // readyXp's CVs.
        when(selection.getSelectedNode()).thenReturn(readyXp);
        SettingsService settingsService = mock(SettingsService.class);
        when(settingsService.getMiscSettings()).thenReturn(new MiscSettings());
        NodesClientController controller =
            new NodesClientController(desktop, () -> connectionService.find("main").getNodeProvider(),
                () -> selection, settingsService, nodeService, "main", mock(WizardLabelWrapper.class, RETURNS_DEEP_STUBS));
        // invokeAndWait returns only after start has run on the event dispatch thread, so the view
        // exists before any test searches it.
        SwingUtilities.invokeAndWait(controller::start);
    }

    @AfterEach
    void disconnect() {
        connectionService.disconnect("main");
    }

    @Test
    void ameAnswersOfTheNodeBecomeTheRows() throws Exception {
        String servoId = ByteUtils.getUniqueIdAsString(servo.getUniqueId());
        // Each CV name is "AME" followed by a mapping string: the servo's id, 3, 1, and then 12 0
        // or 14 1. The assertion below expects exactly these strings back, in this order.
        nodeService.setConfigVariables("main", readyXp, List.of(new ConfigurationVariable("AME " + servoId + " 3 1 12 0", "1"),
            new ConfigurationVariable("AME " + servoId + " 3 1 14 1", "1")), null);

        SwingUtilities.invokeAndWait(() -> button("Read from node").doClick());

        assertThat(mappings()).containsExactly(servoId + " 3 1 12 0", servoId + " 3 1 14 1");
    }

    @Test
    void savedFileLoadsBackTheSameMappings(@TempDir Path dir) throws Exception {
        List<AspectRow> rows = rows();
        SwingUtilities.invokeAndWait(() -> {
            // Fills columns 1 and 2 of rows 0 and 7, which must give the two valid mappings that
            // the size check below expects.
            rows.get(0).setValueAt(5, 1);
            rows.get(0).setValueAt(1, 2);
            rows.get(7).setValueAt(31, 1);
            rows.get(7).setValueAt(0, 2);
        });
        List<String> saved = mappings();
        File file = dir.resolve("mapping.json").toFile();

        chooseFile("Save file", file);
        // Clearing column 1 of row 0 makes the table differ from the file, so only the load can
        // bring row 0's mapping back.
        SwingUtilities.invokeAndWait(() -> rows.get(0).setValueAt(null, 1));
        chooseFile("Load file", file);

        assertThat(saved).hasSize(2);
        assertThat(mappings()).isEqualTo(saved);
    }

    @Test
    void readOfAnAspectRowShowsWhatTheNodeHolds() throws Exception {
        AspectRow row = rows().get(0);
        SwingUtilities.invokeAndWait(() -> {
            row.setValueAt(12, 1);
            row.setValueAt(0, 2);
        });

        // The empty invokeAndWait below returns only after this queued task, because the event
        // dispatch thread runs queued tasks in order.
        SwingUtilities.invokeLater(() -> {
            AspectMappingTreeTable table = components(desktop, AspectMappingTreeTable.class).findFirst().orElseThrow();
            SortableTreeTableModel model = (SortableTreeTableModel) table.getModel();
            table.expandAll();
            // The row index comes from the unsorted model, and column 3's editor holds the row's
            // buttons.
            table.editCellAt(((AccessoryAspectTreeTableModel<?>) model.getActualModel()).getRowIndex(row), 3);
            components(table.getEditorComponent(), AbstractButton.class).filter(button -> "R".equals(button.getText()))
                .findFirst().orElseThrow().doClick();
        });
        SwingUtilities.invokeAndWait(() -> {
        });

        // After the "R" click, no row keeps a valid mapping, so the 12 and 0 set above were
        // replaced by what the node reports for that row.
        assertThat(mappings()).isEmpty();
    }

    private void chooseFile(String buttonText, File file) throws Exception {
        // invokeLater leaves this thread free to poll for the chooser while the button's handler
        // shows it.
        SwingUtilities.invokeLater(() -> button(buttonText).doClick());
        JFileChooser chooser = null;
        // Polls every 100 ms, at most 50 times, which is about 5 s. If no showing window holds a
        // chooser by then, found is null and the invokeAndWait below fails.
        for (int attempt = 0; attempt < 50 && chooser == null; attempt++) {
            Thread.sleep(100);
            chooser = Arrays.stream(Window.getWindows()).filter(Window::isShowing)
                .flatMap(window -> components(window, JFileChooser.class)).findFirst().orElse(null);
        }
        JFileChooser found = chooser;
        SwingUtilities.invokeAndWait(() -> {
            found.setSelectedFile(file);
            found.approveSelection();
        });
        // This empty task runs after whatever the approval queued, so the save or load has been
        // handled on the event dispatch thread before chooseFile returns.
        SwingUtilities.invokeAndWait(() -> {
        });
    }

    private AbstractButton button(String text) {
        return components(desktop, AbstractButton.class).filter(button -> text.equals(button.getText())).findFirst()
            .orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private List<AspectRow> rows() {
        SortableTreeTableModel model = (SortableTreeTableModel) components(desktop, AspectMappingTreeTable.class)
            .findFirst().orElseThrow().getModel();
        // Only AspectRow entries of the model are kept. The order is that of the underlying model,
        // not the sorted view.
        return ((AccessoryAspectTreeTableModel<?>) model.getActualModel()).getRows().stream()
            .filter(AspectRow.class::isInstance).map(AspectRow.class::cast).collect(Collectors.toList());
    }

    private List<String> mappings() {
        return rows().stream().filter(AspectRow::hasValidMapping)
            .map(row -> AspectMappingUtils.prepareAspectMapping(row.getUniqueId(), row.getAccessoryNumber(),
                row.getAspectNumber(), row.getDccAccessoryAddress(), row.getDccAspect()))
            .collect(Collectors.toList());
    }

    private static <T> Stream<T> components(Component component, Class<T> type) {
        // Pre-order walk: the component itself comes first if it has the type, then each child's
        // subtree in child order. Non-containers give at most themselves.
        Stream<T> self = Optional.of(component).filter(type::isInstance).map(type::cast).stream();
        return component instanceof Container ? Stream.concat(self,
            Arrays.stream(((Container) component).getComponents()).flatMap(child -> components(child, type))) : self;
    }
}
