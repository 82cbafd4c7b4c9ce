/*
 * Parses local and remote repository lists for the same manufacturer with Jackson, feeds both into
 * FirmwareRepoTreeTableModel, and reads the resulting rows. Product rows hold firmware rows as
 * children, and a firmware present both locally and remotely becomes one merged row. The sha1 of
 * the two copies decides whether an update is flagged. The second test loads the lists in the
 * opposite order to show the local link survives either way.
 */
package org.calnevan.wizard.firmwarerepo.client.model;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.jidesoft.grid.DefaultExpandableRow;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.calnevan.api.json.types.firmware.FirmwareRepository;
import org.calnevan.wizard.firmwarerepo.client.view.tree.FirmwareTreeNode;
import org.calnevan.wizard.firmwarerepo.client.view.tree.ProductTreeNode;
import org.junit.jupiter.api.Test;

class FirmwareRepoTreeTableModelTest {

    /**
     * Local index: each product has one firmware with a storage date and a link; XP's sha1 matches
     * the remote one, Servo's does not.
     */
    private static final String LOCAL = """
        [ { "manufacturer": { "id": 13, "extendedId": 0, "name": "DIY" },
            "products": [
              { "id": 120, "name": "XP", "firmwares": [ { "version": "1.0", "state": "RELEASE", "sha1": "aaa",
                  "lastUpdate": "2024-05-01T10:00:00", "link": "/repo/13/xp-1.0.zip" } ] },
              { "id": 121, "name": "Servo", "firmwares": [ { "version": "2.0", "state": "RELEASE", "sha1": "ccc",
                  "lastUpdate": "2024-05-02T10:00:00", "link": "/repo/13/servo-2.0.zip" } ] } ] } ]
        """;

    /**
     * Remote index: XP 1.0 has the same sha1 as locally, Servo 2.0 a different one, and Servo 1.9
     * exists only remotely and carries a revocation date.
     */
    private static final String REMOTE = """
        [ { "manufacturer": { "id": 13, "extendedId": 0, "name": "DIY" },
            "products": [
              { "id": 120, "name": "XP", "firmwares": [ { "version": "1.0", "state": "RELEASE", "sha1": "aaa" } ] },
              { "id": 121, "name": "Servo", "firmwares": [
                  { "version": "2.0", "state": "RELEASE", "sha1": "ddd" },
                  { "version": "1.9", "state": "RELEASE", "sha1": "eee", "revocationDate": "2024-03-01" } ] } ] } ]
        """;

    @Test
    void mergesLocalAndRemoteContent() throws Exception {
        // JavaTimeModule lets the date fields parse into java.time values; getLocalStorageDate is
        // compared with a LocalDateTime below.
        ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());
        TypeReference<List<FirmwareRepository>> type = new TypeReference<List<FirmwareRepository>>() {
        };
        // The constructor's lookup answers every manufacturer and product id pair with an empty
        // Optional.
        FirmwareRepoTreeTableModel model = new FirmwareRepoTreeTableModel((manufacturerId, productId) -> Optional.empty());

        model.setLocalRepoContent(objectMapper.readValue(LOCAL, type));
        model.setRemoteRepoContent(objectMapper.readValue(REMOTE, type));
        // Expanding every top-level row brings the firmware rows into the row count. That gives
        // five rows: XP, XP 1.0, Servo, Servo 2.0 and Servo 1.9. The array copy keeps the loop off
        // the live row list.
        for (DefaultExpandableRow row : model.getRows().toArray(new DefaultExpandableRow[0])) {
            row.setExpanded(true);
        }

        // one row per product and firmware: local and remote copies of a firmware are one row
        assertThat(model.getRowCount()).isEqualTo(5);
        // Row 0 is the XP product and row 1 its firmware. The manufacturer column yields a name
        // other than the JSON's "DIY", so that column is not taken from the index.
        assertThat(model.getRowAt(0)).isInstanceOf(ProductTreeNode.class);
        assertThat(model.getValueAt(0, 0)).isEqualTo("XP");
        assertThat(model.getValueAt(1, FirmwareRepoTreeTableModel.COLUMN_MANUFACTURER))
            .isEqualTo("Public Domain & Do-It-Yourself Decoders");

        // Row 1 is XP 1.0: the sha1 is "aaa" on both sides, so no update is offered, and the local
        // lastUpdate becomes the storage date.
        FirmwareModel sameSha1 = ((FirmwareTreeNode) model.getRowAt(1)).getFirmwareModel();
        assertThat(sameSha1.isUpdateAvailable()).isFalse();
        assertThat(sameSha1.getLocalStorageDate()).isEqualTo(LocalDateTime.of(2024, 5, 1, 10, 0));

        // Row 3 is Servo 2.0, since row 2 is the Servo product. The remote "ddd" differs from the
        // local "ccc", so an update is offered and there is no storage date, yet the local link is
        // kept.
        FirmwareModel otherSha1 = ((FirmwareTreeNode) model.getRowAt(3)).getFirmwareModel();
        assertThat(otherSha1.getFirmwareVersion()).isEqualTo("2.0");
        assertThat(otherSha1.isUpdateAvailable()).isTrue();
        assertThat(otherSha1.getLocalStorageDate()).isNull();
        assertThat(otherSha1.getLocalLink()).isEqualTo("/repo/13/servo-2.0.zip");

        // Row 4 is the remote-only Servo 1.9 with a revocation date: it is shown as revoked and
        // can't be selected. Product row 2 can't be selected either, while the outdated Servo 2.0
        // in row 3 can.
        assertThat(model.getValueAt(4, FirmwareRepoTreeTableModel.COLUMN_STATUS)).isEqualTo("revoked");
        assertThat(model.isCellEditable(4, FirmwareRepoTreeTableModel.COLUMN_SELECTED)).isFalse();
        assertThat(model.isCellEditable(3, FirmwareRepoTreeTableModel.COLUMN_SELECTED)).isTrue();
        assertThat(model.isCellEditable(2, FirmwareRepoTreeTableModel.COLUMN_SELECTED)).isFalse();
    }

    @Test
    void localContentAfterRemoteContentKeepsTheLocalLink() throws Exception {
        ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());
        TypeReference<List<FirmwareRepository>> type = new TypeReference<List<FirmwareRepository>>() {
        };
        FirmwareRepoTreeTableModel model = new FirmwareRepoTreeTableModel((manufacturerId, productId) -> Optional.empty());

        // Remote content first, then local: the local link must be filled into rows the remote
        // content already created.
        model.setRemoteRepoContent(objectMapper.readValue(REMOTE, type));
        model.setLocalRepoContent(objectMapper.readValue(LOCAL, type));

        // Reads the first product's first child directly, which works without expanding any row.
        FirmwareModel xp = ((FirmwareTreeNode) model.getRows().get(0).getChildren().get(0)).getFirmwareModel();
        assertThat(xp.getLocalLink()).isEqualTo("/repo/13/xp-1.0.zip");
    }
}
