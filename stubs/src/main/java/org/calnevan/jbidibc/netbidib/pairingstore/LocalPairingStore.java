// Stands in for the protocol library's pairing store in a local file: one line per paired partner, its unique id as
// 14 hex digits.
package org.calnevan.jbidibc.netbidib.pairingstore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.calnevan.jbidibc.messages.utils.ByteUtils;

public class LocalPairingStore implements PairingStore {

    private final File storeFile;

    private final Set<String> pairedPartners = new TreeSet<>();

    public LocalPairingStore(File storeFile) {
        this.storeFile = storeFile;
    }

    @Override
    public synchronized void load() throws IOException {
        pairedPartners.clear();
        if (storeFile.exists()) {
            for (String line : Files.readAllLines(storeFile.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isBlank()) {
                    pairedPartners.add(line.trim());
                }
            }
        }
    }

    @Override
    public synchronized void store() throws IOException {
        Files.createDirectories(storeFile.getAbsoluteFile().getParentFile().toPath());
        Files.write(storeFile.toPath(), new ArrayList<>(pairedPartners), StandardCharsets.UTF_8);
    }

    @Override
    public synchronized boolean isPaired(long partnerUniqueId) {
        return pairedPartners.contains(ByteUtils.getUniqueIdAsString(partnerUniqueId));
    }

    @Override
    public synchronized void setPaired(long partnerUniqueId, boolean paired) {
        String key = ByteUtils.getUniqueIdAsString(partnerUniqueId);
        if (paired) {
            pairedPartners.add(key);
        }
        else {
            pairedPartners.remove(key);
        }
    }
}
