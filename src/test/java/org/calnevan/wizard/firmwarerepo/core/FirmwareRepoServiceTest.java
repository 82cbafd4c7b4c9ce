/*
 * Runs FirmwareRepoService against a local HttpServer that serves a repository index and one
 * firmware file, with a temporary directory as the local repository. Loading filters the remote
 * content by status level. Downloading puts the file into a folder named after the manufacturer
 * and records it in a local index file. After the server stops and the loaded flag is reset, a
 * reload throws on the remote side but has already delivered the local index.
 */
package org.calnevan.wizard.firmwarerepo.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.calnevan.api.json.types.firmware.FirmwareRepository;
import org.calnevan.wizard.common.view.statusbar.StatusBar;
import org.calnevan.wizard.core.model.settings.MiscSettings;
import org.calnevan.wizard.firmwarerepo.config.FirmwareRepoSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirmwareRepoServiceTest {

    /**
     * Manufacturer 13, product 120, with one RELEASE and one BETA firmware. The index carries no
     * sha1, and its links are relative to the index URL, matching the server's /files context.
     */
    private static final String INDEX = """
        [ { "manufacturer": { "id": 13, "extendedId": 0, "name": "DIY" },
            "products": [ { "id": 120, "name": "XP", "firmwares": [
              { "version": "1.0", "state": "RELEASE", "link": "files/xp-1.0.zip", "filename": "xp-1.0.zip" },
              { "version": "1.1", "state": "BETA", "link": "files/xp-1.1.zip", "filename": "xp-1.1.zip" } ] } ] } ]
        """;

    @Test
    void downloadIsRecordedAndLocalContentOutlivesTheServer(@TempDir Path tempDir) throws Exception {
        byte[] firmware = "firmware".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/index.json", exchange -> {
            byte[] index = INDEX.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, index.length);
            exchange.getResponseBody().write(index);
            exchange.close();
        });
        server.createContext("/files/xp-1.0.zip", exchange -> {
            exchange.sendResponseHeaders(200, firmware.length);
            exchange.getResponseBody().write(firmware);
            exchange.close();
        });
        server.start();

        FirmwareRepoSettings settings = new FirmwareRepoSettings();
        settings.setLocation(tempDir.toString());
        settings.setRemoteLocation("http://127.0.0.1:" + server.getAddress().getPort() + "/index.json");
        FirmwareRepoService service = new FirmwareRepoService(settings, new MiscSettings(), new StatusBar(), false);
        List<FirmwareRepository> local = new ArrayList<>();
        List<FirmwareRepository> remote = new ArrayList<>();
        try {
            // Each list collects what its callback receives, so local and remote content can be
            // checked separately.
            service.loadRepoContent(local::addAll, remote::addAll);
            // the status level RELEASE leaves the beta firmware out
            assertThat(remote.get(0).getProducts().get(0).getFirmwares()).hasSize(1);

            // Passes the relative link from the index, manufacturer 13, extended id 0 and the file
            // name. The file must land in tempDir/13 with the served bytes.
            Path file = service.downloadFirmwareFileFromRemoteRepository("files/xp-1.0.zip", 13, 0, "xp-1.0.zip");
            assertThat(file).isEqualTo(tempDir.resolve("13/xp-1.0.zip")).hasBinaryContent(firmware);
        }
        finally {
            server.stop(0);
        }

        // Clearing the local list and resetting the flag make the next load fetch everything
        // again.
        local.clear();
        service.resetRepoLoadedFlag();
        // The server is gone, so the remote part throws. The local list is still filled, so local
        // content is handed over before the remote fetch.
        assertThatThrownBy(() -> service.loadRepoContent(local::addAll, remote::addAll))
            .isInstanceOf(RuntimeException.class);
        // The index had no sha1, so this value was computed from the downloaded bytes when the
        // download was recorded.
        assertThat(local.get(0).getProducts().get(0).getFirmwares().get(0).getSha1())
            .isEqualTo(DigestUtils.sha1Hex(firmware));
        // The local index is kept as a file under the repository location, which is why it
        // outlives the server.
        assertThat(Files.exists(tempDir.resolve(FirmwareRepoService.INDEX_FILENAME))).isTrue();
    }
}
