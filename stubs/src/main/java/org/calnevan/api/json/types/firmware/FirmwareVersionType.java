// Stand-in for the maker's JSON type of one firmware version in a firmware repository index, with its state and
// status-level enums, written from its callers in the firmware repository client. Dates are ISO strings (yyyy-MM-dd,
// yyyy-MM-ddTHH:mm:ss).
package org.calnevan.api.json.types.firmware;

import java.time.LocalDate;
import java.time.LocalDateTime;

public class FirmwareVersionType {

    /**
     * The release state of a firmware version.
     */
    public enum FirmwareUpdateType {
        RELEASE, BETA, TEST
    }

    /**
     * The level up to which firmware states are listed: each level includes the states of the levels before it,
     * in the same order as {@link FirmwareUpdateType}.
     */
    public enum FirmwareStatusType {
        RELEASE, BETA, TEST
    }

    private String version;

    private FirmwareUpdateType state;

    private String origin;

    private LocalDate releaseDate;

    private LocalDateTime lastUpdate;

    private String link;

    private String filename;

    private String sha1;

    private LocalDate revocationDate;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public FirmwareUpdateType getState() {
        return state;
    }

    public void setState(FirmwareUpdateType state) {
        this.state = state;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public LocalDate getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(LocalDate releaseDate) {
        this.releaseDate = releaseDate;
    }

    public LocalDateTime getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(LocalDateTime lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public LocalDate getRevocationDate() {
        return revocationDate;
    }

    public void setRevocationDate(LocalDate revocationDate) {
        this.revocationDate = revocationDate;
    }
}
