// Stands in for the protocol library's role of a netCalnevan server: the server poses as the interface node of a bus.
package org.calnevan.jbidibc.netbidib.server;

public enum RoleTypeEnum {
    INTERFACE
}
