// Stands in for the protocol library's DCC aspect type; the program uses it only as the cell class under which a
// renderer of DCC aspect cells is registered.
package org.calnevan.jbidibc.messages;

public final class DccAspect {

    private DccAspect() {
    }
}
