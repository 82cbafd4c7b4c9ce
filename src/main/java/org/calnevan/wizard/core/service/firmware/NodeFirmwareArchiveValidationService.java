/*
 * Checks a firmware ZIP archive against the firmware definition read from it, and records its
 * findings as errors or warnings on the validation model passed in; it throws when the archive
 * file is absent. validateFirmwareArchive walks the device nodes to collect the update version and
 * the firmware, CV-Definition, default labels and image filenames. It then confirms that the named
 * files are ZIP entries and scans the archive for pattern-matching entries that no definition
 * references. The assert helpers each open the archive anew and report a failure through
 * FirmwareException, which the caller turns into a model message, so one bad file does not stop
 * the other checks. The changelog is parsed last, from JSON into the model, through loadChangeLog.
 */
package org.calnevan.wizard.core.service.firmware;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.calnevan.api.json.types.firmware.ChangeLog;
import org.calnevan.jbidibc.core.schema.bidiblabels.LabelFactory;
import org.calnevan.jbidibc.core.schema.exception.InvalidContentException;
import org.calnevan.jbidibc.core.schema.exception.InvalidSchemaException;
import org.calnevan.jbidibc.exchange.calnevan.FirmwareException;
import org.calnevan.jbidibc.exchange.calnevan.FirmwareFactory;
import org.calnevan.jbidibc.exchange.firmware.DeviceNode;
import org.calnevan.jbidibc.exchange.firmware.FilenameType;
import org.calnevan.jbidibc.exchange.firmware.Firmware;
import org.calnevan.jbidibc.exchange.firmware.FirmwareDefinitionType;
import org.calnevan.jbidibc.exchange.firmware.FirmwareNode;
import org.calnevan.jbidibc.exchange.firmware.FirmwareStatusType;
import org.calnevan.jbidibc.exchange.firmware.ImageType;
import org.calnevan.jbidibc.exchange.firmware.NodeType;
import org.calnevan.jbidibc.messages.exception.UnexpectedCharacterException;
import org.calnevan.wizard.api.model.firmware.FirmwareArchiveValidationModel;
import org.calnevan.wizard.common.utils.FirmwareUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only per-instance state is the JSON reader setup below; the results of a
 * validation go into the model passed to each call.
 */
@Service
public class NodeFirmwareArchiveValidationService implements FirmwareArchiveValidationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeFirmwareArchiveValidationService.class);

    /**
     * Trailing commas are tolerated when the changelog is read, so a JSON array such as [1, 2,] or
     * an object ending in a comma still parses.
     */
    private final JsonFactory jsonFactory =
        JsonFactory.builder().enable(JsonReadFeature.ALLOW_TRAILING_COMMA).build();

    /**
     * Used only by loadChangeLog; the two registered modules let ChangeLog map Optional and
     * java.time values.
     */
    private final ObjectMapper objectMapper = new ObjectMapper(jsonFactory).registerModules(
        new Jdk8Module(),
        new JavaTimeModule());

    /**
     * Pairs the VID and PID of a device node after leading zeros are stripped, so the HashSet in
     * validateFirmwareArchive keeps one entry per distinct pair even when several device nodes
     * share it.
     */
    private static class VidPidHolder {
        private final String vid;

        private final String pid;

        public VidPidHolder(final String vid, final String pid) {
            this.vid = vid;
            this.pid = pid;
        }

        /**
         * A pair can be used to build a default CV-Definition name only when both parts hold
         * non-whitespace text; a PID absent from the node, or one made only of zeros and stripped
         * to empty, fails here.
         */
        public boolean isValid() {
            return StringUtils.isNotBlank(vid) && StringUtils.isNotBlank(pid);
        }

        /**
         * hashCode and equals both use pid and vid, which keeps the set contract that equal
         * holders hash alike.
         */
        @Override
        public int hashCode() {
            return Objects.hash(pid, vid);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            VidPidHolder other = (VidPidHolder) obj;
            return Objects.equals(pid, other.pid) && Objects.equals(vid, other.vid);
        }
    }

    /**
     * Each check appends to the model rather than stopping, so one call reports all the problems
     * it finds. The order of steps matters because names found earlier feed the exclusion sets of
     * the unreferenced-file scans later.
     */
    @Override
    public void validateFirmwareArchive(
        final File firmwareArchive, final FirmwareArchiveValidationModel firmwareArchiveValidationModel) {
        LOGGER.info("Load firmware from firmwareArchive: {}", firmwareArchive);

        // A null or non-existent archive is recorded on the model and also thrown as
        // IllegalArgumentException, so callers must handle the exception and can still read the
        // model message.
        if (firmwareArchive == null || !firmwareArchive.exists()) {
            firmwareArchiveValidationModel.addValidationError("No firmware provided or firmware archive does not exist!");

            throw new IllegalArgumentException("No firmware provided or firmware archive does not exist!");
        }

        Firmware firmware = FirmwareFactory.createInstance().getFirmware(firmwareArchive);
        // Returns before any other check and adds nothing to the model.
        if (firmware == null || firmware.getFirmwareDefinition() == null) {
            // invalid firmware
            return;
        }

        Set<String> vendorImageFilenames = new HashSet<>();
        Set<String> cvFilenames = new HashSet<>();

        FirmwareDefinitionType firmwareDefinition = firmware.getFirmwareDefinition();
        Optional<String> firmwareVersion = Optional.ofNullable(firmwareDefinition.getVersion());

        // A missing version is reported but does not stop processing; the else branch below then
        // takes the update version from a firmware filename instead.
        if (firmwareVersion.isEmpty()) {
            firmwareArchiveValidationModel.addValidationError("Firmware version is missing in FirmwareDefinition!");
        }

        // orElseGet runs the lambda only for a null status, so the error is added once and
        // UNDEFINED is what the model receives.
        FirmwareStatusType firmwareStatus =
            Optional.ofNullable(firmwareDefinition.getStatus()).orElseGet(() -> {
                firmwareArchiveValidationModel.addValidationError("Firmware status is missing in FirmwareDefinition!");

                return FirmwareStatusType.UNDEFINED;
            });
        firmwareArchiveValidationModel.setFirmwareStatus(firmwareStatus);

        // Collected across all device nodes; after the loop it is used to look for a default
        // CV-Definition file for each VID/PID pair.
        Set<VidPidHolder> vidPids = new HashSet<>();

        List<String> firmwareFilenames = new ArrayList<>();

        // scan through all nodes
        List<NodeType> nodes = firmwareDefinition.getNode();
        // Only DeviceNode entries are processed; any other node type adds an error naming its
        // simple class name and is otherwise ignored.
        for (NodeType node : nodes) {
            if (node instanceof DeviceNode) {
                DeviceNode deviceNode = (DeviceNode) node;

                firmwareArchiveValidationModel.addDeviceNode(deviceNode);

                // With a declared version, firmware filenames are only cross-checked against it;
                // the model's update version is set to the same declared value again for every
                // device node.
                if (firmwareVersion.isPresent()) {
                    firmwareArchiveValidationModel.setUpdateVersion(firmwareVersion.get());

                    // seach for matching update version
                    for (NodeType firmwareNode : deviceNode.getNode()) {
                        if (firmwareNode instanceof FirmwareNode) {
                            FirmwareNode fwNode = (FirmwareNode) firmwareNode;
                            String filename = fwNode.getFilename();

                            LOGGER.info("Current firmware filename: {}", filename);

                            firmwareFilenames.add(filename);

                            try {
                                String[] parts = filename.split("[-]|[_]|[ ]");
                                LOGGER.info("Current parts: {}, from filename: {}", new Object[] { parts }, filename);
                                // A last piece without ".000" holds no version, so the loop moves
                                // on to the next firmware node; only the first filename that
                                // yields a version is compared, after which break leaves the loop.
                                if (parts[parts.length - 1].indexOf(".000") < 0) {
                                    continue;
                                }
                                final String version =
                                    parts[parts.length - 1].substring(0, parts[parts.length - 1].indexOf(".000"));

                                LOGGER.info("Found update version: {}", version);

                                // The comparison is an exact string match, so "1.2" declared
                                // against "1.02" in the filename is reported as a mismatch.
                                if (!firmwareArchiveValidationModel.getUpdateVersion().equals(version)) {
                                    LOGGER.warn(
                                        "The configured firmware version ({}) does not match the firmware version in the filename: {}",
                                        firmwareArchiveValidationModel.getUpdateVersion(), version);

                                    firmwareArchiveValidationModel.addValidationError(
                                        "The configured firmware version (" + firmwareArchiveValidationModel.getUpdateVersion()
                                            + ") does not match the firmware version in the filename: " + version);
                                }
                                break;
                            }
                            catch (Exception ex) {
                                // Any parse failure, such as a null filename, is only logged and
                                // adds no validation error.
                                LOGGER.warn("Find update version in name of firmware file failed.", ex);
                            }
                        }
                    }
                }
                else {
                    // find the update version as part of the firmware filename
                    for (NodeType firmwareNode : deviceNode.getNode()) {
                        if (firmwareNode instanceof FirmwareNode) {
                            FirmwareNode fwNode = (FirmwareNode) firmwareNode;
                            String filename = fwNode.getFilename();

                            LOGGER.info("Current firmware filename: {}", filename);

                            firmwareFilenames.add(filename);

                            try {
                                // Same parsing as above, but here the first version found becomes
                                // the update version; with several device nodes, the last one that
                                // yields a version wins.
                                String[] parts = filename.split("[-]|[_]|[ ]");
                                LOGGER.info("Current parts: {}, from filename: {}", new Object[] { parts }, filename);
                                if (parts[parts.length - 1].indexOf(".000") < 0) {
                                    continue;
                                }
                                final String version =
                                    parts[parts.length - 1].substring(0, parts[parts.length - 1].indexOf(".000"));

                                LOGGER.info("Found update version: {}", version);

                                firmwareArchiveValidationModel.setUpdateVersion(version);
                                break;
                            }
                            catch (Exception ex) {
                                LOGGER.warn("Find update version in name of firmware file failed.", ex);
                            }
                        }
                    }
                }

                // The VID/PID pair is recorded only when a VID is present; leading zeros are
                // stripped, so "013" and "13" compare equal.
                if (deviceNode.getVID() != null) {
                    // VID 13, after stripping, requires an EVID; the error names the device node
                    // by its text in the model's language.
                    if (StringUtils.stripStart(deviceNode.getVID(), "0").equals("13")
                        && StringUtils.isBlank(deviceNode.getEVID())) {
                        firmwareArchiveValidationModel
                            .addValidationError("Mandatory EVID is missing for VID 13! Current DeviceNode: "
                                + FirmwareFactory.NodetextUtils.getText(
                                    deviceNode.getNodetext(), firmwareArchiveValidationModel.getLanguage()));
                    }

                    vidPids.add(new VidPidHolder(
                        StringUtils.stripStart(deviceNode.getVID(), "0"),
                        StringUtils.stripStart(deviceNode.getPID(), "0")));
                }

                // referenced cv filename
                if (deviceNode.getCvFilename() != null && StringUtils.isNotBlank(deviceNode.getCvFilename().getValue())) {
                    // Blank or absent CV filenames on a device node are skipped, and the set
                    // removes duplicates between nodes.
                    cvFilenames.add(deviceNode.getCvFilename().getValue());
                }
                // Each device node's images join the definition-level images that are gathered
                // after the default labels checks, and all of them are checked together.
                if (deviceNode.getNodeImages() != null && CollectionUtils.isNotEmpty(deviceNode.getNodeImages().getImage())) {
                    for (ImageType image : deviceNode.getNodeImages().getImage()) {
                        LOGGER.info("Add node image: {}", image);
                        vendorImageFilenames.add(image.getValue());
                    }
                }
            }
            else {
                firmwareArchiveValidationModel.addValidationError(
                    "Invalid nodeType in FirmwareDefinition! Expected DeviceNode, found: " + node.getClass().getSimpleName());
            }
        }

        // Each firmware filename collected above must exist as an exact ZIP entry name; each
        // missing one adds its own error.
        if (CollectionUtils.isNotEmpty(firmwareFilenames)) {
            firmwareArchiveValidationModel.setFirmwareFiles(firmwareFilenames);

            for (String firmwareFilename : firmwareFilenames) {
                try {
                    assertFileExists(firmwareArchive, firmwareFilename);
                }
                catch (FirmwareException ex) {
                    firmwareArchiveValidationModel.addValidationError(ex.getMessage());
                }
            }
        }

        // the legacy cv definitions
        List<String> cvFilenamesLegacy = firmwareDefinition.getCvFilename();
        // Legacy CV filenames declared on the definition itself are merged into the same set, so a
        // name given both ways is checked once.
        if (CollectionUtils.isNotEmpty(cvFilenamesLegacy)) {
            cvFilenames.addAll(cvFilenamesLegacy);
        }

        if (CollectionUtils.isNotEmpty(cvFilenames)) {
            // List.copyOf of a HashSet gives the stored list no particular order.
            firmwareArchiveValidationModel.setCvDefinitionFiles(List.copyOf(cvFilenames));

            for (String cvFilename : cvFilenames) {
                try {
                    // A versioned CV-Definition name adds an error, but the next step still checks
                    // that the file exists.
                    if (FirmwareUtils.hasVersionInFilename(cvFilename)) {
                        firmwareArchiveValidationModel.addValidationError(
                            "The CV-Definition must not be versioned. Remove version from filename.");
                    }

                    assertFileExists(firmwareArchive, cvFilename);
                }
                catch (FirmwareException ex) {
                    firmwareArchiveValidationModel.addValidationError(ex.getMessage());
                }
            }
        }

        // For each complete VID/PID pair, the default name is built as "BiDiBCV-<vid>-<pid>.xml";
        // VID "013" and PID "0105" give "BiDiBCV-13-105.xml".
        for (VidPidHolder vidPid : vidPids) {
            if (vidPid.isValid()) {
                try {
                    String defaultCvDefinitionFilename = "BiDiBCV-" + vidPid.vid + "-" + vidPid.pid + ".xml";

                    LOGGER.info("Look for existing vendor CV file: {}", defaultCvDefinitionFilename);

                    // A default name that is already referenced needs no further check.
                    if (cvFilenames.contains(defaultCvDefinitionFilename)) {
                        continue;
                    }

                    // If the default file is not in the archive, assertFileExists throws and the
                    // catch adds only a warning; a failure to read the archive also ends up there.
                    assertFileExists(firmwareArchive, defaultCvDefinitionFilename);

                    // Adding the name before the scan below keeps that scan from reporting the
                    // same file a second time as unreferenced.
                    cvFilenames.add(defaultCvDefinitionFilename);

                    // add an error because the missing filename in the firmware.xml should be fixed.
                    firmwareArchiveValidationModel.addValidationError(
                        "No cv definition defined in firmware.xml but the matching " + defaultCvDefinitionFilename
                            + " is available in the firmware archive!");
                }
                catch (FirmwareException ex) {
                    // no error
                    firmwareArchiveValidationModel.addValidationWarning("No CV-Definitions defined.");
                }
            }
        }

        // check for possible unnoticed cv definitions from other vids/pids
        try {
            // Any entry whose whole name matches the pattern in lower case, and which is not in
            // cvFilenames, is reported; entries inside folders never match, because the full path
            // must match.
            assertMatchingFileExists(firmwareArchive, "BiDiBCV-\\d+\\-\\d+\\.xml", cvFilenames);
        }
        catch (FirmwareWithFilesException ex) {
            // The subclass catch must come before its FirmwareException parent; the parent catch
            // only sees archive read failures.
            firmwareArchiveValidationModel
                .addValidationError("Found unreferenced CV-Definition in firmware archive: " + ex.getFilenames());
        }
        catch (FirmwareException ex) {
            firmwareArchiveValidationModel.addValidationError("Found unreferenced CV-Definition in firmware archive.");
        }

        // Falls back to the version held by the firmware object when neither the definition nor
        // any filename supplied one.
        if (StringUtils.isBlank(firmwareArchiveValidationModel.getUpdateVersion()) && firmware.getVersion() != null) {
            LOGGER.info("Set the update version: {}", firmware.getVersion());
            firmwareArchiveValidationModel.setUpdateVersion(firmware.getVersion().getVersion());
        }

        Set<FilenameType> defaultLabelsFiles = new HashSet<>();

        // Without a default labels element only a warning is added, and the set stays empty, so
        // every matching file in the archive counts as unreferenced below.
        if (firmwareDefinition.getDefaultLabels() != null) {
            defaultLabelsFiles.addAll(firmwareDefinition.getDefaultLabels().getDefaultLabelsFile());

            LOGGER.info("Found default labels files: {}", defaultLabelsFiles);

            // exists the defaults-labels file in the zip file?
            firmwareArchiveValidationModel.setDefaultLabelsFiles(List.copyOf(defaultLabelsFiles));

            for (FilenameType defaultLabelsFile : defaultLabelsFiles) {
                try {
                    assertFileExists(firmwareArchive, defaultLabelsFile.getFilename());
                }
                catch (FirmwareException ex) {
                    firmwareArchiveValidationModel.addValidationError(ex.getMessage());
                }
            }
        }
        else {
            // no error
            firmwareArchiveValidationModel.addValidationWarning("No Default-Labels defined.");
        }

        Set<String> defaultLabelFilenames =
            defaultLabelsFiles.stream().map(ft -> ft.getFilename()).collect(Collectors.toSet());

        // check for possible unnoticed default labels from other languages
        try {
            // Unlike the CV scan, unreferenced default labels found here are added back to
            // defaultLabelFilenames, so they also go through the name and content checks below.
            assertMatchingFileExists(firmwareArchive, "calnevan-default-names-.+\\.xml", defaultLabelFilenames);
        }
        catch (FirmwareWithFilesException ex) {
            firmwareArchiveValidationModel
                .addValidationError("Found unreferenced default labels in firmware archive: " + ex.getFilenames());

            // getFilenames holds the matching names joined by commas, so splitting on "," restores
            // them one by one.
            for (String filename : StringUtils.split(ex.getFilenames(), ",")) {
                defaultLabelFilenames.add(filename);
            }
        }
        catch (FirmwareException ex) {
            firmwareArchiveValidationModel.addValidationError("Found unreferenced default labels in firmware archive.");
        }

        // check the names of all default labels files
        for (String defaultLabelFilename : defaultLabelFilenames) {
            try {
                // Unlike the case-insensitive scan above, this check is case-sensitive and
                // requires two numbers and a two-letter lowercase suffix, e.g.
                // "calnevan-default-names-13-105-de.xml".
                assertMatchingFilename(defaultLabelFilename, "bidib-default-names-\\d+-\\d+-[a-z]{2}\\.xml");
            }
            catch (FirmwareWithFilesException ex) {
                // The message carries the expected pattern, and getFilenames carries the single
                // name that failed.
                firmwareArchiveValidationModel.addValidationError(ex.getMessage() + ", filename: " + ex.getFilenames());
            }
        }

        // check the contents of all declared default labels file
        LabelFactory labelFactory = new LabelFactory();
        // One LabelFactory serves all files; each file is loaded from its ZIP entry, and any
        // missing entry or schema, character or content problem becomes one error with the file
        // name appended.
        for (String defaultLabelFilename : defaultLabelFilenames) {
            try {
                assertDefaultLabelsFileValid(labelFactory, firmwareArchive, defaultLabelFilename);
            }
            catch (FirmwareException ex) {
                firmwareArchiveValidationModel.addValidationError(ex.getMessage() + ", filename: " + defaultLabelFilename);
            }
        }

        // check for optional vendor images
        if (firmwareDefinition.getNodeImages() != null
            && CollectionUtils.isNotEmpty(firmwareDefinition.getNodeImages().getImage())) {
            // Definition-level images join those collected from the device nodes.
            for (ImageType image : firmwareDefinition.getNodeImages().getImage()) {
                LOGGER.info("Add node image: {}", image);
                vendorImageFilenames.add(image.getValue());
            }
        }

        // Each image name must exist as an exact entry; when there are no images anywhere, only a
        // warning is added.
        if (CollectionUtils.isNotEmpty(vendorImageFilenames)) {
            firmwareArchiveValidationModel.setVendorImageFiles(List.copyOf(vendorImageFilenames));

            for (String vendorImageFilename : vendorImageFilenames) {
                try {
                    assertFileExists(firmwareArchive, vendorImageFilename);
                }
                catch (FirmwareException ex) {
                    firmwareArchiveValidationModel.addValidationError(ex.getMessage());
                }
            }
        }
        else {
            // no error
            firmwareArchiveValidationModel.addValidationWarning("No Node Images defined.");
        }

        // check for possible unnoticed node images
        try {
            // Node images must be "bidib-", two numbers and ".png", compared in lower case; the
            // referenced images are excluded.
            assertMatchingFileExists(firmwareArchive, "bidib-\\d+\\-\\d+\\.png", vendorImageFilenames);
        }
        catch (FirmwareWithFilesException ex) {
            firmwareArchiveValidationModel
                .addValidationError("Found unreferenced node images in firmware archive: " + ex.getFilenames());
        }
        catch (FirmwareException ex) {
            firmwareArchiveValidationModel.addValidationError("Found unreferenced node images in firmware archive.");
        }

        // With no changelog declared, a changelog.json found in the archive is reported as an
        // error yet still parsed into the model. The inner catch keeps parse errors from being
        // mistaken for a missing file in the outer catch.
        if (StringUtils.isBlank(firmwareDefinition.getChangelog())) {
            // no changelog defined in firmware.xml
            try {
                // check if changelog.json exists in the archive
                assertFileExists(firmwareArchive, "changelog.json");

                firmwareArchiveValidationModel
                    .addValidationError(
                        "No Changelog defined in firmware.xml but the changelog.json is available in the firmware archive!");

                // The name must be set before loadChangeLog, which reads the entry name from the
                // model.
                firmwareArchiveValidationModel.setChangeLogFile("changelog.json");

                try {
                    loadChangeLog(firmwareArchive, firmwareArchiveValidationModel);
                }
                catch (FirmwareException ex) {
                    firmwareArchiveValidationModel.addValidationError(ex.getMessage());

                    // The cause carries the JSON or IO failure text from loadChangeLog.
                    if (ex.getCause() != null) {
                        firmwareArchiveValidationModel.addValidationError("Reason: " + ex.getCause().getMessage());
                    }
                }
            }
            catch (FirmwareException ex) {
                // no error
                firmwareArchiveValidationModel.addValidationWarning("No Changelog defined.");
            }
        }
        else {
            // Set first because loadChangeLog reads the entry name from the model; a missing file
            // and a failed parse both become errors here, plus the cause message when there is
            // one.
            firmwareArchiveValidationModel.setChangeLogFile(firmwareDefinition.getChangelog());

            try {
                assertFileExists(firmwareArchive, firmwareDefinition.getChangelog());

                // load the changelog in json format
                loadChangeLog(firmwareArchive, firmwareArchiveValidationModel);
            }
            catch (FirmwareException ex) {
                firmwareArchiveValidationModel.addValidationError(ex.getMessage());

                if (ex.getCause() != null) {
                    firmwareArchiveValidationModel.addValidationError("Reason: " + ex.getCause().getMessage());
                }
            }
        }
    }

    /**
     * Returns silently when an entry with exactly this name exists. FirmwareException, which is
     * unchecked, is thrown for a missing entry or an unreadable archive, and try-with-resources
     * closes the archive in both cases.
     */
    private void assertFileExists(final File firmwareFile, String filename) {
        try (ZipFile zipFile = new ZipFile(firmwareFile)) {
            ZipEntry zipEntry = zipFile.getEntry(filename);
            if (zipEntry == null) {
                LOGGER.warn("File not found in zip: {}", filename);

                throw new FirmwareException("File not found in zip: " + filename);
            }
        }
        catch (IOException ex) {
            LOGGER.warn("Check for file inside ZIP failed.", ex);
            throw new FirmwareException("Check for file inside ZIP failed.");
        }
    }

    /**
     * Throws FirmwareException unless the entry exists and LabelFactory loads it. The message
     * holds the file name and the reason, joined with CRLF, and for content errors each listed
     * error follows on its own line.
     */
    private void assertDefaultLabelsFileValid(
        final LabelFactory labelFactory, final File firmwareFile, String filename) {
        LOGGER.info("Check for valid default labels, filename: {}", filename);

        try (ZipFile zipFile = new ZipFile(firmwareFile)) {
            ZipEntry zipEntry = zipFile.getEntry(filename);
            if (zipEntry == null) {
                LOGGER.warn("File not found in zip: {}", filename);

                throw new FirmwareException("File not found in zip: " + filename);
            }

            // The entry stream is not closed on its own here; closing the ZipFile at the end of
            // the try closes the streams it opened.
            InputStream is = zipFile.getInputStream(zipEntry);
            labelFactory.loadLabels(is);
        }
        catch (IOException ex) {
            LOGGER.warn("Check for file inside ZIP failed.", ex);

            throw new FirmwareException("Check for file inside ZIP failed.");
        }
        catch (InvalidSchemaException | UnexpectedCharacterException ex) {
            LOGGER.warn("The content of the defaultLabels file inside ZIP is invalid.", ex);

            throw new FirmwareException(
                "The content of the defaultLabels file inside ZIP is invalid: " + filename + "\r\nReason: "
                    + ex.getMessage());
        }
        catch (InvalidContentException ex) {
            LOGGER.warn("The content of the defaultLabels file inside ZIP is invalid.", ex);

            StringBuilder sb = new StringBuilder("The content of the defaultLabels file inside ZIP is invalid: ");
            sb.append(filename).append("\r\nReason: ").append(ex.getMessage());
            if (ex.getErrors() != null) {
                for (String error : ex.getErrors()) {
                    sb.append("\r\n").append(error);
                }
            }

            throw new FirmwareException(sb.toString());
        }
    }

    /**
     * Carries the names behind a failure: a comma-joined list from assertMatchingFileExists, or a
     * single name from assertMatchingFilename. This lets callers name the files while still
     * catching it as a FirmwareException.
     */
    private final class FirmwareWithFilesException extends FirmwareException {
        private static final long serialVersionUID = 1L;

        private String filenames;

        public FirmwareWithFilesException(String message, String filenames) {
            super(message);

            this.filenames = filenames;
        }

        /**
         * @return the filenames
         */
        public String getFilenames() {
            return filenames;
        }
    }

    /**
     * The filename parameter is a regular expression; both the entry name and the pattern are
     * lower-cased before a whole-string match, so "BIDIB-1-2.PNG" matches the node image pattern.
     */
    private void assertMatchingFileExists(
        final File firmwareFile, String filename, final Set<String> excludedFilenames) {
        try (ZipFile zipFile = new ZipFile(firmwareFile)) {
            String matchingEntries =
                zipFile
                    .stream()
                    .filter(zf -> zf.getName().toLowerCase().matches(filename.toLowerCase()))
                    .map(ze -> ze.getName())
                    .filter(zfn -> !excludedFilenames.contains(zfn))
                    .collect(Collectors.joining(","));

            // An empty join means every match was excluded or none existed, and the method returns
            // normally.
            if (StringUtils.isNotBlank(matchingEntries)) {
                LOGGER.warn("Matching files found in zip: {}", matchingEntries);

                // instead of throwing a FirmwareException we are throwing a special FirmwareException with the filenames
                throw new FirmwareWithFilesException("Matching files found in zip: " + matchingEntries, matchingEntries);
            }
        }
        catch (IOException ex) {
            LOGGER.warn("Check for file inside ZIP failed.", ex);

            throw new FirmwareException("Check for file inside ZIP failed.");
        }
    }

    /**
     * Matches one name against the regex as a whole string, case-sensitively, and throws
     * FirmwareWithFilesException carrying that name on failure.
     */
    private void assertMatchingFilename(final String filename, final String pattern) {
        if (!filename.matches(pattern)) {
            LOGGER.warn("Filename does not match expected pattern: {}, filename: {}", pattern, filename);

            // instead of throwing a FirmwareException we are throwing a special FirmwareException with the filenames
            throw new FirmwareWithFilesException("Filename does not match expected pattern: " + pattern, filename);
        }
    }

    /**
     * Precondition: the model's change log file must be set. The parsed ChangeLog is stored on the
     * model; a missing entry, a read or JSON error, or a null result becomes a FirmwareException,
     * with the JSON or IO error kept as its cause.
     */
    protected void loadChangeLog(
        final File firmwareArchive, final FirmwareArchiveValidationModel firmwareArchiveValidationModel) {
        String changeLogFileName = firmwareArchiveValidationModel.getChangeLogFile();
        // Used only to name the file in the failure message below.
        File changeLogFile = new File(firmwareArchiveValidationModel.getChangeLogFile());

        try (ZipFile zipFile = new ZipFile(firmwareArchive)) {
            ZipEntry zipEntry = zipFile.getEntry(changeLogFileName);
            if (zipEntry == null) {
                LOGGER.warn("File not found in zip: {}", changeLogFileName);

                throw new FirmwareException("File not found in zip: " + changeLogFileName);
            }

            // The Consumer cannot throw IOException, so the lambda stores the failure in this
            // one-slot array, and it is rethrown after getZipEntryContent returns.
            Throwable[] throwableHolder = new Throwable[1];

            getZipEntryContent(zipFile, zipEntry, reader -> {
                try {
                    ChangeLog changelog = objectMapper.readValue(reader, ChangeLog.class);

                    firmwareArchiveValidationModel.setChangeLog(changelog);
                }
                catch (JsonMappingException ex) {
                    // JsonMappingException is a subclass of IOException, so this catch must stay
                    // first; both catches store the exception the same way.
                    LOGGER.warn("Read changelog failed with JsonMappingException.", ex);
                    LOGGER.warn("Reason: {}", ex.getMessage());

                    throwableHolder[0] = ex;
                }
                catch (IOException ex) {
                    LOGGER.warn("Read changelog failed.", ex);

                    throwableHolder[0] = ex;
                }
            });

            // check if the changelog was loaded successfully
            if (throwableHolder[0] != null) {
                Throwable th = throwableHolder[0];
                throw new FirmwareException("Load changelog failed.", th);
            }

            // readValue returns null for a JSON document that is just null, which would leave the
            // model without a changelog; this check covers that case.
            if (firmwareArchiveValidationModel.getChangeLog() == null) {
                throw new FirmwareException("No changelog available.");
            }
        }
        catch (IOException ex) {
            LOGGER.warn("Get changelog failed.", ex);

            // Only the name of the changelog file is reported; the IOException itself is logged
            // but not attached as the cause.
            throw new FirmwareException("Get changelog failed, file: " + changeLogFile);
        }
    }

    /**
     * The reader decodes UTF-8 and is closed together with the stream once the consumer returns,
     * so the consumer must finish reading inside accept; for a null entry, the consumer is never
     * called.
     */
    private void getZipEntryContent(
        final ZipFile zipFile, final ZipEntry zipEntry, Consumer<BufferedReader> contentConsumer) throws IOException {
        if (zipEntry != null) {
            try (InputStream is = zipFile.getInputStream(zipEntry);
                    BufferedReader input = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {

                contentConsumer.accept(input);
            }
        }

    }

}
