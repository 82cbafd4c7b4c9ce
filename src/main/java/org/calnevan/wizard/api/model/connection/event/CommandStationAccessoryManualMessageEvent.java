/*
 * Carries what the command station reports for one accessory command: the decoder address it went
 * to, whether the coil was activated, and the aspect number, all fixed at construction.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.AddressData;
import org.calnevan.jbidibc.messages.enums.ActivateCoilEnum;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * A DCC accessory command that a command station reports it has sent on the track.
 */
public class CommandStationAccessoryManualMessageEvent extends AbstractMessageEvent {

    private final AddressData decoderAddress;

    private final ActivateCoilEnum activate;

    private final int aspect;

    public CommandStationAccessoryManualMessageEvent(String connectionId, byte[] address, int messageType,
        AddressData decoderAddress, ActivateCoilEnum activate, int aspect) {
        super(connectionId, address, messageType);
        this.decoderAddress = decoderAddress;
        this.activate = activate;
        this.aspect = aspect;
    }

    public AddressData getDecoderAddress() {
        return decoderAddress;
    }

    public ActivateCoilEnum getActivate() {
        return activate;
    }

    public int getAspect() {
        return aspect;
    }
}
