// Stands in for the protocol library's message type numbers: requests of the host below 128, messages of the nodes
// from 128 on.
package org.calnevan.jbidibc.messages.message;

public interface MessageTypes {

    int MSG_SYS_GET_MAGIC = 1;

    int MSG_SYS_GET_P_VERSION = 2;

    int MSG_SYS_ENABLE = 3;

    int MSG_SYS_GET_UNIQUE_ID = 5;

    int MSG_SYS_GET_SW_VERSION = 6;

    /** data: marker */
    int MSG_SYS_PING = 7;

    /** data: 0 = off, 1 = on */
    int MSG_SYS_IDENTIFY = 8;

    int MSG_GET_PKT_CAPACITY = 10;

    int MSG_NODETAB_GETALL = 11;

    int MSG_NODETAB_GETNEXT = 12;

    int MSG_SYS_GET_ERROR = 14;

    int MSG_FEATURE_GETALL = 16;

    int MSG_FEATURE_GETNEXT = 17;

    /** data: number */
    int MSG_FEATURE_GET = 18;

    /** data: number, value */
    int MSG_FEATURE_SET = 19;

    int MSG_VENDOR_SET = 21;

    int MSG_VENDOR_GET = 22;

    int MSG_STRING_GET = 25;

    /** data: namespace, index, length, characters */
    int MSG_STRING_SET = 26;

    /** data: first detector, end of the range (excluded) */
    int MSG_BM_GET_RANGE = 32;

    int MSG_BM_GET_CONFIDENCE = 37;

    int MSG_BOOST_OFF = 48;

    int MSG_BOOST_ON = 49;

    int MSG_BOOST_QUERY = 50;

    /** data: accessory number, aspect */
    int MSG_ACCESSORY_SET = 56;

    /** data: accessory number */
    int MSG_ACCESSORY_GET = 57;

    /** data: accessory number, parameter number */
    int MSG_ACCESSORY_PARA_GET = 59;

    /**
     * data: none, or port type mask, first port and end of the range (see LcPortQueryAllMessage); the node answers
     * MSG_LC_STAT for each of its ports, then MSG_LC_NA with port type 255
     */
    int MSG_LC_PORT_QUERY_ALL = 63;

    /** data: port type, port number, status */
    int MSG_LC_OUTPUT = 64;

    /** data, optional: the port bytes of the first port and of the end of the range (excluded) */
    int MSG_LC_CONFIGX_GET_ALL = 69;

    /** data: the port bytes, then each configuration key with its value (see LcConfigX) */
    int MSG_LC_CONFIGX_SET = 70;

    /** data: macro number, step number */
    int MSG_LC_MACRO_GET = 74;

    /** data: macro number, parameter index */
    int MSG_LC_MACRO_PARA_GET = 76;

    /** data: state code */
    int MSG_CS_SET_STATE = 98;

    /**
     * data: address (low, high byte), speed steps (0: 14, 2: 28, 3: 128), output active (bit 0: speed, bit 1 + n:
     * function group n), speed (bit 7: forward), functions F0 and F1-F4 (bit 4: F0), F5-F12, F13-F20, F21-F28
     */
    int MSG_CS_DRIVE = 100;

    /**
     * data: address (low, high byte), control (bit 7: timing by the output unit, bit 5: coil on, bits 0-4: aspect),
     * time (bit 7: unit of 1 s, else 100 ms; bits 0-6: count)
     */
    int MSG_CS_ACCESSORY = 101;

    /** data: query type, address (low, high byte) */
    int MSG_CS_QUERY = 103;

    /** data: guest message of the host to a guest node, see CalnevanGuestMessage */
    int MSG_GUEST_RESP_SUBSCRIPTION_COUNT = 120;

    int MSG_GUEST_RESP_SUBSCRIPTION = 121;

    int MSG_GUEST_RESP_SENT = 122;

    int MSG_GUEST_RESP_NOTIFY = 123;

    /** data: magic (low, high byte) */
    int MSG_SYS_MAGIC = 129;

    /** data: marker */
    int MSG_SYS_PONG = 130;

    /** data: minor, major */
    int MSG_SYS_P_VERSION = 131;

    /** data: unique id (7 bytes) */
    int MSG_SYS_UNIQUE_ID = 132;

    /** data: major, minor, micro */
    int MSG_SYS_SW_VERSION = 133;

    /** data: error code, reason */
    int MSG_SYS_ERROR = 134;

    /** data: 0 = off, 1 = on */
    int MSG_SYS_IDENTIFY_STATE = 135;

    /** data: count */
    int MSG_NODETAB_COUNT = 136;

    /** data: version, local address, unique id (7 bytes) */
    int MSG_NODETAB = 137;

    /** data: number */
    int MSG_NODE_NA = 138;

    /** data: capacity in bytes */
    int MSG_PKT_CAPACITY = 139;

    /** data: node table version, local address, unique id (7 bytes) */
    int MSG_NODE_LOST = 140;

    /** data: node table version, local address, unique id (7 bytes) */
    int MSG_NODE_NEW = 141;

    /** data: 1 = the node stalls, 0 = it no longer stalls */
    int MSG_STALL = 143;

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

    /** data: detector number, timestamp (low, high byte, optional) */
    int MSG_BM_OCC = 160;

    /** data: detector number, timestamp (low, high byte, optional) */
    int MSG_BM_FREE = 161;

    /** data: first detector, number of detectors, one bit per detector (first detector in bit 0) */
    int MSG_BM_MULTIPLE = 162;

    /** data: invalid, freeze, no signal */
    int MSG_BM_CONFIDENCE = 165;

    /** data: state code */
    int MSG_BOOST_STAT = 176;

    /** data: current in mA (low, high byte), voltage in 100 mV, temperature in degrees Celsius */
    int MSG_BOOST_DIAGNOSTIC = 178;

    /** data: accessory number, aspect, number of aspects, execution state, wait time */
    int MSG_ACCESSORY_STATE = 184;

    /** data: accessory number, parameter number, values */
    int MSG_ACCESSORY_PARA = 185;

    /** data: port type, port number, status */
    int MSG_LC_STAT = 192;

    /** data: port type, port number of a port the node does not have */
    int MSG_LC_NA = 193;

    /** data: the port bytes, then each configuration key with its value (see LcConfigX) */
    int MSG_LC_CONFIGX = 198;

    /** data: macro number, step number, delay, port type, port number, port status */
    int MSG_LC_MACRO = 200;

    /** data: macro number, parameter index, 4 values */
    int MSG_LC_MACRO_PARA = 201;

    /** data: guest message of a guest node to the host, see CalnevanGuestMessage */
    int MSG_GUEST_REQ_SUBSCRIBE = 208;

    int MSG_GUEST_REQ_UNSUBSCRIBE = 209;

    int MSG_GUEST_REQ_SEND = 210;

    /** data: state code */
    int MSG_CS_STATE = 225;

    /** data: address (low, high byte), acknowledge */
    int MSG_CS_DRIVE_ACK = 226;

    /** data: the drive state (see DriveState) that a manual control set */
    int MSG_CS_DRIVE_MANUAL = 229;

    /** data: address (low, high byte), control as in MSG_CS_ACCESSORY */
    int MSG_CS_ACCESSORY_MANUAL = 230;

    /**
     * data: op code (the type of the request that the state answers: MSG_CS_DRIVE or MSG_CS_QUERY), then the drive
     * state: address (low, high byte), speed steps, output active, speed and functions as in MSG_CS_DRIVE
     */
    int MSG_CS_DRIVE_STATE = 234;

    int MSG_LOCAL_PONG = 241;
}
