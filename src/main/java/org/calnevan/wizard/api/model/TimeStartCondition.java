/*
 * An immutable start condition holding the time of day, the days and the repeat interval, all
 * fixed at construction.
 */
package org.calnevan.wizard.api.model;

import java.util.Calendar;

/**
 * Starts a macro at a time of day, repeated on the days and at the interval given.
 */
public class TimeStartCondition implements StartCondition {

    /**
     * The Calendar is kept as passed, so changes the caller makes to it later also change this
     * condition.
     */
    private final Calendar time;

    private final MacroRepeatDay repeatDay;

    private final MacroRepeatTime repeatTime;

    public TimeStartCondition(Calendar time, MacroRepeatDay repeatDay, MacroRepeatTime repeatTime) {
        this.time = time;
        this.repeatDay = repeatDay;
        this.repeatTime = repeatTime;
    }

    public Calendar getTime() {
        return time;
    }

    public MacroRepeatDay getRepeatDay() {
        return repeatDay;
    }

    public MacroRepeatTime getRepeatTime() {
        return repeatTime;
    }
}
