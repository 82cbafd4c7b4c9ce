/*
 * Builds Swing icons from class-path resources. When the path is null or no resource exists, it
 * logs a warning and returns null instead of throwing.
 */
package org.calnevan.wizard.common.utils;

import java.net.URL;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads images from the class path.
 */
public final class ImageUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImageUtils.class);

    private ImageUtils() {
    }

    /**
     * @return the icon of the resource path, relative to the class or absolute with a leading "/"; null if there is
     *         no such resource
     */
    public static ImageIcon createImageIcon(Class<?> clazz, String path) {
        // A null path skips the lookup and reaches the same warning and null result as a missing
        // resource.
        URL url = path != null ? clazz.getResource(path) : null;
        if (url == null) {
            LOGGER.warn("Image not found: {}", path);
            return null;
        }
        return new ImageIcon(url);
    }
}
