package org.calnevan.wizard.integration.core.z21lan;

import java.net.Socket;

import org.calnevan.jbidibc.messages.enums.CommandStationState;
import org.calnevan.wizard.model.status.BoosterStatus;

/**
 * Extends Runnable so an instance can be handed to a thread or executor to run.
 */
public interface SocketReceiver extends Runnable {
    void send(byte[] data);
    void start();
    void stop();
    void signalSocketClosed(Socket socket);
    void publishCommandStationState(CommandStationState commandStationState);
    void publishBoosterState(BoosterStatus boosterStatus);
}
