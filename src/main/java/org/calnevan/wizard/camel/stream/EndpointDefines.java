/*
 * Shared names for the Camel message endpoint and for a connection id header.
 */
package org.calnevan.wizard.camel.stream;

public interface EndpointDefines {

    String DIRECT_CALNEVAN_MESSAGES = "direct:bidibmessages";

    String HEADER_CONNECTION_ID = "connectionId";
}
