/*
 * Writes a mapping file into a temporary directory, points IntegrationSettings at it and starts
 * DccAccessoryMappingService, which reads the file in start. processMapping takes a DCC accessory
 * address and aspect. It calls the first callback once per mapped target, or the second callback
 * when nothing is mapped. The second test slows the file read so a lookup made while start is
 * loading must still find the mappings.
 */
package org.calnevan.wizard.integration.core.mapping;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.calnevan.wizard.integration.core.config.IntegrationSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DccAccessoryMappingServiceTest {

    @Test
    void fansOneDccAddressOutToItsMappedAspectsAndIgnoresUnmappedOnes(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("accessoryNodesMapping.json");
        // Two mappings share DCC address 12, aspect 1, so both targets must be switched, in file
        // order; nothing maps aspect 0.
        Files.writeString(file, "{\"mappings\":["
            + "{\"dccAccessoryAspect\":{\"dccAccessoryAddress\":12,\"aspectNumber\":1},\"calnevanAccessoryAspect\":"
            + "{\"uniqueId\":\"04000D00800001\",\"accessoryNumber\":0,\"aspectNumber\":1,\"accessoryLabel\":\"W1\"}},"
            + "{\"dccAccessoryAspect\":{\"dccAccessoryAddress\":12,\"aspectNumber\":1},\"calnevanAccessoryAspect\":"
            + "{\"uniqueId\":\"05000D00790001\",\"accessoryNumber\":2,\"aspectNumber\":3}}]}", StandardCharsets.UTF_8);
        IntegrationSettings settings = new IntegrationSettings();
        settings.setAccessoryMappingEnabled(true);
        settings.setAccessoryMappingFileName(file.toString());
        DccAccessoryMappingService service = new DccAccessoryMappingService(settings);
        service.start();

        List<String> switched = new ArrayList<>();
        List<String> unmapped = new ArrayList<>();
        // Unique ids arrive as numbers, and hex printing drops the leading zero, so 04000D00800001
        // is expected as 4000d00800001.
        service.processMapping(12, 1, (uniqueId, accessory, aspect) -> switched.add(
            Long.toHexString(uniqueId) + "/" + accessory + "/" + aspect), () -> unmapped.add("12:1"));
        // Address 12 with aspect 0 has no mapping, so only the unmapped callback may run.
        service.processMapping(12, 0, (uniqueId, accessory, aspect) -> switched.add("12:0"),
            () -> unmapped.add("12:0"));

        assertThat(switched).containsExactly("4000d00800001/0/1", "5000d00790001/2/3");
        assertThat(unmapped).containsExactly("12:0");
    }

    @Test
    void anAccessoryEventWhileStartLoadsTheMappingsFindsThem(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("accessoryNodesMapping.json");
        Files.writeString(file, "{\"mappings\":["
            + "{\"dccAccessoryAspect\":{\"dccAccessoryAddress\":12,\"aspectNumber\":1},\"calnevanAccessoryAspect\":"
            + "{\"uniqueId\":\"04000D00800001\",\"accessoryNumber\":0,\"aspectNumber\":1}}]}", StandardCharsets.UTF_8);
        IntegrationSettings settings = new IntegrationSettings();
        settings.setAccessoryMappingEnabled(true);
        settings.setAccessoryMappingFileName(file.toString());
        // Counted down once loading begins, so the lookup below is sure to start while the file is
        // still being read.
        CountDownLatch loading = new CountDownLatch(1);
        DccAccessoryMappingService service = new DccAccessoryMappingService(settings) {
            @Override
            protected void loadAccessoryMapping(File accessoryMappingFile) {
                // a slow file read
                loading.countDown();
                try {
                    // The 500 ms pause keeps loading in progress while processMapping runs on the
                    // test thread.
                    Thread.sleep(500);
                }
                catch (InterruptedException ex) {
                    // Restores the interrupt flag and still goes on to load the file.
                    Thread.currentThread().interrupt();
                }
                super.loadAccessoryMapping(accessoryMappingFile);
            }
        };
        // start runs on its own thread so the test thread can make the lookup during the load.
        Thread starter = new Thread(service::start);
        starter.start();
        loading.await();

        List<String> switched = new ArrayList<>();
        service.processMapping(12, 1, (uniqueId, accessory, aspect) -> switched.add(accessory + "/" + aspect),
            () -> switched.add("unmapped"));
        // Joined before the assertion so the load has finished. The lookup must have yielded the
        // mapped target, not "unmapped".
        starter.join();

        assertThat(switched).containsExactly("0/1");
    }
}
