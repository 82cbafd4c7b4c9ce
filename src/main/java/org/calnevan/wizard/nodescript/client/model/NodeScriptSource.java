/*
 * Identifies a script catalogue by its origin and its file path. Two sources with the same origin
 * and path are equal and have the same hash, so a set or map keeps only one of them.
 */
package org.calnevan.wizard.nodescript.client.model;

import java.util.Objects;

/**
 * A script catalogue: its origin and the path of its file (a file path or {@code classpath:...}).
 */
public class NodeScriptSource {

    private final ScriptSource scriptSource;

    private final String filePath;

    public NodeScriptSource(ScriptSource scriptSource, String filePath) {
        this.scriptSource = scriptSource;
        this.filePath = filePath;
    }

    public ScriptSource getScriptSource() {
        return scriptSource;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NodeScriptSource)) {
            return false;
        }
        NodeScriptSource source = (NodeScriptSource) other;
        // Enum constants are compared by identity. Objects.equals also treats two null paths as
        // equal.
        return scriptSource == source.scriptSource && Objects.equals(filePath, source.filePath);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal sources always have equal
        // hashes.
        return Objects.hash(scriptSource, filePath);
    }

    @Override
    public String toString() {
        return scriptSource + ":" + filePath;
    }
}
