/*
 * Checks ActivateAndWaitForAspectCommand.parse on lines that hold an optional selector, an
 * optional --all flag, one or more number=value tasks, an expected result word and two trailing
 * numbers. Each test asserts the selector, the all-nodes flag, the task count and the expected
 * result. The two trailing numbers (500 200) are parsed but never asserted here. The type is used
 * without a generic argument, unlike the node commands.
 */
package org.calnevan.wizard.common.script.switching;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import org.calnevan.wizard.api.service.console.ConsoleService;
import org.junit.jupiter.api.Test;

class ActivateAndWaitForAspectCommandTest {

    @Test
    void parseTest() {

        final ConsoleService consoleService = mock(ConsoleService.class);

        final ActivateAndWaitForAspectCommand command = new ActivateAndWaitForAspectCommand(consoleService);
        // With one task pair, the parser must still stop collecting tasks at SUCCESSFUL, so the
        // count is 1 and SUCCESSFUL becomes the expected result.
        command.parse("activateAndWaitForAspect --V13:P209 1=7 SUCCESSFUL 500 200");
        assertThat(command.getVidPid()).hasSize(2);
        assertThat(command.isProcessAllNodes()).isFalse();

        assertThat(command.getTaskList()).hasSize(1);

        assertThat(command.getExpectedResult()).isEqualTo("SUCCESSFUL");
    }

    @Test
    void parseWithAllTest() {

        final ConsoleService consoleService = mock(ConsoleService.class);

        final ActivateAndWaitForAspectCommand command = new ActivateAndWaitForAspectCommand(consoleService);
        command.parse("activateAndWaitForAspect --V13:P209 --all 1=7 SUCCESSFUL 500 200");
        assertThat(command.getVidPid()).hasSize(2);
        assertThat(command.isProcessAllNodes()).isTrue();

        assertThat(command.getTaskList()).hasSize(1);

        assertThat(command.getExpectedResult()).isEqualTo("SUCCESSFUL");
    }

    @Test
    void parseNoPidTest() {

        final ConsoleService consoleService = mock(ConsoleService.class);

        final ActivateAndWaitForAspectCommand command = new ActivateAndWaitForAspectCommand(consoleService);
        // With two pairs and no selector, both pairs count as tasks and getVidPid is null.
        command.parse("activateAndWaitForAspect 1=7 2=5 SUCCESSFUL 500 200");
        assertThat(command.getVidPid()).isNull();
        assertThat(command.isProcessAllNodes()).isFalse();

        assertThat(command.getTaskList()).hasSize(2);

        assertThat(command.getExpectedResult()).isEqualTo("SUCCESSFUL");
    }

    @Test
    void parseNoPidAllTest() {

        final ConsoleService consoleService = mock(ConsoleService.class);

        final ActivateAndWaitForAspectCommand command = new ActivateAndWaitForAspectCommand(consoleService);
        // --all without a selector sets the flag while getVidPid stays null.
        command.parse("activateAndWaitForAspect --all 1=7 2=5 SUCCESSFUL 500 200");
        assertThat(command.getVidPid()).isNull();
        assertThat(command.isProcessAllNodes()).isTrue();

        assertThat(command.getTaskList()).hasSize(2);

        assertThat(command.getExpectedResult()).isEqualTo("SUCCESSFUL");
    }

}
