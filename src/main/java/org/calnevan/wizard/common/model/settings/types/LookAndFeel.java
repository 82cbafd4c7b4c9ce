/*
 * The two look-and-feel choices the settings can hold.
 */
package org.calnevan.wizard.common.model.settings.types;

public enum LookAndFeel {
    SYSTEM, CROSS_PLATFORM;
}
