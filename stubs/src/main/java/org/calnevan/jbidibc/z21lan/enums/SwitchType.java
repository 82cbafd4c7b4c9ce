// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.enums.SwitchType): the TT bits of LAN_X_SET_LOCO_FUNCTION.
package org.calnevan.jbidibc.z21lan.enums;

/**
 * In the order of the wire value: 0 off, 1 on, 2 toggle.
 */
public enum SwitchType {
    OFF, ON, TOGGLE;
}
