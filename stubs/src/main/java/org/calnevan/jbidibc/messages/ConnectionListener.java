// Stands in for the protocol library's connection listener: told when a connection opens, closes, stalls or reports
// its status.
package org.calnevan.jbidibc.messages;

import org.calnevan.jbidibc.messages.helpers.Context;

public interface ConnectionListener {

    void status(String messageKey, Context context);

    void opened(String port);

    void stall(boolean stall);

    void closed(String port);
}
