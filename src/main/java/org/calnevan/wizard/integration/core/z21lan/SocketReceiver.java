/*
 * Runnable receiver contract: it is started and stopped, told when a client socket closes, and it
 * forwards command station, booster and loco list changes.
 */
package org.calnevan.wizard.integration.core.z21lan;

import java.net.Socket;

import org.calnevan.wizard.api.notification.LocoListChangeAction;
import org.calnevan.wizard.model.status.BoosterStatus;
import org.calnevan.wizard.model.status.CommandStationStatus;

public interface SocketReceiver extends Runnable {
    void start();
    void stop();
    void signalSocketClosed(Socket socket);
    void publishCommandStationState(CommandStationStatus commandStationState);
    void publishBoosterState(BoosterStatus boosterStatus);
    void processLocoListChangeAction(LocoListChangeAction locoListChangeAction);
}
