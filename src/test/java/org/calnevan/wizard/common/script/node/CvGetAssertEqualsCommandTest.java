/*
 * Checks that CvGetAssertEqualsCommand.parse reads a script line into an optional --V13:P209 style
 * selector and a list of number=value pairs. The mocked ConsoleService is there only to satisfy
 * the constructor.
 */
package org.calnevan.wizard.common.script.node;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import org.calnevan.wizard.api.service.console.ConsoleService;
import org.junit.jupiter.api.Test;

class CvGetAssertEqualsCommandTest {

    @Test
    void parseTest() {

        final ConsoleService consoleService = mock(ConsoleService.class);

        final CvGetAssertEqualsCommand<NodeScripting> command = new CvGetAssertEqualsCommand<NodeScripting>(consoleService);

        command.parse("cvGetAssertEquals --V13:P209 1114=7 2=7");
        // The one --V13:P209 token must come back as a two-element selector.
        assertThat(command.getVidPid()).hasSize(2);

        assertThat(command.getCvValues()).hasSize(2);
    }

    @Test
    void parseNoVidPidTest() {

        final ConsoleService consoleService = mock(ConsoleService.class);

        final CvGetAssertEqualsCommand<NodeScripting> command = new CvGetAssertEqualsCommand<NodeScripting>(consoleService);

        command.parse("cvGetAssertEquals 1114=7 2=7");
        // With no selector token, getVidPid returns null rather than an empty collection, while
        // the pairs are still read.
        assertThat(command.getVidPid()).isNull();

        assertThat(command.getCvValues()).hasSize(2);
    }
}
