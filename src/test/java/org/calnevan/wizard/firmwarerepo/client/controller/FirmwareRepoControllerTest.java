/*
 * Checks that finishing a firmware download while no view is open still resets the service's
 * loaded flag but never reloads repository content. Both outcomes are verified with waiting,
 * because the controller's calls may arrive later.
 */
package org.calnevan.wizard.firmwarerepo.client.controller;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import org.calnevan.wizard.firmwarerepo.core.FirmwareRepoService;
import org.junit.jupiter.api.Test;

class FirmwareRepoControllerTest {

    @Test
    void downloadFinishedWithTheViewClosedLoadsNoContent() {
        FirmwareRepoService firmwareRepoService = mock(FirmwareRepoService.class);
        // no view is open, as after the view is closed during a download
        new FirmwareRepoController(null, null, null, null, firmwareRepoService).downloadFirmwareFinished();

        // timeout accepts the reset up to 2 s later; after(500).never() then keeps watching for
        // half a second, so a late reload would still fail the test.
        verify(firmwareRepoService, timeout(2000)).resetRepoLoadedFlag();
        verify(firmwareRepoService, after(500).never()).loadRepoContent(any(), any());
    }
}
