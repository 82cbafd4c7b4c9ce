/*
 * Static helpers over the application catalogue. Loading delegates to the generic JAXB loader of
 * the script catalogue with this catalogue's root type, and the text lookups choose one entry from
 * a list of language-tagged texts.
 */
package org.calnevan.wizard.nodescript.schema;

import java.io.FileNotFoundException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.schema.nodescript.applicationsources.DescriptionType;
import org.calnevan.schema.nodescript.applicationsources.NodeScriptApplicationSources;
import org.calnevan.wizard.nodescript.script.NodeScriptSourcesFactory;

/**
 * Loads the application catalogue (nodeScriptApplicationSources.xml) and picks its texts by language.
 */
public final class NodeScriptApplicationSourcesFactory {

    /**
     * The fallback language when no text matches the requested one.
     */
    private static final String DEFAULT_LANG = "de";

    private NodeScriptApplicationSourcesFactory() {
    }

    /**
     * @param path
     *            the file path, or {@code classpath:} and the resource path
     * @return the catalogue, or null if there is none at the path or it is not valid
     */
    public static NodeScriptApplicationSources loadNodeScriptSources(String path) throws FileNotFoundException {
        // A null result and FileNotFoundException pass straight through from the generic load.
        return NodeScriptSourcesFactory.load(path, NodeScriptApplicationSources.class);
    }

    /**
     * @return the text in the language, else in the default language, else the first text; null if there is none
     */
    public static String getDescription(String lang, List<DescriptionType> descriptions) {
        if (descriptions == null || descriptions.isEmpty()) {
            return null;
        }
        // Both language steps ignore case. For lang en and texts tagged fr and DE, no en text
        // exists, so the DE text is chosen; for texts tagged fr and it only, the fr text is chosen
        // as the first one. The chosen text is trimmed.
        return descriptions.stream().filter(description -> StringUtils.equalsIgnoreCase(lang, description.getLang()))
            .findFirst()
            .or(() -> descriptions.stream().filter(description -> DEFAULT_LANG.equalsIgnoreCase(description.getLang()))
                .findFirst())
            .orElse(descriptions.get(0)).getText().trim();
    }

    /**
     * @return the instruction in the language, else in the default language, else the first; null if there is none
     */
    public static String getInstruction(String lang, List<DescriptionType> instructions) {
        // Instructions share the description lookup, so the same language fallback applies to
        // them.
        return getDescription(lang, instructions);
    }
}
