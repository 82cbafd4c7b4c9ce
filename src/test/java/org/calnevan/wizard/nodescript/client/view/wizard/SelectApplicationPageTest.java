/*
 * Checks which scripts the application page offers for a node, using the installed script
 * catalogue on the classpath. offeredScripts builds a node with the given unique id and puts the
 * category page and the application page into a WizardDialogPane. It chooses the first category,
 * presses Next, and reads the application names from the page's installation table. The lists are
 * matched exactly and in order, so any change in the catalogue or in the table order shows up
 * here.
 */
package org.calnevan.wizard.nodescript.client.view.wizard;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;

import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JRadioButton;

import com.jidesoft.dialog.ButtonNames;
import com.jidesoft.dialog.PageList;
import com.jidesoft.wizard.WizardDialogPane;

import org.calnevan.jbidibc.messages.Node;
import org.calnevan.jbidibc.messages.SoftwareVersion;
import org.calnevan.wizard.api.context.ApplicationContext;
import org.calnevan.wizard.client.common.table.AbstractEmptyTable;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.core.node.DefaultNode;
import org.calnevan.wizard.nodescript.client.model.NodeScriptData;
import org.calnevan.wizard.nodescript.client.model.NodeScriptSource;
import org.calnevan.wizard.nodescript.client.model.ScriptSource;
import org.calnevan.wizard.nodescript.script.NodeScriptSourcesFactory;
import org.junit.jupiter.api.Test;

class SelectApplicationPageTest {

    /**
     * The same id appears as 05000D00790001 in the error texts of ScriptClientControllerTest,
     * where it belongs to the servo node of the simulation.
     */
    private static final long READY_SERVO8 = 0x05000D00790001L;

    private static final long READY_XP = 0x04000D00800001L;

    @Test
    void theRequireLinesOfTheScriptsDecideWhichAreOffered() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the wizard pane needs a display (xvfb-run)");
        // Both nodes use the same catalogue and category. Only the unique id differs, and with it
        // the list offered.
        assertThat(offeredScripts(READY_SERVO8)).containsExactly("Reset all servos", "Servo end positions and speed");
        assertThat(offeredScripts(READY_XP)).containsExactly("Name the ReadyXP");
    }

    /**
     * @return the scripts of the installed category "servo" the page offers for the node
     */
    private List<String> offeredScripts(long uniqueId) throws Exception {
        String catalogue = "classpath:data/nodescript/nodeScriptSources.xml";
        // A single source of kind installation, read from the catalogue file and keyed by its
        // NodeScriptSource.
        Map<NodeScriptSource, org.calnevan.schema.nodescriptsources.NodeScriptSources> sources = Map.of(
            new NodeScriptSource(ScriptSource.installation, catalogue),
            NodeScriptSourcesFactory.loadNodeScriptSources(catalogue));
        ApplicationContext context = new ApplicationContext();
        context.register("lang", "en");
        // Besides the unique id, the node gets address 1 and software version 1.0.0.
        Node node = new Node(new byte[] { 1 }, uniqueId);
        node.setSoftwareVersion(new SoftwareVersion(1, 0, 0));
        context.register("selectedWizardNode", new DefaultNode(node));

        PageList pages = new PageList();
        pages.append(new SelectCategoryPage(null, context, sources));
        SelectApplicationPage page =
            new SelectApplicationPage(null, context, sources, mock(SettingsService.class, RETURNS_DEEP_STUBS));
        pages.append(page);
        WizardDialogPane wizard = new WizardDialogPane();
        wizard.setPageList(pages);
        // initComponents builds the button panel, so the NEXT button can be looked up only after
        // this call.
        wizard.initComponents();

        ScriptInputParametersPageTest.find(pages.getPage(0), JRadioButton.class).get(0).doClick();
        ((JButton) wizard.getButtonPanel().getButtonByName(ButtonNames.NEXT)).doClick();

        // the second table is the one of the installation
        AbstractEmptyTable table = ScriptInputParametersPageTest.find(page, AbstractEmptyTable.class).get(1);
        // Column 0 holds NodeScriptData, and the cast throws if a row holds anything else.
        return IntStream.range(0, table.getRowCount())
            .mapToObj(row -> ((NodeScriptData) table.getValueAt(row, 0)).getApplication()).collect(Collectors.toList());
    }
}
