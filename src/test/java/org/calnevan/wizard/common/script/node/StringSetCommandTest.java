/*
 * Checks that StringSetCommand.parse reads the named --namespace, --index and --value options as
 * well as the leading selector. The two tests differ only in how the value is written: bare with
 * an embedded space, or wrapped in double quotes. Both must produce the same string.
 */
package org.calnevan.wizard.common.script.node;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import org.calnevan.wizard.api.service.console.ConsoleService;
import org.junit.jupiter.api.Test;

public class StringSetCommandTest {

    @Test
    void parseStringTest() {

        final ConsoleService consoleService = mock(ConsoleService.class);

        final StringSetCommand<NodeScripting> command = new StringSetCommand<>(consoleService);

        // The unquoted value holds a space, yet the whole rest of the line, "Hello CalneVan", must
        // become the value rather than only its first word.
        command.parse("stringSet --V13:P209 --namespace=2 --index=1 --value=Hello CalneVan");
        assertThat(command.getVidPid()).hasSize(2);
        assertThat(command.isProcessAllNodes()).isFalse();

        assertThat(command.getNamespace()).isEqualTo(2);
        assertThat(command.getIndex()).isEqualTo(1);
        assertThat(command.getValue()).isEqualTo("Hello CalneVan");
    }

    @Test
    void parseString2Test() {

        final ConsoleService consoleService = mock(ConsoleService.class);

        final StringSetCommand<NodeScripting> command = new StringSetCommand<>(consoleService);

        // Here the surrounding double quotes must be stripped, so the result matches the unquoted
        // case exactly.
        command.parse("stringSet --V13:P209 --namespace=2 --index=1 --value=\"Hello CalneVan\"");
        assertThat(command.getVidPid()).hasSize(2);
        assertThat(command.isProcessAllNodes()).isFalse();

        assertThat(command.getNamespace()).isEqualTo(2);
        assertThat(command.getIndex()).isEqualTo(1);
        assertThat(command.getValue()).isEqualTo("Hello CalneVan");
    }
}
