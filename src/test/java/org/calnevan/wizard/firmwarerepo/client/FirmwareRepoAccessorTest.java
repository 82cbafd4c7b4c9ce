/*
 * Starts a JDK HttpServer on a free loopback port that serves one fixed byte body, downloads that
 * body through FirmwareRepoAccessor into a temporary directory, and compares the file's bytes. The
 * same accessor is then pointed at a path the server has no context for, and the error response it
 * gets must surface as a RuntimeException.
 */
package org.calnevan.wizard.firmwarerepo.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirmwareRepoAccessorTest {

    @Test
    void downloadWritesTheFile(@TempDir Path tempDir) throws Exception {
        byte[] content = "firmware".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, so the base URL is built from the port the
        // started server reports rather than from a fixed number.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/fw.zip", exchange -> {
            exchange.sendResponseHeaders(200, content.length);
            exchange.getResponseBody().write(content);
            exchange.close();
        });
        server.start();
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The parent directory 13 does not exist yet under the temp directory, so the download
            // has to create missing parent directories before the read below can succeed.
            File target = tempDir.resolve("13/fw.zip").toFile();
            FirmwareRepoAccessor accessor = new FirmwareRepoAccessor();

            accessor.downloadFirmwareFileFromRemoteRepository(baseUrl + "/files/fw.zip", target);

            assertThat(Files.readAllBytes(target.toPath())).isEqualTo(content);
            // an error page is not taken as a repository index
            assertThatThrownBy(() -> accessor.getFirmwareRemoteRepositories(baseUrl + "/index.json"))
                .isInstanceOf(RuntimeException.class);
        }
        finally {
            // In the finally block, so the server stops and frees its port even when an assertion
            // fails; 0 means no delay for open exchanges.
            server.stop(0);
        }
    }
}
