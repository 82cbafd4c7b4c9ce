/*
 * Checks QueryFeedbackAndExpectCommand.parse, which reads a port number and an expected
 * FeedbackPortStatus name and can also take --wait and --message options. The tests show that
 * --wait both sets the wait time and turns on the wait dialog, and that --message carries a quoted
 * text. Without options, the defaults are no dialog and a 60-second wait. The command name in the
 * script line, feedbackQueryState, differs from the class name, but parse accepts it.
 */
package org.calnevan.wizard.common.script.switching;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import org.calnevan.wizard.api.service.console.ConsoleService;
import org.calnevan.wizard.model.status.FeedbackPortStatus;
import org.junit.jupiter.api.Test;

class QueryFeedbackAndExpectCommandTest {

    @Test
    void parseTest() {

        final ConsoleService consoleService = mock(ConsoleService.class);

        final QueryFeedbackAndExpectCommand<PortScripting> command = new QueryFeedbackAndExpectCommand<PortScripting>(consoleService);

        command.parse("feedbackQueryState 5 OCCUPIED");
        // With no --wait option the dialog flag is false, yet getWaitSeconds still reports the
        // default of 60 rather than zero.
        assertThat(command.isShowWaitDialog()).isFalse();
        assertThat(command.getWaitSeconds()).isEqualTo(60);

        assertThat(command.getPortNum()).isEqualTo(5);
        assertThat(command.getExpectedPortStatus()).isEqualTo(FeedbackPortStatus.OCCUPIED);
    }

    @Test
    void parseWithWaitTest() {

        final ConsoleService consoleService = mock(ConsoleService.class);

        final QueryFeedbackAndExpectCommand<PortScripting> command = new QueryFeedbackAndExpectCommand<PortScripting>(consoleService);

        // Giving --wait=50 replaces the 60-second default with 50.
        command.parse("feedbackQueryState --wait=50 5 OCCUPIED");
        // The dialog is switched on just by --wait being present, with no separate flag needed.
        assertThat(command.isShowWaitDialog()).isTrue();
        assertThat(command.getWaitSeconds()).isEqualTo(50);

        assertThat(command.getPortNum()).isEqualTo(5);
        assertThat(command.getExpectedPortStatus()).isEqualTo(FeedbackPortStatus.OCCUPIED);
    }

    @Test
    void parseWithWaitAndMessageTest() {

        final ConsoleService consoleService = mock(ConsoleService.class);

        final QueryFeedbackAndExpectCommand<PortScripting> command = new QueryFeedbackAndExpectCommand<PortScripting>(consoleService);

        // The message's double quotes are stripped and its inner spaces kept, and the positional
        // port and status after it are still read.
        command.parse("feedbackQueryState --wait=50 --message=\"Press the red button on the device!\" 5 OCCUPIED");
        assertThat(command.isShowWaitDialog()).isTrue();
        assertThat(command.getWaitSeconds()).isEqualTo(50);
        assertThat(command.getDialogMessage()).isEqualTo("Press the red button on the device!");

        assertThat(command.getPortNum()).isEqualTo(5);
        // The status word OCCUPIED is mapped by name onto the FeedbackPortStatus enum constant.
        assertThat(command.getExpectedPortStatus()).isEqualTo(FeedbackPortStatus.OCCUPIED);
    }
}
