/*
 * Keeps an in-memory table from a DCC accessory address and aspect to a list of CalneVan accessory
 * aspects, filled from a JSON file and consulted for each incoming DCC accessory command. start
 * loads the file only when the settings enable mapping and give a non-blank file name, then marks
 * the service as running; stop empties the table and clears the flag. processMapping builds the
 * same key as the loader, hands each mapped aspect to the publisher, and runs the callback when
 * nothing is mapped. start, stop and processMapping all synchronize on the running object, so a
 * lookup never overlaps a load or clear made through start or stop.
 */
package org.calnevan.wizard.integration.core.mapping;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.calnevan.api.json.types.dccmapping.AccessoryAspectMapping;
import org.calnevan.api.json.types.dccmapping.CalnevanAccessoryAspect;
import org.calnevan.api.json.types.dccmapping.DccAccessoryAspect;
import org.calnevan.api.json.types.dccmapping.DccAccessoryAspectMapping;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.wizard.common.model.settings.IntegrationSettingsInterface;
import org.calnevan.wizard.integration.core.AccessoryMappingPublisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates a DCC accessory address and aspect into one or more CalneVan accessory aspects, loaded
 * from a JSON file named in the integration settings.
 */
public class DccAccessoryMappingService implements AccessoryMappingService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DccAccessoryMappingService.class);

    private final IntegrationSettingsInterface integrationSettings;

    /**
     * Keyed by prepareKey. One DCC aspect can fan out to several CalneVan aspects, kept in file
     * order.
     */
    private final Map<String, List<CalnevanAccessoryAspect>> accessoryMappings = new HashMap<>();

    /**
     * This instance is both the running flag and the monitor shared by start, stop and
     * processMapping.
     */
    private AtomicBoolean running = new AtomicBoolean();

    public DccAccessoryMappingService(final IntegrationSettingsInterface integrationSettings) {
        this.integrationSettings = integrationSettings;
    }

    @Override
    public void start() {
        // With mapping disabled the table stays empty, so every processMapping call falls through
        // to the no-match callback.
        if (integrationSettings.isAccessoryMappingEnabled()) {
            synchronized (running) {
                if (!running.get()) {
                    String accessoryMappingFileName = integrationSettings.getAccessoryMappingFileName();
                    // A blank name leaves running false, so a later start call reads the settings
                    // again.
                    if (StringUtils.isNotBlank(accessoryMappingFileName)) {
                        loadAccessoryMapping(accessoryMappingFileName);
                        // Set even when the read failed, because loadAccessoryMapping logs
                        // IOException and returns normally; the service then counts as running
                        // with an empty table, and later start calls do not reload until stop is
                        // called.
                        running.set(true);
                    }
                }
                else {
                    LOGGER.info("The accessory mapping service is running already.");
                }
            }
        }
        else {
            LOGGER.info("The accessory mapping service is not enabled.");
        }
    }

    @Override
    public void stop() {
        LOGGER.info("Stop the DccAccessoryMappingService.");
        synchronized (running) {
            // After stop, a new start call reads the file afresh.
            accessoryMappings.clear();

            running.set(false);
        }
    }

    protected void loadAccessoryMapping(String accessoryMappingFileName) {
        LOGGER.info("Load the accessory mapping configuration: {}", accessoryMappingFileName);
        loadAccessoryMapping(new File(accessoryMappingFileName));
    }

    protected void loadAccessoryMapping(File accessoryMappingFile) {
        // The JavaTimeModule lets Jackson read java.time values if the mapping types contain any.
        ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());

        // Clearing first makes a reload replace earlier entries instead of merging with them; a
        // missing or unparsable file therefore leaves the table empty.
        accessoryMappings.clear();

        try (FileReader reader = new FileReader(accessoryMappingFile, StandardCharsets.UTF_8)) {

            AccessoryAspectMapping accessoryAspectMapping =
                objectMapper.readValue(reader, new TypeReference<AccessoryAspectMapping>() {
                });

            List<DccAccessoryAspectMapping> mappings = accessoryAspectMapping.getMappings();
            if (CollectionUtils.isNotEmpty(mappings)) {
                for (DccAccessoryAspectMapping mapping : mappings) {
                    DccAccessoryAspect dccAccessoryAspect = mapping.getDccAccessoryAspect();

                    Integer dccAccessoryAddress = dccAccessoryAspect.getDccAccessoryAddress();
                    Integer aspectNumber = dccAccessoryAspect.getAspectNumber();

                    CalnevanAccessoryAspect calnevanAccessoryAspect = mapping.getCalnevanAccessoryAspect();

                    // For example, address 12 with aspect 1 gives the key "12:1"; a second file
                    // entry for the same pair appends to that key's list.
                    String dccAccessoryKey = prepareKey(dccAccessoryAddress, aspectNumber);
                    List<CalnevanAccessoryAspect> existingAspects = accessoryMappings.get(dccAccessoryKey);
                    if (existingAspects == null) {
                        existingAspects = new ArrayList<>();
                        existingAspects.add(calnevanAccessoryAspect);

                        accessoryMappings.put(dccAccessoryKey, existingAspects);
                        LOGGER.info("Registered new mapping, dccAccessoryKey: {}, calnevanAccessoryAspect: {}",
                            dccAccessoryKey, calnevanAccessoryAspect);
                    }
                    else {
                        LOGGER.info("Add to existing aspect, dccAccessoryKey: {}, calnevanAccessoryAspect: {}",
                            dccAccessoryKey, calnevanAccessoryAspect);
                        // Duplicate targets are kept, and list order is file order, which is the
                        // order processMapping publishes in.
                        existingAspects.add(calnevanAccessoryAspect);
                    }
                }
            }
            else {
                LOGGER.info("No accessory mapping stored in file.");
            }

        }
        catch (IOException ex) {
            // The failure is logged and not rethrown, so the caller cannot tell a failed load from
            // an empty file.
            LOGGER.warn("Load accessory mapping configuration failed.", ex);
        }
    }

    /**
     * Returns the live table, not a copy, so callers see later loads and clears.
     */
    protected Map<String, List<CalnevanAccessoryAspect>> getAccessoryMappings() {
        return accessoryMappings;
    }

    /**
     * Both parts are ints, so joining them with a colon gives one distinct string per address and
     * aspect pair.
     */
    private static String prepareKey(int dccAccessoryAddress, int aspectNumber) {
        return dccAccessoryAddress + ":" + aspectNumber;
    }

    @Override
    public void processMapping(int dccAccessoryAddress, int aspectNumber, final AccessoryMappingPublisher publisher,
        final Runnable noMatchFoundCallback) {
        LOGGER.info("Process the accessory mapping for dccAccessoryAddress: {}, aspectNumber: {}",
            dccAccessoryAddress, aspectNumber);

        // the same lock as start() and stop(), which load and clear the mappings
        synchronized (running) {

            // Must use the same key format as loadAccessoryMapping, or no lookup would match.
            String dccAccessoryKey = prepareKey(dccAccessoryAddress, aspectNumber);
            List<CalnevanAccessoryAspect> existingAspects = accessoryMappings.get(dccAccessoryKey);

            // Loading never stores an empty list, so in practice this branch depends on whether
            // the key is present; before start or after stop it is absent.
            if (existingAspects != null && !existingAspects.isEmpty()) {
                for (CalnevanAccessoryAspect accessoryAspect : existingAspects) {
                    // Each target is published in its own try, so a bad unique id or a publisher
                    // failure for one aspect does not stop the remaining ones.
                    try {
                        // Any exception from parsing the stored unique id is caught below and only
                        // skips this aspect.
                        Long uniqueId = ByteUtils.parseHexUniqueId(accessoryAspect.getUniqueId());
                        Integer calnevanAccessoryNumber = accessoryAspect.getAccessoryNumber();
                        Integer calnevanAspectNumber = accessoryAspect.getAspectNumber();

                        publisher.setCalnevanAccessory(uniqueId, calnevanAccessoryNumber, calnevanAspectNumber);
                    }
                    catch (Exception ex) {
                        LOGGER.warn("Publish set the calnevan accessory failed. Current accessoryAspect: {}",
                            accessoryAspect, ex);
                    }
                }
            }
            else {
                // The callback runs while the lock is held, so start and stop wait until it
                // returns.
                noMatchFoundCallback.run();
            }

        }
    }
}
