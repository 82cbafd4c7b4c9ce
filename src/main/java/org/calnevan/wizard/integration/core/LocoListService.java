package org.calnevan.wizard.integration.core;

import org.calnevan.wizard.model.locolist.LocoListModel;

/**
 * Gives the Z21 receiver the locos of the command station it serves.
 */
public interface LocoListService {

    /**
     * @return the loco with the address, added to the loco list if it was not there
     */
    LocoListModel getOrCreateLoco(int locoAddress);
}
