/*
 * Declares a callback contract that exposes an int minimum and an int maximum.
 */
package org.calnevan.wizard.client.common.view.validation;

public interface RangeValidationCallback {
    int getMinValue();

    int getMaxValue();
}
