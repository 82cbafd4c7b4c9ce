/*
 * Only the number is stored, and it is read through getId. The other getters return constant
 * values and ignore their arguments, so a step index of any value, even a negative one, gives
 * null.
 */
package org.calnevan.wizard.api.model;

import java.util.Collection;
import java.util.Collections;

import org.calnevan.wizard.api.model.function.Function;

/**
 * A macro of a node: a sequence of port actions that the node runs. A macro holds only its number: it has no steps,
 * speed and cycles 0 and no start conditions.
 */
public class Macro {

    private final int id;

    public Macro(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @return the function of the step, {@code null} as no step is read
     */
    public Function<?> getFunction(int step) {
        return null;
    }

    public int getSpeed() {
        return 0;
    }

    public int getCycles() {
        return 0;
    }

    public Collection<StartCondition> getStartConditions() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        // Shows only the number, the one state the macro has.
        return "Macro[id=" + id + "]";
    }
}
