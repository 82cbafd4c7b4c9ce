// Stands in for the protocol library's logger interface: the library logs through it to the program's logger.
package org.calnevan.jbidibc.messages.logger;

public interface Logger {

    void debug(String format, Object... arguments);

    void info(String format, Object... arguments);

    void warn(String format, Object... arguments);

    void error(String format, Object... arguments);
}
