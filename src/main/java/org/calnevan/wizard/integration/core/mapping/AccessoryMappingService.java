package org.calnevan.wizard.integration.core.mapping;

import org.calnevan.wizard.integration.core.AccessoryMappingPublisher;

public interface AccessoryMappingService {

    void start();

    void stop();

    /**
     * Publishes every mapped CalneVan aspect for the DCC address and aspect, or runs
     * noMatchFoundCallback when none is mapped.
     */
    void processMapping(int dccAccessoryAddress, int aspectNumber, final AccessoryMappingPublisher publisher,
        final Runnable noMatchFoundCallback);
}
