/*
 * Checks that the map returned by getStoredStrings, passed back into setStoredStrings, leaves
 * entries 0 and 1 unchanged.
 */
package org.calnevan.wizard.model.stringdata;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;

class StoredStringsImplTest {

    @Test
    void storedStringsSetFromTheirOwnViewAreKept() {
        StoredStringsImpl storedStrings = new StoredStringsImpl(0);
        storedStrings.setStoredStrings(Map.of(0, "ReadyXP", 1, "Left"));

        storedStrings.setStoredStrings(storedStrings.getStoredStrings());

        assertThat(storedStrings.getStoredStrings()).isEqualTo(Map.of(0, "ReadyXP", 1, "Left"));
    }
}
