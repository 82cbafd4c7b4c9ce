// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.enums.SetTurnoutState): the P bit of LAN_X_SET_TURNOUT (output 1 or 2).
package org.calnevan.jbidibc.z21lan.enums;

public enum SetTurnoutState {
    P0, P1;
}
