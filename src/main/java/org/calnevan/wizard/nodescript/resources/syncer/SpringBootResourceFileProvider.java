/*
 * Resolves a res: URI by asking a class loader for the resource and handing the resulting URL,
 * rewritten from the nested Spring Boot form, back to the vfs2 file system manager.
 */
package org.calnevan.wizard.nodescript.resources.syncer;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.res.ResourceFileProvider;
import org.apache.commons.vfs2.provider.res.ResourceFileSystemConfigBuilder;

/**
 * The vfs2 provider of the scheme {@code res:} (class path resources) that also finds the resources of the classes
 * folder of a Spring Boot jar: the class loader gives them as {@code jar:file:app.jar!/BOOT-INF/classes!/path}, which
 * is the folder {@code BOOT-INF/classes/path} of the jar, not a jar inside the jar.
 */
public class SpringBootResourceFileProvider extends ResourceFileProvider {

    private static final String BOOT_CLASSES = "!/BOOT-INF/classes!/";

    @Override
    public FileObject findFile(FileObject baseFile, String uri, FileSystemOptions fileSystemOptions)
        throws FileSystemException {
        FileName fileName = parseUri(baseFile != null ? baseFile.getName() : null, uri);
        // Class loader resource names have no leading slash, so a path /data/x.xml is looked up as
        // data/x.xml.
        String resourceName = StringUtils.removeStart(fileName.getPath(), "/");

        // A class loader set in the file system options takes precedence; otherwise the loader
        // that loaded this provider is used.
        ClassLoader classLoader = ResourceFileSystemConfigBuilder.getInstance().getClassLoader(fileSystemOptions);
        if (classLoader == null) {
            classLoader = getClass().getClassLoader();
        }
        URL url = classLoader.getResource(resourceName);
        // An absent resource fails with the vfs2 find-file error instead of returning null.
        if (url == null) {
            throw new FileSystemException("vfs.provider/find-file.error", resourceName);
        }
        // Outside a Spring Boot jar the marker is absent and the URL is resolved as it is; inside
        // one, jar:file:app.jar!/BOOT-INF/classes!/data/x.xml becomes
        // jar:file:app.jar!/BOOT-INF/classes/data/x.xml.
        return getContext().getFileSystemManager().resolveFile(url.toExternalForm().replace(BOOT_CLASSES, "!/BOOT-INF/classes/"));
    }
}
