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

    /** data: namespace, index, length, characters */
    int MSG_STRING_SET = 26;

    /** data: accessory, aspect */
    int MSG_ACCESSORY_SET = 56;

    /** data: accessory */
    int MSG_ACCESSORY_GET = 57;

    /** data: port type, port number */
    int MSG_LC_PORT_QUERY = 66;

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

    /** data: accessory, aspect, execution state (one of ACCESSORY_EXECUTION_*) */
    int MSG_ACCESSORY_STATE = 184;

    /** data: port type, port number, port state */
    int MSG_LC_STAT = 192;

    /** the accessory has reached its aspect */
    int ACCESSORY_EXECUTION_SUCCESSFUL = 0;

    /** the accessory is moving to its aspect */
    int ACCESSORY_EXECUTION_RUNNING = 1;

    /** the accessory or aspect does not exist or failed */
    int ACCESSORY_EXECUTION_ERROR = 0x80;

    /** port type of the input ports */
    int LC_PORT_TYPE_INPUT = 15;
}
