/*
 * Carries the texts, the file URI, the origin and the enabled flag of one offered script. Every
 * field is final, so an instance cannot change after construction. compareTo orders instances by
 * the application text.
 */
package org.calnevan.wizard.nodescript.client.model;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

/**
 * A node script offered to the user: its texts, its file and whether it may run on the node. Sorted by the
 * application text.
 */
public class NodeScriptData implements Comparable<NodeScriptData> {

    private final ScriptSource scriptSource;

    private final String application;

    private final String instruction;

    private final String hyperlink;

    private final String author;

    private final URI filePath;

    /**
     * Fixed at construction; unlike the category's flag it has no setter.
     */
    private final boolean enabled;

    private final String instructionPath;

    private final String instructionImage;

    public NodeScriptData(ScriptSource scriptSource, String application, String instruction, String hyperlink,
        String author, URI filePath, boolean enabled, String instructionPath, String instructionImage) {
        this.scriptSource = scriptSource;
        this.application = application;
        this.instruction = instruction;
        this.hyperlink = hyperlink;
        this.author = author;
        this.filePath = filePath;
        this.enabled = enabled;
        this.instructionPath = instructionPath;
        this.instructionImage = instructionImage;
    }

    public ScriptSource getScriptSource() {
        return scriptSource;
    }

    public String getApplication() {
        return application;
    }

    public String getInstruction() {
        return instruction;
    }

    public String getHyperlink() {
        return hyperlink;
    }

    public String getAuthor() {
        return author;
    }

    public URI getFilePath() {
        return filePath;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @return the path of the instruction file, relative to the instruction help folder, or null
     */
    public String getInstructionPath() {
        return instructionPath;
    }

    public String getInstructionImage() {
        return instructionImage;
    }

    @Override
    public int compareTo(NodeScriptData other) {
        // Case is ignored, so "Lamp" and "lamp" compare as 0. StringUtils.compareIgnoreCase puts a
        // null application before any text.
        return StringUtils.compareIgnoreCase(application, other.application);
    }

    @Override
    public String toString() {
        return "NodeScriptData[" + scriptSource + ", " + application + ", " + filePath + ", enabled=" + enabled + "]";
    }
}
