/*
 * Holds one firmware entry's product, version, state, dates, file name, links, manufacturer and
 * checksums as a bindable bean. Instances are created only through Builder, whose values the
 * private constructor copies. Afterwards most fields change through setters that notify listeners,
 * while firmwareRepoOrigin and revocationDate have no setter and stay as built. Three comparisons
 * of different strictness exist: equals and hashCode over seven fields, equalsProductAndVersion
 * over version and product, and the static isManufacturerEqual over manufacturer names.
 */
package org.calnevan.wizard.firmwarerepo.client.model;

import com.jgoodies.binding.beans.Model;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.calnevan.api.json.types.firmware.FirmwareVersionType;
import org.calnevan.api.json.types.firmware.ManufacturerType;

/**
 * Bindable bean for one firmware entry. Setters fire property changes under the PROPERTY_* names
 * so bound views update.
 */
public class FirmwareModel extends Model {

    private static final long serialVersionUID = 1L;

    /**
     * Each value matches the bean property name of its getter and setter pair, for example
     * "firmwareVersion" for getFirmwareVersion and setFirmwareVersion, and is the name listeners
     * receive. Changing one without the other makes change events and name-based binding disagree.
     */
    public static final String PROPERTY_PRODUCT = "product";
    public static final String PROPERTY_FIRMWARE_VERSION = "firmwareVersion";
    public static final String PROPERTY_FIRMWARE_STATE = "firmwareState";
    public static final String PROPERTY_RELEASE_DATE = "releaseDate";
    public static final String PROPERTY_LAST_UPDATE = "lastUpdate";
    public static final String PROPERTY_LOCAL_STORAGE_DATE = "localStorageDate";
    public static final String PROPERTY_FILENAME = "filename";
    public static final String PROPERTY_REMOTE_LINK = "remoteLink";
    public static final String PROPERTY_LOCAL_LINK = "localLink";
    public static final String PROPERTY_MANUFACTURER = "manufacturer";
    public static final String PROPERTY_SELECTED = "selected";
    public static final String PROPERTY_SHA1 = "sha1";

    /**
     * firmwareRepoOrigin and revocationDate have no constant because no setter changes them, so no
     * change event is ever fired for them.
     */
    public static final String PROPERTY_UPDATE_AVAILABLE = "updateAvailable";

    public static final String PROPERTY_REMOTE_SHA1 = "remoteSha1";

    private ProductModel product;

    private String firmwareVersion;

    private FirmwareVersionType.FirmwareUpdateType firmwareState;

    private LocalDate releaseDate;

    private LocalDateTime lastUpdate;

    private LocalDateTime localStorageDate;

    private String filename;

    private String remoteLink;

    private String localLink;

    private ManufacturerType manufacturer;

    private String sha1;

    private boolean updateAvailable;

    /**
     * Set only through the builder, and not part of equals, hashCode or any change event.
     */
    private String firmwareRepoOrigin;

    /**
     * Only sha1 takes part in equals and hashCode, so remoteSha1 can differ without affecting
     * either.
     */
    private String remoteSha1;

    /**
     * Builder-only like firmwareRepoOrigin, and ignored by equals and hashCode.
     */
    private LocalDate revocationDate;

    /**
     * Not set by the builder, so every new instance starts unselected. It plays no part in equals
     * or hashCode.
     */
    private boolean selected;

    /**
     * Copies every builder field. selected is not copied and stays false.
     */
    private FirmwareModel(Builder builder) {
        // References are assigned as they are, so two models built from one builder share the same
        // ProductModel and ManufacturerType objects, and a change made inside such a shared object
        // is seen by both.
        this.product = builder.product;
        this.firmwareVersion = builder.firmwareVersion;
        this.firmwareState = builder.firmwareState;
        this.releaseDate = builder.releaseDate;
        this.lastUpdate = builder.lastUpdate;
        this.localStorageDate = builder.localStorageDate;
        this.filename = builder.filename;
        this.remoteLink = builder.remoteLink;
        this.localLink = builder.localLink;
        this.manufacturer = builder.manufacturer;
        this.sha1 = builder.sha1;
        this.updateAvailable = builder.updateAvailable;
        this.firmwareRepoOrigin = builder.firmwareRepoOrigin;
        this.remoteSha1 = builder.remoteSha1;
        this.revocationDate = builder.revocationDate;
    }

    public ProductModel getProduct() {
        return product;
    }

    /**
     * Product name, version, state, manufacturer, release date, local storage date and sha1 feed
     * hashCode, so this setter and the setters for those fields change the hash. A model should
     * not be changed that way while it is held in a hash-based set or used as a map key.
     */
    public void setProduct(ProductModel product) {
        Object oldValue = this.product;
        this.product = product;
        // The old value is read before the field is assigned so listeners get both values, and
        // every setter keeps this order.
        firePropertyChange(PROPERTY_PRODUCT, oldValue, this.product);
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        Object oldValue = this.firmwareVersion;
        this.firmwareVersion = firmwareVersion;
        firePropertyChange(PROPERTY_FIRMWARE_VERSION, oldValue, this.firmwareVersion);
    }

    public FirmwareVersionType.FirmwareUpdateType getFirmwareState() {
        return firmwareState;
    }

    public void setFirmwareState(FirmwareVersionType.FirmwareUpdateType firmwareState) {
        Object oldValue = this.firmwareState;
        this.firmwareState = firmwareState;
        firePropertyChange(PROPERTY_FIRMWARE_STATE, oldValue, this.firmwareState);
    }

    public LocalDate getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(LocalDate releaseDate) {
        Object oldValue = this.releaseDate;
        this.releaseDate = releaseDate;
        firePropertyChange(PROPERTY_RELEASE_DATE, oldValue, this.releaseDate);
    }

    public LocalDateTime getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(LocalDateTime lastUpdate) {
        Object oldValue = this.lastUpdate;
        this.lastUpdate = lastUpdate;
        firePropertyChange(PROPERTY_LAST_UPDATE, oldValue, this.lastUpdate);
    }

    public LocalDateTime getLocalStorageDate() {
        return localStorageDate;
    }

    public void setLocalStorageDate(LocalDateTime localStorageDate) {
        Object oldValue = this.localStorageDate;
        this.localStorageDate = localStorageDate;
        firePropertyChange(PROPERTY_LOCAL_STORAGE_DATE, oldValue, this.localStorageDate);
    }

    public String getFilename() {
        return filename;
    }

    /**
     * The file name is passed with remoteLink to the download call in
     * FirmwareRepoController.downloadFirmware, and is not part of equals.
     */
    public void setFilename(String filename) {
        Object oldValue = this.filename;
        this.filename = filename;
        firePropertyChange(PROPERTY_FILENAME, oldValue, this.filename);
    }

    public String getRemoteLink() {
        return remoteLink;
    }

    /**
     * FirmwareRepoController.downloadFirmware passes this value to the service's remote download
     * call, so changing it changes where later downloads of this entry come from.
     */
    public void setRemoteLink(String remoteLink) {
        Object oldValue = this.remoteLink;
        this.remoteLink = remoteLink;
        firePropertyChange(PROPERTY_REMOTE_LINK, oldValue, this.remoteLink);
    }

    public String getLocalLink() {
        return localLink;
    }

    public void setLocalLink(String localLink) {
        Object oldValue = this.localLink;
        this.localLink = localLink;
        firePropertyChange(PROPERTY_LOCAL_LINK, oldValue, this.localLink);
    }

    public ManufacturerType getManufacturer() {
        return manufacturer;
    }

    /**
     * downloadFirmware reads getId and getExtendedId from this object, so a null manufacturer
     * makes a download throw.
     */
    public void setManufacturer(ManufacturerType manufacturer) {
        Object oldValue = this.manufacturer;
        this.manufacturer = manufacturer;
        firePropertyChange(PROPERTY_MANUFACTURER, oldValue, this.manufacturer);
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        Object oldValue = this.sha1;
        this.sha1 = sha1;
        firePropertyChange(PROPERTY_SHA1, oldValue, this.sha1);
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    /**
     * updateAvailable is not in equals or hashCode, so changing it affects neither.
     */
    public void setUpdateAvailable(boolean updateAvailable) {
        boolean oldValue = this.updateAvailable;
        this.updateAvailable = updateAvailable;
        firePropertyChange(PROPERTY_UPDATE_AVAILABLE, oldValue, this.updateAvailable);
    }

    public String getFirmwareRepoOrigin() {
        return firmwareRepoOrigin;
    }

    public String getRemoteSha1() {
        return remoteSha1;
    }

    public void setRemoteSha1(String remoteSha1) {
        // Fires under "remoteSha1", a property separate from sha1, and leaves equality unchanged.
        Object oldValue = this.remoteSha1;
        this.remoteSha1 = remoteSha1;
        firePropertyChange(PROPERTY_REMOTE_SHA1, oldValue, this.remoteSha1);
    }

    public LocalDate getRevocationDate() {
        return revocationDate;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Toggling selection changes neither equals nor hashCode, so a selected and an unselected copy
     * of an entry are still equal.
     */
    public void setSelected(boolean selected) {
        boolean oldValue = this.selected;
        this.selected = selected;
        firePropertyChange(PROPERTY_SELECTED, oldValue, this.selected);
    }

    /**
     * Uses the same fields as equals: state, version, product name, manufacturer, release date,
     * local storage date and sha1. lastUpdate, filename, links, selected and updateAvailable do
     * not count, so entries differing only in those collide.
     */
    @Override
    public int hashCode() {
        // product must be non-null here, or a NullPointerException is thrown.
        return Objects.hash(firmwareState, firmwareVersion, product.getProductName(), manufacturer, releaseDate,
                localStorageDate, sha1);
    }

    /**
     * Used with hashCode by hash-based collections. Both read the same seven fields, so equal
     * models produce equal hashes.
     */
    @Override
    public boolean equals(Object obj) {
        // For the same object no field is read, so this returns true even when product is null.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a FirmwareModel.
        if (getClass() != obj.getClass()) {
            return false;
        }
        // The class check above makes this cast always succeed.
        FirmwareModel other = (FirmwareModel) obj;
        // Both products must be non-null. Manufacturer is compared with ManufacturerType.equals,
        // not by name only as in isManufacturerEqual.
        return firmwareState == other.firmwareState && Objects.equals(firmwareVersion, other.firmwareVersion)
                && Objects.equals(manufacturer, other.manufacturer)
                && Objects.equals(product.getProductName(), other.product.getProductName())
                && Objects.equals(releaseDate, other.releaseDate)
                && Objects.equals(localStorageDate, other.localStorageDate) && Objects.equals(sha1, other.sha1);
    }

    /**
     * Looser match than equals. Only the version and the whole product (ProductModel.equals)
     * count, so an entry with another state, date or sha1 still matches. For example, two entries
     * with version "1.2" and equal products match even if one is local and one remote.
     */
    public boolean equalsProductAndVersion(Object obj) {
        // Unlike equals, a null product does not throw here: Objects.equals treats two null
        // products as equal and a single null as unequal.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FirmwareModel other = (FirmwareModel) obj;
        // Example: versions "1.2" and "1.2" with products equal by ProductModel.equals give true,
        // while versions "1.2" and null give false at the first check without reading product.
        return Objects.equals(firmwareVersion, other.firmwareVersion) && Objects.equals(product, other.product);
    }

    @Override
    public String toString() {
        // Reflection lists every field, including selected and updateAvailable.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * The only way to create a FirmwareModel, since the model constructor and the Builder
     * constructor are both private.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every field is optional. Unset objects stay null and updateAvailable stays false.
     */
    public static final class Builder {
        /**
         * These mirror the model's fields one for one except selected, which the builder cannot
         * set.
         */
        private ProductModel product;

        private String firmwareVersion;

        private FirmwareVersionType.FirmwareUpdateType firmwareState;

        private LocalDate releaseDate;

        private LocalDateTime lastUpdate;

        private LocalDateTime localStorageDate;

        private String filename;

        private String remoteLink;

        private String localLink;

        private ManufacturerType manufacturer;

        private String sha1;

        private boolean updateAvailable;

        private String firmwareRepoOrigin;

        private String remoteSha1;

        private LocalDate revocationDate;

        private Builder() {
        }

        /**
         * Each with-method stores its argument, null included, and returns the same builder for
         * chaining. Calling one twice keeps the last value.
         */
        public Builder withProduct(ProductModel product) {
            this.product = product;
            return this;
        }

        public Builder withFirmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
            return this;
        }

        public Builder withFirmwareState(FirmwareVersionType.FirmwareUpdateType firmwareState) {
            this.firmwareState = firmwareState;
            return this;
        }

        public Builder withReleaseDate(LocalDate releaseDate) {
            this.releaseDate = releaseDate;
            return this;
        }

        public Builder withLastUpdate(LocalDateTime lastUpdate) {
            this.lastUpdate = lastUpdate;
            return this;
        }

        public Builder withLocalStorageDate(LocalDateTime localStorageDate) {
            this.localStorageDate = localStorageDate;
            return this;
        }

        public Builder withFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder withRemoteLink(String remoteLink) {
            this.remoteLink = remoteLink;
            return this;
        }

        public Builder withLocalLink(String localLink) {
            this.localLink = localLink;
            return this;
        }

        public Builder withManufacturer(ManufacturerType manufacturer) {
            this.manufacturer = manufacturer;
            return this;
        }

        public Builder withSha1(String sha1) {
            this.sha1 = sha1;
            return this;
        }

        public Builder withUpdateAvailable(boolean updateAvailable) {
            this.updateAvailable = updateAvailable;
            return this;
        }

        public Builder withFirmwareRepoOrigin(String firmwareRepoOrigin) {
            this.firmwareRepoOrigin = firmwareRepoOrigin;
            return this;
        }

        public Builder withRemoteSha1(String remoteSha1) {
            this.remoteSha1 = remoteSha1;
            return this;
        }

        public Builder withRevocationDate(LocalDate revocationDate) {
            this.revocationDate = revocationDate;
            return this;
        }

        /**
         * The builder keeps its values, so calling build again returns another model that is equal
         * to the first when product is set and shares the same referenced objects.
         */
        public FirmwareModel build() {
            return new FirmwareModel(this);
        }
    }

    /**
     * Compares by name only. A null manufacturer counts as a null name, so two nulls are equal,
     * and null equals a manufacturer whose name is null.
     */
    public static boolean isManufacturerEqual(ManufacturerType man1, ManufacturerType man2) {
        // Example: names "A" and "A" give true even if other manufacturer fields differ, while "A"
        // against a null manufacturer compares "A" with null and gives false.
        return Objects.equals(man1 != null ? man1.getName() : null, man2 != null ? man2.getName() : null);
    }
}
