/*
 * Lets Spring load YAML settings files through @PropertySource: Spring Boot's YAML loader parses
 * the file, and its first document becomes the property source.
 */
package org.calnevan.wizard.common.model.settings.configuration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

/**
 * Loads a settings file in YAML format as property source of a {@code @PropertySource}.
 */
public class YamlPropertySourceFactory implements PropertySourceFactory {

    @Override
    public PropertySource<?> createPropertySource(String name, EncodedResource resource) throws IOException {
        // Checked first because the YAML loader would otherwise be handed a file that does not
        // exist.
        if (!resource.getResource().exists()) {
            // lets ignoreResourceNotFound skip a settings file that was not written yet
            throw new FileNotFoundException(resource.getResource().getDescription());
        }
        // Without an explicit name the file name is used, so each source keeps a distinct name.
        String sourceName = name != null ? name : resource.getResource().getFilename();
        List<PropertySource<?>> sources = new YamlPropertySourceLoader().load(sourceName, resource.getResource());
        // An empty file yields no documents and becomes an empty map source instead of failing; of
        // a multi-document file only the first document is used.
        return sources.isEmpty() ? new MapPropertySource(sourceName, Collections.emptyMap()) : sources.get(0);
    }
}
