/*
 * Checks how CvSetCommand.parse treats the optional --V13:P209 selector and the --all flag
 * alongside the trailing number=value pairs. Each test parses one line into a fresh command with a
 * mocked ConsoleService, then checks three results: the selector (two elements or null), the
 * all-nodes flag, and the count of pairs. Together the four cases cover every pairing of selector
 * present or absent with --all present or absent.
 */
package org.calnevan.wizard.common.script.node;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import org.calnevan.wizard.api.service.console.ConsoleService;
import org.junit.jupiter.api.Test;

class CvSetCommandTest {

    @Test
    void parseTest() {

        final ConsoleService consoleService = mock(ConsoleService.class);

        final CvSetCommand<NodeScripting> command = new CvSetCommand<NodeScripting>(consoleService);

        command.parse("cvSet --V13:P209 1114=7 2=7");
        assertThat(command.getVidPid()).hasSize(2);
        // Without --all the all-nodes flag stays false even when a selector is given.
        assertThat(command.isProcessAllNodes()).isFalse();

        assertThat(command.getCvValues()).hasSize(2);
    }

    @Test
    void parseNoVidPidTest() {

        final ConsoleService consoleService = mock(ConsoleService.class);

        final CvSetCommand<NodeScripting> command = new CvSetCommand<NodeScripting>(consoleService);

        command.parse("cvSet 1114=7 2=7");
        // No selector yields null from getVidPid, not an empty result.
        assertThat(command.getVidPid()).isNull();
        assertThat(command.isProcessAllNodes()).isFalse();

        assertThat(command.getCvValues()).hasSize(2);
    }

    @Test
    void parseNoVidPidWithAllTest() {

        final ConsoleService consoleService = mock(ConsoleService.class);

        final CvSetCommand<NodeScripting> command = new CvSetCommand<NodeScripting>(consoleService);

        // --all may stand in place of a selector; the selector then stays null while the flag
        // turns true.
        command.parse("cvSet --all 1114=7 2=7");
        assertThat(command.getVidPid()).isNull();
        assertThat(command.isProcessAllNodes()).isTrue();

        assertThat(command.getCvValues()).hasSize(2);
    }

    @Test
    void parseWithAllTest() {

        final ConsoleService consoleService = mock(ConsoleService.class);

        final CvSetCommand<NodeScripting> command = new CvSetCommand<NodeScripting>(consoleService);

        // Selector and --all can appear together, in this order, and both are kept.
        command.parse("cvSet --V13:P209 --all 1114=7 2=7");
        assertThat(command.getVidPid()).hasSize(2);
        assertThat(command.isProcessAllNodes()).isTrue();

        assertThat(command.getCvValues()).hasSize(2);
    }
}
