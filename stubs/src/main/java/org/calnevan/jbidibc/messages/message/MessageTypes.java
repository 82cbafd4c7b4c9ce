// Stands in for the protocol library's message type numbers: requests of the host below 128, messages of the nodes
// from 128 on.
package org.calnevan.jbidibc.messages.message;

public interface MessageTypes {

    int MSG_SYS_GET_MAGIC = 1;

    int MSG_SYS_GET_P_VERSION = 2;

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

    /** data: capacity in bytes */
    int MSG_PKT_CAPACITY = 139;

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

    /** data: guest message of a guest node to the host, see CalnevanGuestMessage */
    int MSG_GUEST_REQ_SUBSCRIBE = 208;

    int MSG_GUEST_REQ_UNSUBSCRIBE = 209;

    int MSG_GUEST_REQ_SEND = 210;
}
