/*
 * Repeat intervals in declared order; no value is attached, so ordinal() is their only number.
 */
package org.calnevan.wizard.api.model;

/**
 * How often a macro with a time start condition runs on its days.
 */
public enum MacroRepeatTime {
    NONE, MINUTELY, QUARTER_HOURLY, HALF_HOURLY, HOURLY, WORKING_HOURLY
}
