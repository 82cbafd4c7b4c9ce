// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.enums.TurnoutState): the ZZ bits of LAN_X_TURNOUT_INFO.
package org.calnevan.jbidibc.z21lan.enums;

/**
 * In the order of the wire value: 0 not switched yet, 1 output P0, 2 output P1.
 */
public enum TurnoutState {
    PENDING, P0, P1;
}
