package org.calnevan.wizard.api.utils;

import java.util.Locale;

public final class XmlLocaleUtils {

    private XmlLocaleUtils() {
    }

    /**
     * @return the language of the program in the form the vendor CV files use, e.g. "en-EN" or "de-DE"
     */
    public static String getXmlLocaleVendorCV() {
        String language = Locale.getDefault().getLanguage();
        return language + "-" + language.toUpperCase(Locale.ROOT);
    }
}
