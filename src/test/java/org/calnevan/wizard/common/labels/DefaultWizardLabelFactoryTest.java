/*
 * Tests DefaultWizardLabelFactory against real files. The save tests build node label trees
 * (accessory labels with aspect labels, and light port labels) and write them into directories
 * under target, while the load tests parse label XML from test resources and check the parsed
 * structure. Spring supplies Mockito mocks and a YAML ObjectMapper from the nested test
 * configuration. One factory instance is built once in the @BeforeAll method, with its config dir
 * stubbed to the accessory output directory, and every test shares it.
 */
package org.calnevan.wizard.common.labels;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalTimeSerializer;

import java.io.File;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.calnevan.jbidibc.core.schema.bidibbase.BaseLabel;
import org.calnevan.jbidibc.core.schema.bidibbase.PortType;
import org.calnevan.jbidibc.core.schema.bidiblabels.AccessoryLabel;
import org.calnevan.jbidibc.core.schema.bidiblabels.AccessoryLabels;
import org.calnevan.jbidibc.core.schema.bidiblabels.NodeLabel;
import org.calnevan.jbidibc.core.schema.bidiblabels.NodeLabels;
import org.calnevan.jbidibc.core.schema.bidiblabels.PortLabel;
import org.calnevan.jbidibc.core.schema.bidiblabels.PortLabels;
import org.calnevan.wizard.common.model.settings.MiscSettingsInterface;
import org.calnevan.wizard.common.model.settings.WizardSettingsInterface;
import org.calnevan.wizard.common.service.SettingsService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringExtension;

@ExtendWith(SpringExtension.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@EnableAutoConfiguration
@ComponentScan(basePackages = { "org.calnevan.wizard.core.model.settings" })
@TestPropertySource
public class DefaultWizardLabelFactoryTest {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultWizardLabelFactoryTest.class);

    // Relative path, so it resolves against the working directory; it also becomes the factory's
    // config dir in setup.
    private static final String OUTPUT_TARGET_DIR = "target/accessoryAspectLabels";

    // The %d takes the test number, e.g. 3 gives accessoryLabels-test3.xml.
    private static final String OUTPUT_FILENAME_ACCESSORY = "accessoryLabels-test%d.xml";

    private static final String LIGHPORT_OUTPUT_TARGET_DIR = "target/lightPortLabels";

    // The %d follows thirteen zeros, so 1 gives Node_00000000000001.xml; only single-digit values
    // keep the fourteen-digit width.
    private static final String OUTPUT_FILENAME_LIGHTPORTS = "Node_0000000000000%d.xml";

    // Created by hand in setup rather than injected, and shared by all tests in this class.
    private DefaultWizardLabelFactory wizardLabelFactory;

    // The bean injected here is the mock from SettingsServiceTestConfig, which is why when() can
    // stub it in setup.
    @Autowired
    private SettingsService settingsService;

    @Autowired
    private MiscSettingsInterface miscSettings;

    @BeforeAll
    public void prepareOutputDirectory() {
        LOGGER.info("Initialize the test.");
        // mkdir creates only the last path segment, so the parent target directory must already
        // exist.
        final File outputDir = new File(OUTPUT_TARGET_DIR);
        try {
            if (!outputDir.exists()) {
                // create the target dir
                outputDir.mkdir();
            }
            else {
                // Emptying an existing directory keeps files from earlier runs out of the output.
                FileUtils.cleanDirectory(outputDir);
            }

            final File outputDirLightPortLabels = new File(LIGHPORT_OUTPUT_TARGET_DIR);
            if (!outputDirLightPortLabels.exists()) {
                // create the target dir
                outputDirLightPortLabels.mkdir();
            }
            else {
                FileUtils.cleanDirectory(outputDirLightPortLabels);
            }

        }
        catch (Exception ex) {
            // Exceptions are only logged; setup goes on to build the factory regardless.
            LOGGER.warn("Create output directory failed: {}", OUTPUT_TARGET_DIR, ex);
        }

        // Set before the factory is created so any AWT use during initialisation runs without a
        // display.
        System.setProperty("java.awt.headless", "true");

        // This same path is handed to the factory as its config dir through the stubbed misc
        // settings.
        final String path = outputDir.getPath();
        LOGGER.info("Set path for preferences: {}", path);
        wizardLabelFactory = new DefaultWizardLabelFactory(settingsService);
        wizardLabelFactory.setSkipMigration(true);

        try {

            // This stub must be in place before afterPropertiesSet. Without it the mock returns
            // null for the config dir. The factory reads the misc settings through the settings service.
            when(settingsService.getMiscSettings()).thenReturn(miscSettings);
            // The accessory output directory doubles as the factory's config directory.
            when(miscSettings.getCalnevanConfigDir()).thenReturn(path);

            wizardLabelFactory.afterPropertiesSet();

        }
        catch (Exception ex) {
            // Failures are only logged, so the tests then run against a factory whose
            // initialisation did not complete.
            LOGGER.warn("Initialize the WizardLabelFactory failed.", ex);
        }

    }

    // Supplies the beans this test autowires, replacing the settings interfaces with Mockito
    // mocks.
    @TestConfiguration
    static class SettingsServiceTestConfig {
        /**
         * 24-hour hours and minutes only, e.g. LocalTime 14:05:30 is written as "14:05" and
         * "14:05" reads back as 14:05.
         */
        public static final DateTimeFormatter FORMATTER_LOCALTIME = DateTimeFormatter.ofPattern("HH:mm");

        @Bean
        SettingsService settingsService() {
            return mock(SettingsService.class);
        }

        @Bean
        MiscSettingsInterface miscSettings() {
            return mock(MiscSettingsInterface.class);
        }

        @Bean
        WizardSettingsInterface wizardSettings() {
            return mock(WizardSettingsInterface.class);
        }

        /**
         * YAML mapper that leaves out the leading document start marker and reads and writes
         * LocalTime with the HH:mm pattern.
         */
        @Bean
        public ObjectMapper serializingObjectMapper() {
            final YAMLFactory yamlFactory = new YAMLFactory();
            yamlFactory.configure(YAMLGenerator.Feature.WRITE_DOC_START_MARKER, false);
            final ObjectMapper objectMapper = new ObjectMapper(yamlFactory);
            final JavaTimeModule javaTimeModule = new JavaTimeModule();
            javaTimeModule.addSerializer(LocalTime.class, new LocalTimeSerializer(FORMATTER_LOCALTIME));
            javaTimeModule.addDeserializer(LocalTime.class, new LocalTimeDeserializer(FORMATTER_LOCALTIME));
            objectMapper.registerModule(javaTimeModule);
            return objectMapper;
        }
    }

    // Writes two accessory labels with no aspect labels and no user name; it has no assertions and
    // passes if saving throws nothing.
    @Test
    public void saveAccessoryLabelsTest() {
        final String fileName = new StringBuilder(OUTPUT_TARGET_DIR).append("/")
            .append(String.format(OUTPUT_FILENAME_ACCESSORY, 3)).toString();
        final long uniqueId = 3L;

        NodeLabels nodeLabels = new NodeLabels();
        NodeLabel labelNode = new NodeLabel();
        labelNode.setUniqueId(uniqueId);
        nodeLabels.setNodeLabel(labelNode);

        AccessoryLabels accessoryLabels = new AccessoryLabels();
        nodeLabels.setAccessoryLabels(accessoryLabels);

        AccessoryLabel accessoryLabel = new AccessoryLabel();
        accessoryLabel.setIndex(0);
        accessoryLabel.setLabel("Test 1");
        accessoryLabels.getAccessoryLabel().add(accessoryLabel);

        // Reusing the variable is fine because the first label object is already held by the list.
        accessoryLabel = new AccessoryLabel();
        accessoryLabel.setIndex(1);
        accessoryLabel.setLabel("Test 2");
        accessoryLabels.getAccessoryLabel().add(accessoryLabel);

        LOGGER.info("Should save labels to fileName: {}", fileName);

        wizardLabelFactory.saveDefaultLabels(nodeLabels, new File(fileName));
    }

    @Test
    public void saveAccessoryLabels2Test() {
        final String fileName = new StringBuilder(OUTPUT_TARGET_DIR).append("/")
            .append(String.format(OUTPUT_FILENAME_ACCESSORY, 2)).toString();
        final long uniqueId = 2L;

        NodeLabels nodeLabels = new NodeLabels();
        NodeLabel labelNode = new NodeLabel();
        labelNode.setUniqueId(uniqueId);
        labelNode.setUserName("Node 1");
        nodeLabels.setNodeLabel(labelNode);

        AccessoryLabels accessoryLabels = new AccessoryLabels();
        nodeLabels.setAccessoryLabels(accessoryLabels);

        AccessoryLabel accessoryLabel = new AccessoryLabel();
        accessoryLabel.setIndex(0);
        accessoryLabel.setLabel("Accessory 1");
        accessoryLabels.getAccessoryLabel().add(accessoryLabel);

        accessoryLabel = new AccessoryLabel();
        accessoryLabel.setIndex(1);
        accessoryLabel.setLabel("Accessory 2");
        accessoryLabels.getAccessoryLabel().add(accessoryLabel);

        // The variable now refers to the accessory at index 1, so both aspect labels attach only
        // to that accessory.
        BaseLabel accessoryAspectLabel = new BaseLabel();
        accessoryAspectLabel.setIndex(0);
        accessoryAspectLabel.setLabel("Aspect 0");
        accessoryLabel.getAspectLabel().add(accessoryAspectLabel);

        accessoryAspectLabel = new BaseLabel();
        accessoryAspectLabel.setIndex(1);
        accessoryAspectLabel.setLabel("Aspect 1");
        accessoryLabel.getAspectLabel().add(accessoryAspectLabel);

        LOGGER.info("Should save labels to fileName: {}", fileName);

        wizardLabelFactory.saveDefaultLabels(nodeLabels, new File(fileName));
    }

    @Test
    public void loadAccessoryLabelsTest() {
        // The resource path is relative to this class's package, and URL.getPath only gives a
        // usable file path when the resource is a plain file on disk.
        String filePath =
            DefaultWizardLabelFactoryTest.class.getResource("accessoryAspectLabels/Node_00000000000001.xml").getPath();
        final long uniqueId = 1L;

        final NodeLabels labels = wizardLabelFactory.loadLabelsFromSource(new File(filePath));

        assertThat(labels).isNotNull();

        NodeLabel nodeLabel = labels.getNodeLabel();
        assertThat(nodeLabel).isNotNull();
        // AssertJ isEmpty fails on null, so the parsed user name must be an empty string.
        assertThat(nodeLabel.getUserName()).isEmpty();
        assertThat(nodeLabel.getUniqueId()).isEqualTo(uniqueId);

        AccessoryLabels accessoryLabels = labels.getAccessoryLabels();
        assertThat(accessoryLabels).isNotNull();
        assertThat(accessoryLabels.getAccessoryLabel()).isNotNull();
        List<AccessoryLabel> accessoryLabelList = accessoryLabels.getAccessoryLabel();
        assertThat(accessoryLabelList).hasSize(2);

        // Only the second accessory is checked in detail, with its index, its label and its two
        // aspect labels.
        AccessoryLabel accessoryLabel = accessoryLabelList.get(1);
        assertThat(accessoryLabel).isNotNull();
        assertThat(accessoryLabel.getIndex()).isEqualTo(1);
        assertThat(accessoryLabel.getLabel()).isEqualTo("Signal 1");

        assertThat(accessoryLabel.getAspectLabel()).isNotNull();
        List<BaseLabel> aspectLabels = accessoryLabel.getAspectLabel();
        assertThat(aspectLabels).hasSize(2);

        BaseLabel aspectLabel = aspectLabels.get(0);
        assertThat(aspectLabel).isNotNull();
        assertThat(aspectLabel.getIndex()).isEqualTo(0);
        assertThat(aspectLabel.getLabel()).isEqualTo("Hp0");

        aspectLabel = aspectLabels.get(1);
        assertThat(aspectLabel).isNotNull();
        assertThat(aspectLabel.getIndex()).isEqualTo(1);
        assertThat(aspectLabel.getLabel()).isEqualTo("Hp1");
    }

    // The labels include umlauts, é and ß to exercise non-ASCII text on write; the output name
    // matches the resource the load test reads, but it sits in a different directory and is never
    // read back.
    @Test
    public void saveLightPortLabelsTest() {
        final String fileName = new StringBuilder(LIGHPORT_OUTPUT_TARGET_DIR).append("/")
            .append(String.format(OUTPUT_FILENAME_LIGHTPORTS, 1)).toString();
        // The file name is formatted with 1 while the node id is 2, so the name is not derived
        // from the unique id.
        final long uniqueId = 2L;

        NodeLabels nodeLabels = new NodeLabels();
        NodeLabel labelNode = new NodeLabel();
        labelNode.setUniqueId(uniqueId);
        labelNode.setUserName("Node 1");
        nodeLabels.setNodeLabel(labelNode);

        PortLabels portLabels = new PortLabels();
        nodeLabels.setPortLabels(portLabels);

        PortLabel portLabel = new PortLabel();
        portLabel.setIndex(0);
        portLabel.setType(PortType.LIGHT);
        portLabel.setLabel("Test 1");
        // withPortLabel appends to the list; its fluent return value is not needed here.
        portLabels.withPortLabel(portLabel);

        portLabel = new PortLabel();
        portLabel.setIndex(1);
        portLabel.setType(PortType.LIGHT);
        portLabel.setLabel("Test äüöé");
        portLabels.withPortLabel(portLabel);

        portLabel = new PortLabel();
        portLabel.setIndex(2);
        portLabel.setType(PortType.LIGHT);
        portLabel.setLabel("Test Gruß");
        portLabels.withPortLabel(portLabel);

        LOGGER.info("Should save labels to fileName: {}", fileName);

        wizardLabelFactory.saveDefaultLabels(nodeLabels, new File(fileName));
    }

    // Reads a resource holding the same three light port labels the save test writes, including
    // the non-ASCII ones.
    @Test
    public void loadLightPortLabelsTest() {
        String filePath =
            DefaultWizardLabelFactoryTest.class.getResource("lightPortLabels/Node_00000000000001.xml").getPath();

        final long uniqueId = 1L;

        final NodeLabels labels = wizardLabelFactory.loadLabelsFromSource(new File(filePath));

        assertThat(labels).isNotNull();

        NodeLabel nodeLabel = labels.getNodeLabel();
        assertThat(nodeLabel).isNotNull();
        assertThat(nodeLabel.getUserName()).isEmpty();
        assertThat(nodeLabel.getUniqueId()).isEqualTo(uniqueId);

        PortLabels portLabels = labels.getPortLabels();
        assertThat(portLabels).isNotNull();
        assertThat(portLabels.getPortLabel()).isNotNull();
        List<PortLabel> portLabelList = portLabels.getPortLabel();
        // Exactly three entries, in index order 0, 1, 2, are expected.
        assertThat(portLabelList).hasSize(3);

        PortLabel portLabel = portLabelList.get(0);
        assertThat(portLabel.getIndex()).isEqualTo(0);
        assertThat(portLabel.getLabel()).isEqualTo("Test 1");

        portLabel = portLabelList.get(1);
        assertThat(portLabel.getIndex()).isEqualTo(1);
        // Matches only if the XML was decoded with the encoding the file declares; a wrong charset
        // garbles these characters.
        assertThat(portLabel.getLabel()).isEqualTo("Test äüöé");

        portLabel = portLabelList.get(2);
        assertThat(portLabel.getIndex()).isEqualTo(2);
        assertThat(portLabel.getLabel()).isEqualTo("Test Gruß");
    }
}
