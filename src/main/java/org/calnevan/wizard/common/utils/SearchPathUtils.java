/*
 * Collects resources matching a file-name pattern from a list of directories, each either a file
 * system path or a class-path path, using Spring's pattern resolver. The directories are searched
 * in order and their matches appended, so results from earlier directories come first. A directory
 * whose lookup fails is logged and skipped.
 */
package org.calnevan.wizard.common.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Finds files in directories of the file system or of the class path ({@code classpath:} before the path).
 */
public final class SearchPathUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(SearchPathUtils.class);

    private static final String CLASSPATH = "classpath:";

    private SearchPathUtils() {
    }

    /**
     * @param pattern
     *            the Ant-style pattern of the file names, e.g. {@code *.nodescript}
     * @param recursive
     *            whether the sub-directories are searched too
     * @param searchDirs
     *            the directories, in the order to search
     * @return the existing files that match, in the order of the directories
     */
    public static List<Resource> findResources(String pattern, boolean recursive, String[] searchDirs) {
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        List<Resource> resources = new ArrayList<>();
        for (String searchDir : searchDirs) {
            // a File made of "classpath:a/b" has the separators of the system
            String dir = searchDir.replace('\\', '/');
            String location = dir.startsWith(CLASSPATH) ? "classpath*:" + StringUtils.removeStart(dir, CLASSPATH)
                : "file:" + dir;
            location = location + (recursive ? "/**/" : "/") + pattern;
            try {
                // Matches that do not exist are dropped; the same file found through two
                // directories is added twice.
                Arrays.stream(resolver.getResources(location)).filter(Resource::exists).forEach(resources::add);
            }
            catch (IOException ex) {
                LOGGER.warn("Search the resources failed: {}", location, ex);
            }
        }
        return resources;
    }
}
