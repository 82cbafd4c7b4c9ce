/*
 * Reads an XML catalogue with JAXB from either a class path resource or a file and returns the
 * unmarshalled root object, turning a missing source or a parse or read failure into a logged
 * null. The typed loader fixes the root class to the script catalogue, while the generic load is
 * shared with other catalogues.
 */
package org.calnevan.wizard.nodescript.script;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.schema.nodescriptsources.NodeScriptSources;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the script catalogue (nodeScriptSources.xml): the script categories.
 */
public final class NodeScriptSourcesFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeScriptSourcesFactory.class);

    /**
     * Prefix that switches load from the file system to class path resources.
     */
    private static final String CLASSPATH = "classpath:";

    private NodeScriptSourcesFactory() {
    }

    /**
     * @param path
     *            the file path, or {@code classpath:} and the resource path
     * @return the catalogue, or null if there is none at the path or it is not valid
     */
    public static NodeScriptSources loadNodeScriptSources(String path) throws FileNotFoundException {
        return load(path, NodeScriptSources.class);
    }

    /**
     * @return the XML file at the path read as the type, or null if there is none at the path or it is not valid
     * @throws FileNotFoundException
     *             if the file exists but cannot be read
     */
    public static <T> T load(String path, Class<T> type) throws FileNotFoundException {
        InputStream is;
        if (path.startsWith(CLASSPATH)) {
            is = NodeScriptSourcesFactory.class.getResourceAsStream("/" + StringUtils.removeStart(path, CLASSPATH));
        }
        else {
            is = new File(path).isFile() ? new FileInputStream(path) : null;
        }
        if (is == null) {
            LOGGER.info("No catalogue available: {}", path);
            return null;
        }
        // The stream is closed on every outcome, including a failure to unmarshal.
        try (InputStream in = is) {
            // A new JAXB context is built for the requested type on each call.
            return type.cast(JAXBContext.newInstance(type).createUnmarshaller().unmarshal(in));
        }
        catch (JAXBException | java.io.IOException ex) {
            LOGGER.warn("Load the catalogue failed: {}", path, ex);
            return null;
        }
    }
}
