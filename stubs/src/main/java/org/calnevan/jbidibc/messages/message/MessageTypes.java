// Stands in for the protocol library's message type numbers: requests of the host below 128, messages of the nodes
// from 128 on.
package org.calnevan.jbidibc.messages.message;

public interface MessageTypes {

    int MSG_NODETAB_GETALL = 11;

    int MSG_NODETAB_GETNEXT = 12;

    int MSG_FEATURE_GETALL = 16;

    int MSG_FEATURE_GETNEXT = 17;

    int MSG_VENDOR_SET = 21;

    int MSG_VENDOR_GET = 22;

    int MSG_STRING_GET = 25;

    /** to a booster: switch the track voltage off */
    int MSG_BOOST_OFF = 48;

    /** to a booster: switch the track voltage on */
    int MSG_BOOST_ON = 49;

    /** data: accessory number, aspect */
    int MSG_ACCESSORY_SET = 56;

    /** data: the command station state (CommandStationState ordinal) */
    int MSG_CS_SET_STATE = 98;

    /**
     * data: address (low, high byte), speed steps (SpeedStepsEnum code), active bits (bit 0 the speed, bits 1 to 5
     * the function groups F0-F4, F5-F8, F9-F12, F13-F20, F21-F28), direction (bit 7, 1 forward) and speed, the four
     * function bytes (see ConversionUtils)
     */
    int MSG_CS_DRIVE = 100;

    /** data: address (low, high byte), aspect, switch time */
    int MSG_CS_ACCESSORY = 101;

    /** data: query type (CsQueryTypeEnum code), address (low, high byte), 0 for all */
    int MSG_CS_QUERY = 103;

    /** data: count */
    int MSG_NODETAB_COUNT = 136;

    /** data: version, local address, unique id (7 bytes) */
    int MSG_NODETAB = 137;

    /** data: number */
    int MSG_NODE_NA = 138;

    /** data: number, value */
    int MSG_FEATURE = 144;

    /** data: number */
    int MSG_FEATURE_NA = 145;

    /** data: count */
    int MSG_FEATURE_COUNT = 146;

    /** data: namespace, index, length, characters */
    int MSG_STRING = 149;

    /** data: length and characters of the name, length and characters of the value */
    int MSG_VENDOR = 151;

    /** data: current in mA (low, high byte), voltage in 100 mV, temperature in degrees Celsius */
    int MSG_BOOST_DIAGNOSTIC = 178;

    /** data: 1 the track voltage is on, 0 off */
    int MSG_BOOST_STAT = 176;

    /** data: accessory number, aspect */
    int MSG_ACCESSORY_STATE = 184;

    /** data: the command station state (CommandStationState ordinal) */
    int MSG_CS_STATE = 225;

    /** data: address (low, high byte), acknowledge (DriveAcknowledge ordinal) */
    int MSG_CS_DRIVE_ACK = 226;

    /** data: address (low, high byte), coil on (1) or off (0), aspect */
    int MSG_CS_ACCESSORY_MANUAL = 230;

    /** data: address (low, high byte), speed steps, output active, direction and speed, the four function bytes */
    int MSG_CS_DRIVE_STATE = 234;
}
