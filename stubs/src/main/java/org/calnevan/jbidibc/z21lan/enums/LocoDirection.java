// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.enums.LocoDirection): the R bit of the loco speed byte.
package org.calnevan.jbidibc.z21lan.enums;

public enum LocoDirection {
    BACKWARDS, FORWARDS;
}
