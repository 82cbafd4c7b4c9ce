/*
 * Maps each day to its node value, Monday 0 through Sunday 6, with ALL as 7 for every day.
 */
package org.calnevan.wizard.api.model;

/**
 * The days on which a macro with a time start condition runs, with the value a node takes.
 */
public enum MacroRepeatDay {
    MONDAY(0), TUESDAY(1), WEDNESDAY(2), THURSDAY(3), FRIDAY(4), SATURDAY(5), SUNDAY(6), ALL(7);

    private final int value;

    MacroRepeatDay(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
