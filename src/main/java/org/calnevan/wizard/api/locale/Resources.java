/*
 * Looks up a text by class and key, formats it when arguments are given, and falls back to the key
 * itself when the bundle or the key is missing.
 */
package org.calnevan.wizard.api.locale;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Texts of the views. The texts of a class are in the bundle {@code messages} of its package, under the key
 * {@code <SimpleClassName>.<key>}.
 */
public final class Resources {
    private static final Logger LOGGER = LoggerFactory.getLogger(Resources.class);

    private Resources() {
    }

    public static String prepareResourceKey(Class<?> clazz, String key) {
        Class<?> named = clazz;
        // An anonymous class has an empty simple name, so the loop climbs to the nearest named
        // enclosing class; a listener declared inside MainFrame yields the key MainFrame.<key>.
        while (named.isAnonymousClass()) {
            named = named.getEnclosingClass();
        }
        return named.getSimpleName() + "." + key;
    }

    public static String getString(Class<?> clazz, String key, Object... args) {
        String resourceKey = prepareResourceKey(clazz, key);
        try {
            String text = ResourceBundle.getBundle(clazz.getPackageName() + ".messages").getString(resourceKey);
            // Without arguments the text is returned untouched, so quotes and braces in it are not
            // read as MessageFormat syntax.
            return args.length > 0 ? MessageFormat.format(text, args) : text;
        }
        catch (MissingResourceException ex) {
            LOGGER.warn("No text for key: {}", resourceKey);
            // Returning the key instead of throwing keeps the view working and shows which key is
            // missing.
            return resourceKey;
        }
    }
}
