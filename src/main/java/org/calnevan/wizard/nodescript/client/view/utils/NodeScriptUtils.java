/*
 * Static helpers that read the header lines of node scripts and check them against a node.
 * Encoding detection tries a strict UTF-8 decode of the whole content and falls back to
 * ISO-8859-1. Language and link texts come from the |key:text parts of a line, and a language text
 * is run through Velocity with the context that prepareVelocityNodeContext builds. The two check
 * methods return nothing and throw checked exceptions instead, so the caller learns from the
 * message why a script does not fit the node.
 */
package org.calnevan.wizard.nodescript.client.view.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.calnevan.jbidibc.messages.SoftwareVersion;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.ProductUtils;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.common.service.SettingsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the header lines of node scripts. A header line starts with {@code ##} (a comment of the Velocity template):
 * <ul>
 * <li>{@code ##application|en:text|de:text} and {@code ##instruction|en:text|de:text|link:url}: texts per language;
 * the texts may use the variables of the node context ({@code $productName}, ...)</li>
 * <li>{@code ##author name}</li>
 * <li>{@code ##require V<vid>:P<pid> ...}: the products the script is for (decimal ids), one of them must match</li>
 * <li>{@code ##requireVersion <major>.<minor>[.<micro>]}: the least firmware version of the node</li>
 * </ul>
 */
public final class NodeScriptUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeScriptUtils.class);

    /**
     * The pattern is unanchored, so each find() picks up the next pair anywhere in the line,
     * whatever separates the pairs.
     */
    private static final Pattern VID_PID = Pattern.compile("V(\\d+):P(\\d+)");

    private static final String LINK = "link";

    private NodeScriptUtils() {
    }

    /**
     * @return UTF-8 if the content is valid UTF-8 (or has its byte order mark), else ISO-8859-1
     */
    public static String detectFileEncoding(File file) {
        try {
            // The whole file is read into memory, since an invalid byte may sit anywhere in it.
            return detectEncoding(Files.readAllBytes(file.toPath()));
        }
        catch (IOException ex) {
            LOGGER.warn("Read the file failed: {}", file, ex);
            // A file that cannot be read is reported as UTF-8, so callers always get a charset
            // name.
            return StandardCharsets.UTF_8.name();
        }
    }

    /**
     * Reads the stream to its end.
     *
     * @return UTF-8 if the content is valid UTF-8 (or has its byte order mark), else ISO-8859-1
     */
    public static String detectFileEncoding(InputStream is) throws IOException {
        return detectEncoding(is.readAllBytes());
    }

    private static String detectEncoding(byte[] content) {
        try {
            // REPORT makes a malformed or unmappable sequence throw instead of being replaced. An
            // empty array decodes without error and gives UTF-8. The decoded text is discarded;
            // only whether decoding succeeded counts.
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(content));
            return StandardCharsets.UTF_8.name();
        }
        catch (CharacterCodingException ex) {
            // ISO-8859-1 maps every byte to a character, so it can read any content that failed as
            // UTF-8.
            return StandardCharsets.ISO_8859_1.name();
        }
    }

    /**
     * @return the name of the file, the last part of the path of the URI (also inside a jar)
     */
    public static String getFileName(URI uri) {
        String path = uri.toString();
        // With no slash, lastIndexOf gives -1 and the whole string is returned; a trailing slash
        // gives an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * @return the text of the language in the line, with the variables of the context filled in; null if the line
     *         has no text in the language
     */
    public static String extractInstruction(String line, VelocityContext context, String lang) {
        String text = getPart(line, lang);
        // Without a context the raw text is returned, so $productName and the other references
        // stay as written.
        if (text == null || context == null) {
            return text;
        }
        StringWriter writer = new StringWriter();
        // The name "instruction" only tags this evaluation in Velocity's log messages.
        Velocity.evaluate(context, writer, "instruction", text);
        return writer.toString();
    }

    /**
     * @return the link of the instruction line, or null
     */
    public static String extractInstructionHyperlink(String line) {
        return getPart(line, LINK);
    }

    /**
     * @return the part {@code |key:text} of the line, trimmed, or null
     */
    private static String getPart(String line, String key) {
        // Part 0 is the ##application or ##instruction head and is skipped, and a | inside a text
        // would cut that text. The key is matched case-insensitively. Example: key "link" matches
        // the part "link:a:b", and substringAfter the first colon gives "a:b", so colons inside a
        // link survive.
        String[] parts = line.split("\\|");
        for (int index = 1; index < parts.length; index++) {
            if (StringUtils.startsWithIgnoreCase(parts[index].trim(), key + ":")) {
                return StringUtils.substringAfter(parts[index], ":").trim();
            }
        }
        return null;
    }

    /**
     * @return the name of the author line, empty if it has none
     */
    public static String extractAuthor(String line) {
        // Strips the prefix, then any colons, pipes and blanks after it, so "##author: name" and
        // "##author|name" both give "name".
        return StringUtils.removeStart(line, "##author").replaceFirst("^[:|\\s]+", "").trim();
    }

    /**
     * @throws NodeRequirementException
     *             if the node is none of the products of the require line
     */
    public static void checkMatchingNodeVidPid(NodeInterface node, String requireLine) throws NodeRequirementException {
        // Both ids come from the node's unique id, the same way prepareVelocityNodeContext gets
        // $vid and $pid.
        int vid = ProductUtils.getVendorId(node.getUniqueId());
        int pid = ProductUtils.getPid(node.getUniqueId());
        Matcher matcher = VID_PID.matcher(requireLine);
        // The first matching pair ends the check, so a line without any V:P pair always throws.
        // Example: for "##require V13:P120 V13:P121", a node with vid 13 and pid 121 matches on
        // the second find.
        while (matcher.find()) {
            if (Integer.parseInt(matcher.group(1)) == vid && Integer.parseInt(matcher.group(2)) == pid) {
                return;
            }
        }
        throw new NodeRequirementException(String.format("The node V%d:P%d is not required by: %s", vid, pid, requireLine));
    }

    /**
     * @throws VersionRequirementException
     *             if the node's firmware version is unknown or lower than the one of the line
     */
    public static void checkMatchingNodeFirmwareVersion(NodeInterface node, String requireLine)
        throws VersionRequirementException {
        // Uses the same prefix stripping as extractAuthor, so "##requireVersion 1.2" gives "1.2".
        String required = StringUtils.removeStart(requireLine, "##requireVersion").replaceFirst("^[:|\\s]+", "").trim();
        String version = getFirmwareVersion(node);
        if (version == null) {
            throw new VersionRequirementException("The firmware version of the node is unknown, required: " + required);
        }
        // Example: node 1.2.3 against required 1.3 first differs at the second part, and 2 < 3, so
        // it throws; against 1.2 it passes.
        if (compareVersions(version, required) < 0) {
            throw new VersionRequirementException(
                String.format("The firmware version %s of the node is lower than %s.", version, required));
        }
    }

    /**
     * @return the firmware version of the node, e.g. "1.2.3", or null if the node did not tell it
     */
    private static String getFirmwareVersion(NodeInterface node) {
        SoftwareVersion version = node.getNode().getSoftwareVersion();
        // compareVersions parses this text, so it must consist of numbers separated by dots.
        return version != null ? version.toString() : null;
    }

    /**
     * Compares part by part as integers and counts a missing part as 0, so "1.2" equals "1.2.0"
     * and "1.10" is above "1.9". A part that is not a number makes Integer.parseInt throw
     * NumberFormatException.
     */
    private static int compareVersions(String version, String other) {
        String[] parts = version.split("\\.");
        String[] otherParts = other.split("\\.");
        for (int index = 0; index < Math.max(parts.length, otherParts.length); index++) {
            int part = index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
            int otherPart = index < otherParts.length ? Integer.parseInt(otherParts[index].trim()) : 0;
            if (part != otherPart) {
                return Integer.compare(part, otherPart);
            }
        }
        return 0;
    }

    /**
     * @return the context with the node's variables: {@code $vid}, {@code $pid}, {@code $uniqueId},
     *         {@code $productName}, {@code $lang} and {@code $configDir}
     */
    public static VelocityContext prepareVelocityNodeContext(NodeInterface node, SettingsService settingsService,
        String lang) {
        VelocityContext context = new VelocityContext();
        // A null node gives a context that holds only $lang and, if settings are given,
        // $configDir.
        if (node != null) {
            context.put("vid", ProductUtils.getVendorId(node.getUniqueId()));
            context.put("pid", ProductUtils.getPid(node.getUniqueId()));
            context.put("uniqueId", ByteUtils.getUniqueIdAsString(node.getUniqueId()));
            // Stored string 0 serves as the product name; defaultString turns null into an empty
            // string.
            context.put("productName", StringUtils.defaultString(node.getNode().getStoredString(0)));
        }
        context.put("lang", lang);
        // Without a settings service, $configDir is not put into the context.
        if (settingsService != null) {
            context.put("configDir", settingsService.getMiscSettings().getCalnevanConfigDir());
        }
        return context;
    }
}
