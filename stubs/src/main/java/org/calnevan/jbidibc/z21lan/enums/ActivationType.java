// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.enums.ActivationType): the A bit of LAN_X_SET_TURNOUT.
package org.calnevan.jbidibc.z21lan.enums;

public enum ActivationType {
    DEACTIVATE, ACTIVATE;
}
