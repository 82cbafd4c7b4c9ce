/*
 * Persists settings beans as YAML files so that the next start can bind them again. Once the
 * application is ready, it collects every bean annotated with SettingsIdentifier. Each one that is
 * an ObservableBean is then stored again on every property change. On shutdown every collected
 * bean is stored. The target directory is read from the misc settings each time a bean is stored,
 * so a changed configuration directory applies to the next write.
 */
package org.calnevan.wizard.core.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalTimeSerializer;

import java.io.File;
import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PreDestroy;

import org.calnevan.wizard.api.model.bean.ObservableBean;
import org.calnevan.wizard.common.model.settings.MiscSettingsInterface;
import org.calnevan.wizard.common.model.settings.annotation.SettingsIdentifier;
import org.calnevan.wizard.common.service.SettingsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Service;

/**
 * Writes each settings bean that carries a {@link SettingsIdentifier} as YAML file
 * {@code <configDir>/<storageIdentifier>.yml}, under the prefix of its {@link ConfigurationProperties}, so that the
 * next start binds it again. A bean is written when one of its properties changes and all are written on exit.
 */
@Service
public class DefaultSettingsService implements SettingsService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSettingsService.class);

    private final ApplicationContext applicationContext;

    private final MiscSettingsInterface miscSettings;

    /**
     * Built once in the constructor and shared by every store.
     */
    private final ObjectMapper mapper;

    /**
     * A copy-on-write list, so storeSettings can iterate while beans are added. It stays empty
     * until the ready event, so a shutdown before that event writes nothing.
     */
    private final List<Object> settingsBeans = new CopyOnWriteArrayList<>();

    public DefaultSettingsService(ApplicationContext applicationContext, MiscSettingsInterface miscSettings) {
        this.applicationContext = applicationContext;
        this.miscSettings = miscSettings;

        JavaTimeModule timeModule = new JavaTimeModule();
        timeModule.addSerializer(LocalTime.class, new LocalTimeSerializer(DateTimeFormatter.ofPattern("HH:mm")));
        // Writes YAML without the leading document marker, leaves out null properties, writes
        // beans without properties as empty instead of failing, and formats LocalTime as hours and
        // minutes, e.g. 07:05.
        this.mapper =
            new ObjectMapper(new YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER))
                .registerModule(timeModule).disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Override
    public MiscSettingsInterface getMiscSettings() {
        return miscSettings;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void registerChangeListeners() {
        // Beans are collected only when the ready event fires, when all of them exist.
        settingsBeans.addAll(applicationContext.getBeansWithAnnotation(SettingsIdentifier.class).values());
        for (Object settings : settingsBeans) {
            // A bean that is not an ObservableBean gets no listener and is written only on
            // shutdown. For the others, every single property change rewrites the whole file.
            if (settings instanceof ObservableBean) {
                ((ObservableBean) settings).addPropertyChangeListener(evt -> store(settings));
            }
        }
    }

    @PreDestroy
    @Override
    public void storeSettings() {
        // Each bean goes to its own file; an IOException for one bean is logged and the rest are
        // still written.
        settingsBeans.forEach(this::store);
    }

    @Override
    public File prepareDefaultUserDevicesListFile() {
        // The file is only named here, not created, and its directory is the configuration
        // directory at the time of the call.
        return new File(miscSettings.getCalnevanConfigDir(), "userDevices.json");
    }

    private void store(Object settings) {
        // findAnnotation also searches superclasses and interfaces, so a subclass of a settings
        // bean still finds both annotations.
        SettingsIdentifier identifier = AnnotationUtils.findAnnotation(settings.getClass(), SettingsIdentifier.class);
        ConfigurationProperties properties =
            AnnotationUtils.findAnnotation(settings.getClass(), ConfigurationProperties.class);
        // E.g. the storage identifier miscSettings in directory D gives D/miscSettings.yml.
        File file = new File(miscSettings.getCalnevanConfigDir(), identifier.storageIdentifier() + ".yml");
        // Wrapping the bean under its prefix gives a file that starts with misc-settings: followed
        // by the bean's properties, the shape the property binding expects.
        Map<String, Object> content = Collections.singletonMap(properties.prefix(), settings);
        try {
            // mkdirs creates any missing parent directories and its result is not checked; a
            // directory that cannot be made shows up as an IOException from writeValue.
            file.getParentFile().mkdirs();
            mapper.writeValue(file, content);
            LOGGER.debug("Stored the settings: {}", file);
        }
        catch (IOException ex) {
            LOGGER.warn("Store the settings failed: {}", file, ex);
        }
    }
}
