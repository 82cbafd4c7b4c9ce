// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.Z21RequestHandler): receives the
// requests that Z21RequestFactory decoded.
package org.calnevan.jbidibc.z21lan;

import org.calnevan.jbidibc.z21lan.message.AbstractZ21LanMessage;
import org.calnevan.jbidibc.z21lan.message.Z21LanLogOff;
import org.calnevan.jbidibc.z21lan.message.Z21LanXPacket;

public interface Z21RequestHandler {

    void handle(AbstractZ21LanMessage lanMessage, ClientInfo clientInfo);

    void handle(Z21LanXPacket xPacket, ClientInfo clientInfo);

    void handle(Z21LanLogOff logOff, ClientInfo clientInfo);
}
