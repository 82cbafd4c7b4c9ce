/*
 * Declares one sync operation whose failures surface as a vfs2 FileSystemException.
 */
package org.calnevan.wizard.nodescript.resources.syncer;

import org.apache.commons.vfs2.FileSystemException;

/**
 * Copies shipped resources into the configuration directory.
 */
public interface ResourcesSyncer {

    void syncResources() throws FileSystemException;
}
