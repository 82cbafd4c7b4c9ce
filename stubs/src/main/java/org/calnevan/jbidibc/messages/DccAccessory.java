// Stands in for the protocol library's DCC accessory type; the program uses it only as the cell class of DCC
// accessory address cells, by which the tables pick their editor and renderer.
package org.calnevan.jbidibc.messages;

public final class DccAccessory {

    private DccAccessory() {
    }
}
