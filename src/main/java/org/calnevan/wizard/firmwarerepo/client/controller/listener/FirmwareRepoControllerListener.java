/*
 * Controller callbacks: the view closed, download a firmware model's file and return its path, and
 * downloading finished.
 */
package org.calnevan.wizard.firmwarerepo.client.controller.listener;

import java.nio.file.Path;

import org.calnevan.wizard.firmwarerepo.client.model.FirmwareModel;

public interface FirmwareRepoControllerListener {

    void viewClosed();

    Path downloadFirmware(final FirmwareModel firmwareModel);

    void downloadFirmwareFinished();
}
