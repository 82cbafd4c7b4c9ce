/*
 * Reads, downloads and checks firmware against a local and a remote repository index.
 * loadRepoContent delivers the local index and then the cached remote one, both filtered by the
 * status level through listed. downloadFirmwareFileFromRemoteRepository needs that cache, because
 * it looks the link up there before storing the file and rewriting the local index. A daemon task
 * scheduler runs checkForNewFirmware on the cron expression from the settings, and every settings
 * change reschedules it. The cache, its loaded flag, the scheduled task and downloads all share
 * the service's monitor.
 */
package org.calnevan.wizard.firmwarerepo.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.calnevan.api.json.types.firmware.FirmwareRepository;
import org.calnevan.api.json.types.firmware.FirmwareVersionType;
import org.calnevan.api.json.types.firmware.FirmwareVersionType.FirmwareStatusType;
import org.calnevan.api.json.types.firmware.ManufacturerType;
import org.calnevan.api.json.types.firmware.ProductsType;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.common.model.settings.FirmwareRepoSettingsInterface;
import org.calnevan.wizard.common.model.settings.MiscSettingsInterface;
import org.calnevan.wizard.common.view.statusbar.StatusBar;
import org.calnevan.wizard.firmwarerepo.client.FirmwareRepoAccessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

/**
 * The firmware repositories: the local one is the index {@value #INDEX_FILENAME} in the local folder with the
 * downloaded files, the remote one the JSON index at the remote location. The remote index is read once and kept
 * until {@link #resetRepoLoadedFlag()}; the periodic check reads it on the cron expression of the settings.
 */
@Service
public class FirmwareRepoService {
    private static final Logger LOGGER = LoggerFactory.getLogger(FirmwareRepoService.class);

    public static final String INDEX_FILENAME = "index.json";

    /**
     * Type token so the mapper converts to a list of FirmwareRepository rather than a list of
     * maps.
     */
    private static final TypeReference<List<FirmwareRepository>> REPOSITORIES_TYPE =
        new TypeReference<List<FirmwareRepository>>() {
        };

    private final FirmwareRepoSettingsInterface firmwareRepoSettings;

    private final MiscSettingsInterface miscSettings;

    private final StatusBar statusBar;

    /**
     * Taken from the property wizard.developer-mode and false when it is unset; it switches on the
     * developer locations.
     */
    private final boolean developerModeEnabled;

    private final FirmwareRepoAccessor firmwareRepoAccessor = new FirmwareRepoAccessor();

    /**
     * Reads and writes java.time values as ISO strings rather than numbers, and writes the local
     * index indented.
     */
    private final ObjectMapper objectMapper =
        new ObjectMapper().registerModule(new Jdk8Module()).registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS).enable(SerializationFeature.INDENT_OUTPUT);

    private final ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();

    /**
     * The current periodic check, or null when none is scheduled; accessed only under the monitor.
     */
    private ScheduledFuture<?> remoteCheck;

    /**
     * The unfiltered remote index cached by loadRepoContent; findRemoteEntry searches it.
     */
    private List<FirmwareRepository> remoteRepositories;

    /**
     * Set only after a successful remote read, so a failed read lets the next load try again.
     */
    private boolean repoLoaded;

    /**
     * Where a remote link was found: its manufacturer repository, its product and its firmware
     * entry.
     */
    private record RemoteEntry(FirmwareRepository repository, ProductsType product, FirmwareVersionType firmware) {
    }

    public FirmwareRepoService(FirmwareRepoSettingsInterface firmwareRepoSettings, MiscSettingsInterface miscSettings,
        StatusBar statusBar, @Value("${wizard.developer-mode:false}") boolean developerModeEnabled) {
        this.firmwareRepoSettings = firmwareRepoSettings;
        this.miscSettings = miscSettings;
        this.statusBar = statusBar;
        this.developerModeEnabled = developerModeEnabled;
    }

    @PostConstruct
    public void start() {
        taskScheduler.setThreadNamePrefix("firmwareRepoCheck-");
        // Daemon threads don't keep the JVM alive at exit; initialize must come before the first
        // schedule.
        taskScheduler.setDaemon(true);
        taskScheduler.initialize();
        scheduleRemoteCheck();
        // Any property change, not only the check settings, cancels the task and schedules it
        // again.
        firmwareRepoSettings.addPropertyChangeListener(evt -> scheduleRemoteCheck());
    }

    @PreDestroy
    public void stop() {
        // Stops the scheduler and with it the periodic check.
        taskScheduler.shutdown();
    }

    private synchronized void scheduleRemoteCheck() {
        if (remoteCheck != null) {
            // Passing false lets a check that is already running finish; the cancelled task is not
            // run again.
            remoteCheck.cancel(false);
            remoteCheck = null;
        }
        // Both switches must be on; with either one off, the cancelled task is simply not
        // replaced.
        if (firmwareRepoSettings.isRemoteCheckEnabled() && firmwareRepoSettings.isPeriodicRemoteCheckEnabled()) {
            try {
                remoteCheck =
                    taskScheduler.schedule(this::checkForNewFirmware,
                        new CronTrigger(firmwareRepoSettings.getRemoteCheckCronExpression()));
                LOGGER.info("Scheduled the remote check: {}", firmwareRepoSettings.getRemoteCheckCronExpression());
            }
            catch (IllegalArgumentException ex) {
                LOGGER.warn("The cron expression of the remote check is not valid.", ex);
            }
        }
    }

    /**
     * Hands the local content, then (with remote check enabled) the remote content to the consumers, each limited to
     * the firmware status level of the settings.
     * 
     * @throws RuntimeException
     *             if the remote index can't be read; the local content has been handed over before
     */
    public void loadRepoContent(Consumer<List<FirmwareRepository>> localRepoConsumer,
        Consumer<List<FirmwareRepository>> remoteRepoConsumer) {
        // The local content is handed over first, whatever happens remotely; a missing local index
        // gives an empty list.
        localRepoConsumer.accept(listed(loadLocalRepo()));

        String remoteLocation = getRemoteLocation();
        // When the remote read is skipped, the remote consumer is never called.
        if (!firmwareRepoSettings.isRemoteCheckEnabled() || StringUtils.isBlank(remoteLocation)) {
            LOGGER.info("The remote repository is not read.");
            return;
        }
        List<FirmwareRepository> remoteContent;
        // The lock makes concurrent loads read the remote index only once; the consumer is called
        // after the lock is released.
        synchronized (this) {
            if (!repoLoaded) {
                try {
                    remoteRepositories = firmwareRepoAccessor.getFirmwareRemoteRepositories(remoteLocation);
                    repoLoaded = true;
                }
                catch (RuntimeException ex) {
                    statusBar.setStatusText(Resources.getString(FirmwareRepoService.class, "remote-failed",
                        remoteLocation));
                    // repoLoaded stays false, so the next call reads the remote index again.
                    throw ex;
                }
            }
            // Filtered on each call, so a changed status level applies to the cached index without
            // a new read.
            remoteContent = listed(remoteRepositories);
        }
        remoteRepoConsumer.accept(remoteContent);
    }

    /**
     * The next loadRepoContent reads the remote index again; until then, downloads keep using the
     * old cache.
     */
    public synchronized void resetRepoLoadedFlag() {
        repoLoaded = false;
    }

    /**
     * Downloads the firmware file of the remote index into the local folder of its manufacturer and records it in
     * the local index, with the sha1 of the file and the time of the download as last update.
     * 
     * @return the path of the downloaded file
     */
    public synchronized Path downloadFirmwareFileFromRemoteRepository(String remoteLink, Integer manufacturerId,
        Integer manufacturerExtendedId, String filename) {
        // The link must equal a remote entry's link exactly. If the cache is empty or lacks the
        // link, this throws IllegalStateException before anything is downloaded.
        RemoteEntry remoteEntry = findRemoteEntry(remoteLink);

        // One folder per manufacturer: id 13 with extended id 0 or null gives 13, and with
        // extended id 7 gives 13_7. Only the last name element of filename is used, so any
        // directories in it are dropped.
        Path firmwareFile =
            getLocalLocation()
                .resolve(normalizedExtendedId(manufacturerExtendedId) == null ? String.valueOf(manufacturerId)
                    : manufacturerId + "_" + manufacturerExtendedId)
                .resolve(Paths.get(filename).getFileName());
        // A relative link is relative to the remote index.
        String sourceUrl = URI.create(getRemoteLocation()).resolve(remoteLink).toString();
        LOGGER.info("Download firmware from: {}, to: {}", sourceUrl, firmwareFile);
        // The file is downloaded before the index is touched, so a failed download leaves the
        // local index unchanged.
        firmwareRepoAccessor.downloadFirmwareFileFromRemoteRepository(sourceUrl, firmwareFile.toFile());

        // A mutable copy, because loadLocalRepo returns an immutable empty list when there is no
        // index.
        List<FirmwareRepository> localRepositories = new ArrayList<>(loadLocalRepo());
        // Matched by manufacturer id and normalized extended id; a manufacturer not found is added
        // at the end with the remote manufacturer.
        FirmwareRepository localRepository =
            localRepositories.stream()
                .filter(repo -> isSameManufacturer(repo.getManufacturer(), remoteEntry.repository().getManufacturer()))
                .findFirst().orElseGet(() -> {
                    FirmwareRepository repo = new FirmwareRepository();
                    repo.setManufacturer(remoteEntry.repository().getManufacturer());
                    localRepositories.add(repo);
                    return repo;
                });
        // Matched by product id; a new product takes its id and name from the remote product and
        // starts with no firmware.
        ProductsType localProduct =
            localRepository.getProducts().stream()
                .filter(product -> Objects.equals(product.getId(), remoteEntry.product().getId())).findFirst()
                .orElseGet(() -> {
                    ProductsType product = new ProductsType();
                    product.setId(remoteEntry.product().getId());
                    product.setName(remoteEntry.product().getName());
                    localRepository.getProducts().add(product);
                    return product;
                });
        // Built from the remote entry through the mapper, then given the local path, the download
        // time and the sha1 of the downloaded file.
        FirmwareVersionType localFirmware = objectMapper.convertValue(remoteEntry.firmware(), FirmwareVersionType.class);
        localFirmware.setLink(firmwareFile.toString());
        localFirmware.setLastUpdate(LocalDateTime.now());
        try (InputStream is = Files.newInputStream(firmwareFile)) {
            localFirmware.setSha1(DigestUtils.sha1Hex(is));
            // An entry with the same version is replaced, so repeated downloads leave one entry
            // per version.
            localProduct.getFirmwares().removeIf(fw -> Objects.equals(fw.getVersion(), localFirmware.getVersion()));
            localProduct.getFirmwares().add(localFirmware);
            // Rewrites the whole index file from the merged list.
            objectMapper.writeValue(getLocalLocation().resolve(INDEX_FILENAME).toFile(), localRepositories);
        }
        catch (IOException ex) {
            // The downloaded file stays on disk even when recording it fails.
            throw new UncheckedIOException("Record the firmware in the local repository failed: " + firmwareFile, ex);
        }
        return firmwareFile;
    }

    /**
     * Reads the remote index and tells in the status bar (with showNewFirmwareAvailable) if it holds firmware for a
     * product of the local repository that the local repository doesn't hold with the same sha1.
     */
    void checkForNewFirmware() {
        try {
            List<FirmwareRepository> remote =
                listed(firmwareRepoAccessor.getFirmwareRemoteRepositories(getRemoteLocation()));
            List<FirmwareRepository> local = loadLocalRepo();
            // New firmware means a remote firmware that isn't revoked and has no local entry with
            // the same version and sha1. Example: locally, product P has 1.0 with sha1 A. If the
            // remote lists 1.0 with sha1 A and an unrevoked 1.1, that counts as new, and so does
            // 1.0 with sha1 B. Products with no local firmware never count.
            boolean newFirmware = remote.stream().anyMatch(repo -> repo.getProducts().stream().anyMatch(product -> {
                List<FirmwareVersionType> localFirmwares = getLocalFirmwares(local, repo, product);
                return !localFirmwares.isEmpty() && product.getFirmwares().stream()
                    .anyMatch(fw -> fw.getRevocationDate() == null && localFirmwares.stream()
                        .noneMatch(localFw -> Objects.equals(localFw.getVersion(), fw.getVersion())
                            && Objects.equals(localFw.getSha1(), fw.getSha1())));
            }));
            LOGGER.info("The remote check has finished, new firmware available: {}", newFirmware);
            // With the note turned off, the result is only logged.
            if (newFirmware && firmwareRepoSettings.isShowNewFirmwareAvailable()) {
                statusBar.setStatusText(Resources.getString(FirmwareRepoService.class, "new-firmware-available"));
            }
        }
        catch (RuntimeException ex) {
            // Failures are only logged and leave the status bar as it is.
            LOGGER.warn("The remote check failed.", ex);
        }
    }

    private static List<FirmwareVersionType> getLocalFirmwares(List<FirmwareRepository> local,
        FirmwareRepository remoteRepo, ProductsType remoteProduct) {
        // Collects the local firmware of the same manufacturer and product id across all local
        // repositories; the list is empty when the product isn't held locally.
        return local.stream().filter(repo -> isSameManufacturer(repo.getManufacturer(), remoteRepo.getManufacturer()))
            .flatMap(repo -> repo.getProducts().stream())
            .filter(product -> Objects.equals(product.getId(), remoteProduct.getId()))
            .flatMap(product -> product.getFirmwares().stream()).toList();
    }

    private RemoteEntry findRemoteEntry(String remoteLink) {
        // A null cache, before any remote read, is treated as empty.
        for (FirmwareRepository repo : remoteRepositories != null ? remoteRepositories
            : Collections.<FirmwareRepository> emptyList()) {
            for (ProductsType product : repo.getProducts()) {
                for (FirmwareVersionType firmware : product.getFirmwares()) {
                    if (Objects.equals(firmware.getLink(), remoteLink)) {
                        return new RemoteEntry(repo, product, firmware);
                    }
                }
            }
        }
        throw new IllegalStateException("The firmware is not in the remote repository: " + remoteLink);
    }

    private List<FirmwareRepository> loadLocalRepo() {
        Path index = getLocalLocation().resolve(INDEX_FILENAME);
        // The local index has the same JSON format as the remote one and is read with the same
        // accessor; without an index the result is an immutable empty list.
        return Files.exists(index) ? firmwareRepoAccessor.getFirmwareRemoteRepositories(index.toFile())
            : Collections.emptyList();
    }

    /**
     * @return a copy of the content with the firmware whose state is beyond the firmware status level removed
     */
    private List<FirmwareRepository> listed(List<FirmwareRepository> repositories) {
        List<FirmwareRepository> copy = objectMapper.convertValue(repositories, REPOSITORIES_TYPE);
        FirmwareStatusType level = firmwareRepoSettings.getFirmwareStatusLevel();
        // A null level lists everything. States are compared by enum ordinal: with a level of
        // ordinal 1, states of ordinal 0 and 1 stay and ordinal 2 is dropped. Firmware without a
        // state always stays.
        if (level != null) {
            copy.forEach(repo -> repo.getProducts().forEach(product -> product.getFirmwares()
                .removeIf(fw -> fw.getState() != null && fw.getState().ordinal() > level.ordinal())));
        }
        return copy;
    }

    private Path getLocalLocation() {
        String location =
            developerModeEnabled && StringUtils.isNotBlank(firmwareRepoSettings.getDeveloperLocation())
                ? firmwareRepoSettings.getDeveloperLocation() : firmwareRepoSettings.getLocation();
        // A developer location wins only in developer mode and only when it isn't blank. A blank
        // result falls back to the firmwareRepo folder in the configuration directory.
        return StringUtils.isNotBlank(location) ? Paths.get(location)
            : Paths.get(miscSettings.getCalnevanConfigDir(), "firmwareRepo");
    }

    private String getRemoteLocation() {
        // Same rule as for the local folder, but with no fallback; a blank result makes
        // loadRepoContent skip the remote read.
        return developerModeEnabled && StringUtils.isNotBlank(firmwareRepoSettings.getDeveloperRemoteLocation())
            ? firmwareRepoSettings.getDeveloperRemoteLocation() : firmwareRepoSettings.getRemoteLocation();
    }

    private static boolean isSameManufacturer(ManufacturerType manufacturer1, ManufacturerType manufacturer2) {
        // Manufacturers match on id and on the extended id, with 0 and null treated as equal: 13
        // with 0 matches 13 with null, but not 13 with 7.
        return Objects.equals(manufacturer1.getId(), manufacturer2.getId())
            && Objects.equals(normalizedExtendedId(manufacturer1.getExtendedId()),
                normalizedExtendedId(manufacturer2.getExtendedId()));
    }

    /**
     * @return the extended id, null for none (null or 0)
     */
    public static Integer normalizedExtendedId(Integer extendedId) {
        // 0 gives null, null gives null and 7 gives 7; used both for matching manufacturers and
        // for naming the download folder.
        return Objects.equals(extendedId, 0) ? null : extendedId;
    }
}
