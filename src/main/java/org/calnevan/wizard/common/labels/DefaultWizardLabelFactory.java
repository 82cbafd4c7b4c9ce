/*
 * Stores and loads node labels as XML files through one JAXB context built for NodeLabels, and
 * reads the product default labels from the class path. afterPropertiesSet must run before any
 * file method, because it resolves and creates the labels directory from the settings; until then
 * labelsDir is null. Each node's file name is derived from its unique id, so load, save and delete
 * for one id always reach the same file. A missing node file or default resource gives null,
 * unreadable content raises InvalidContentException, and a failed write raises
 * IllegalStateException.
 */
package org.calnevan.wizard.common.labels;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.calnevan.jbidibc.core.schema.bidiblabels.NodeLabels;
import org.calnevan.jbidibc.core.schema.exception.InvalidContentException;
import org.calnevan.wizard.common.service.SettingsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Keeps the labels of every node as UTF-8 XML file {@code Node_<uniqueId as 14 hex digits>.xml} in the directory
 * {@code labels} of the configuration directory. The default labels of a product ship as resource
 * {@code /defaultLabels/V<vid>_P<productCode>.xml}.
 */
@Component
public class DefaultWizardLabelFactory implements WizardLabelFactory, InitializingBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultWizardLabelFactory.class);

    private static final String LABELS_DIR = "labels";

    /**
     * %014X pads the unique id to 14 upper-case hex digits, e.g. id 255 gives
     * Node_000000000000FF.xml.
     */
    private static final String NODE_LABELS_FILENAME = "Node_%014X.xml";

    /**
     * Filled with decimal numbers, e.g. vid 1 and product 2 give /defaultLabels/V1_P2.xml.
     */
    private static final String DEFAULT_LABELS_RESOURCE = "/defaultLabels/V%d_P%d.xml";

    private final SettingsService settingsService;

    /**
     * Built once in the constructor; every read or write creates its own unmarshaller or
     * marshaller from it.
     */
    private final JAXBContext jaxbContext;

    private File labelsDir;

    private boolean skipMigration;

    public DefaultWizardLabelFactory(final SettingsService settingsService) {
        this.settingsService = settingsService;
        try {
            // A failure here stops the bean from being created, so any factory instance has a
            // usable context.
            this.jaxbContext = JAXBContext.newInstance(NodeLabels.class);
        }
        catch (JAXBException ex) {
            throw new IllegalStateException("Create the JAXB context for the labels failed.", ex);
        }
    }

    /**
     * Keeps the flag, which is logged; label files of an older format are not migrated.
     */
    public void setSkipMigration(boolean skipMigration) {
        this.skipMigration = skipMigration;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The directory depends on the settings, so it is resolved here, after the settings
        // service has been injected.
        labelsDir = new File(settingsService.getMiscSettings().getCalnevanConfigDir(), LABELS_DIR);
        LOGGER.info("The labels directory: {}, skip migration: {}", labelsDir, skipMigration);
        // createDirectories also creates missing parents and succeeds if the directory already
        // exists; an IOException fails the bean's initialization.
        Files.createDirectories(labelsDir.toPath());
    }

    private File getNodeLabelsFile(long uniqueId) {
        return new File(labelsDir, String.format(NODE_LABELS_FILENAME, uniqueId));
    }

    @Override
    public NodeLabels loadLabels(long uniqueId) {
        File file = getNodeLabelsFile(uniqueId);
        // A node without a file is not an error; the null result lets the wrapper start with empty
        // labels.
        if (!file.exists()) {
            LOGGER.info("No labels stored for node: {}", file.getName());
            return null;
        }
        return loadLabelsFromSource(file);
    }

    @Override
    public void saveNodeLabels(final NodeLabels nodeLabels) {
        // The file is named after the unique id held inside the labels, so the node label and its
        // unique id must be set.
        saveDefaultLabels(nodeLabels, getNodeLabelsFile(nodeLabels.getNodeLabel().getUniqueId()));
    }

    @Override
    public void deleteNodeLabels(long uniqueId) {
        File file = getNodeLabelsFile(uniqueId);
        LOGGER.info("Delete the labels file: {}", file);
        try {
            // deleteIfExists turns deleting labels that were never saved into a no-op; a failure
            // is only logged, not thrown.
            Files.deleteIfExists(file.toPath());
        }
        catch (IOException ex) {
            LOGGER.warn("Delete the labels file failed: {}", file, ex);
        }
    }

    @Override
    public NodeLabels loadDefaultLabels(int vid, int productCode) {
        String resource = String.format(DEFAULT_LABELS_RESOURCE, vid, productCode);
        // The absolute resource path is resolved on the class path, and a product without shipped
        // defaults gives a null stream and so a null result; try-with-resources closes the stream.
        try (InputStream is = DefaultWizardLabelFactory.class.getResourceAsStream(resource)) {
            if (is == null) {
                return null;
            }
            return (NodeLabels) jaxbContext.createUnmarshaller().unmarshal(is);
        }
        catch (JAXBException | IOException ex) {
            throw new InvalidContentException("Load the default labels failed: " + resource, ex);
        }
    }

    /**
     * Reads the labels from the file.
     * 
     * @throws InvalidContentException if the file cannot be read as labels
     */
    public NodeLabels loadLabelsFromSource(final File file) {
        LOGGER.info("Load the labels from file: {}", file);
        try {
            return (NodeLabels) jaxbContext.createUnmarshaller().unmarshal(file);
        }
        catch (JAXBException ex) {
            throw new InvalidContentException("Load the labels failed: " + file, ex);
        }
    }

    /**
     * Writes the labels to the file, UTF-8 encoded.
     */
    public void saveDefaultLabels(final NodeLabels nodeLabels, final File file) {
        LOGGER.info("Save the labels to file: {}", file);
        try {
            Marshaller marshaller = jaxbContext.createMarshaller();
            // Sets the output encoding explicitly, so the file is written as UTF-8 whatever the
            // platform default is.
            marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(nodeLabels, file);
        }
        catch (JAXBException ex) {
            throw new IllegalStateException("Save the labels failed: " + file, ex);
        }
    }
}
