/*
 * Loads lists of firmware repository descriptions from JSON, fetched over HTTP or read from a
 * local file, and downloads a single firmware file to disk. Both HTTP paths build a GET request
 * with the same timeouts and send it through a proxy whenever ProxyUtils returns one for that URL.
 * JSON is bound with an ObjectMapper that has the Jdk8 and JavaTime modules registered, so
 * Optional and java.time fields in FirmwareRepository can be read. Each IOException is logged and
 * rethrown as an unchecked RuntimeException whose message names the URL or file.
 */
package org.calnevan.wizard.firmwarerepo.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.fluent.Content;
import org.apache.http.client.fluent.Request;
import org.calnevan.api.json.types.firmware.FirmwareRepository;
import org.calnevan.wizard.firmwarerepo.core.ProxyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareRepoAccessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(FirmwareRepoAccessor.class);

    public List<FirmwareRepository> getFirmwareRemoteRepositories(String url) {
        List<FirmwareRepository> firmwareRepositories = null;

        try {
            // Both timeouts are in milliseconds, so a slow or unreachable host fails after about 5
            // seconds instead of blocking.
            Request request = Request.Get(url)
                .socketTimeout(5000)
                .connectTimeout(5000);

            // The proxy is applied only when the Optional is present; otherwise the request goes
            // direct.
            ProxyUtils.getProxy(url).ifPresent(proxy -> {
                LOGGER.info("Use proxy: {}", proxy);
                request.viaProxy(proxy);
            });
            // returnContent throws HttpResponseException, an IOException, for any status of 300 or
            // above, so error responses end in the catch block.
            Content content = request.execute().returnContent();

            String received = content.asString(StandardCharsets.UTF_8);
            ObjectMapper objectMapper = new ObjectMapper()
                .registerModule(new Jdk8Module())
                .registerModule(new JavaTimeModule());

            firmwareRepositories =
                objectMapper.readValue(received,
                    new TypeReference<List<FirmwareRepository>>() {
                    });

        } catch (IOException ex) {
            LOGGER.warn("Get firmware repos failed.", ex);
            throw new RuntimeException("Get firmware repos failed, url: " + url);
        }

        return firmwareRepositories;
    }

    public void downloadFirmwareFileFromRemoteRepository(final String sourceUrl, final File targetFile) {
        // ensure the parent exists
        try {
            // Failures here are only logged, so the download below is still attempted.
            FileUtils.forceMkdir(targetFile.getParentFile());

            // for all cases delete existing file!
            if (targetFile.exists()) {
                LOGGER.info("Delete existing firmware file from repo: {}", targetFile);
                // The old file is removed first so saveContent writes a fresh copy.
                targetFile.delete();
            }
        }
        catch (IOException ex) {
            // cannot create directory?
            LOGGER.warn("Delete existing firmware file from repo failed.", ex);
        }

        // now retrieve the data
        try {
            LOGGER.info("Request content from sourceUrl: {}", sourceUrl);

            Request request = Request.Get(sourceUrl)
                .socketTimeout(5000)
                .connectTimeout(5000);

            ProxyUtils.getProxy(sourceUrl).ifPresent(proxy -> {
                LOGGER.info("Use proxy: {}", proxy);
                request.viaProxy(proxy);
            });

            // saveContent also throws for a status of 300 or above, which the catch turns into a
            // RuntimeException.
            request.execute().saveContent(targetFile);
        }
        catch (IOException ex) {
            LOGGER.warn("Get firmware file from repos failed.", ex);
            throw new RuntimeException("Get firmware file from repos failed, url: " + sourceUrl);
        }

    }

    /**
     * Same binding as the URL overload, but reads a local JSON file with no network or proxy
     * involved.
     */
    public List<FirmwareRepository> getFirmwareRemoteRepositories(File file) {
        List<FirmwareRepository> firmwareRepositories = null;

        try {
            ObjectMapper objectMapper = new ObjectMapper()
                .registerModule(new Jdk8Module())
                .registerModule(new JavaTimeModule());

            firmwareRepositories = objectMapper.readValue(file, new TypeReference<List<FirmwareRepository>>() {
            });

        } catch (IOException ex) {
            LOGGER.warn("Get firmware repos failed.", ex);
            throw new RuntimeException("Get firmware repos failed, file: " + file);
        }

        return firmwareRepositories;

    }
}
