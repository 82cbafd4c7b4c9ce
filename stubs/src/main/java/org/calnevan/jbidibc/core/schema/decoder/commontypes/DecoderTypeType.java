// Stands in for the protocol library's schema type DecoderTypeType: the kind of a decoder in the user's device list.
package org.calnevan.jbidibc.core.schema.decoder.commontypes;

public enum DecoderTypeType {
    LOCO, CAR;
}
