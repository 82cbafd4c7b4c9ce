/*
 * ArrayList of loco entries with update-or-add by address and lookup by address. LocoListModel
 * compares by address, which is what lets update find the entry to replace.
 */
package org.calnevan.wizard.model.locolist;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * The locos of a command station.
 */
public class LocoArrayListModel extends ArrayList<LocoListModel> {
    private static final long serialVersionUID = 1L;

    public LocoArrayListModel(List<LocoListModel> locos) {
        // The ArrayList copy constructor copies the given list, so later changes to that list do
        // not affect this one.
        super(locos);
    }

    /**
     * Replaces the loco with the same address, or adds the loco if the list has none.
     */
    public void update(LocoListModel loco) {
        // indexOf uses equals, which compares addresses only, so a new object with the same
        // address replaces the old one.
        int index = indexOf(loco);
        if (index > -1) {
            set(index, loco);
        }
        else {
            add(loco);
        }
    }

    /**
     * @return the result of found for the loco with the address, else the result of notFound for the address
     */
    public <T> T findByAddress(int address, Function<LocoListModel, T> found, IntFunction<T> notFound) {
        // Only the first match counts. Example: if address 3 is absent, the result is
        // notFound.apply(3).
        return stream().filter(loco -> loco.getAddress() == address).findFirst().map(found)
            .orElseGet(() -> notFound.apply(address));
    }
}
