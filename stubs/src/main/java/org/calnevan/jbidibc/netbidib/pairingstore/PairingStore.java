// Stands in for the protocol library's netCalnevan pairing store: the unique ids of the partners this end is paired
// with, kept between runs.
package org.calnevan.jbidibc.netbidib.pairingstore;

import java.io.IOException;

public interface PairingStore {

    void load() throws IOException;

    void store() throws IOException;

    boolean isPaired(long partnerUniqueId);

    void setPaired(long partnerUniqueId, boolean paired);
}
