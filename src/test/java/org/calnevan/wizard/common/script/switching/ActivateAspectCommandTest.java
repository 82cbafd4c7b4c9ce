/*
 * Checks ActivateAspectCommand.parse, which turns number=value pairs into a task list after an
 * optional selector and an optional --all flag. Besides the selector and flag cases, one test
 * shows how a malformed pair is handled. A mocked ConsoleService is passed in only because the
 * constructor takes one.
 */
package org.calnevan.wizard.common.script.switching;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import org.calnevan.wizard.api.service.console.ConsoleService;
import org.junit.jupiter.api.Test;

class ActivateAspectCommandTest {

    @Test
    void parseTest() {

        final ConsoleService consoleService = mock(ConsoleService.class);

        final ActivateAspectCommand command = new ActivateAspectCommand(consoleService);
        command.parse("activateAspect --V13:P209 1=7 2=7");
        assertThat(command.getVidPid()).hasSize(2);
        assertThat(command.isProcessAllNodes()).isFalse();

        assertThat(command.getTaskList()).hasSize(2);
    }

    @Test
    void parseWithAllTest() {

        final ConsoleService consoleService = mock(ConsoleService.class);

        final ActivateAspectCommand command = new ActivateAspectCommand(consoleService);
        command.parse("activateAspect --V13:P209 --all 1=7 2=7");
        assertThat(command.getVidPid()).hasSize(2);
        assertThat(command.isProcessAllNodes()).isTrue();

        assertThat(command.getTaskList()).hasSize(2);
    }

    @Test
    void parseWithInvalidTest() {

        final ConsoleService consoleService = mock(ConsoleService.class);

        final ActivateAspectCommand command = new ActivateAspectCommand(consoleService);
        // The pair 2=a has a non-numeric value.
        command.parse("activateAspect --V13:P209 --all 1=7 2=a");
        assertThat(command.getVidPid()).hasSize(2);
        assertThat(command.isProcessAllNodes()).isTrue();

        // The bad pair is dropped silently rather than failing the parse, so only 1=7 remains: two
        // pairs in, one task out.
        assertThat(command.getTaskList()).hasSize(1);
    }

    @Test
    void parseNoVidPidTest() {

        final ConsoleService consoleService = mock(ConsoleService.class);

        final ActivateAspectCommand command = new ActivateAspectCommand(consoleService);
        command.parse("activateAspect 1=7 2=7");
        // No selector gives null here too, and --all stays false by default.
        assertThat(command.getVidPid()).isNull();
        assertThat(command.isProcessAllNodes()).isFalse();

        assertThat(command.getTaskList()).hasSize(2);
    }
}
