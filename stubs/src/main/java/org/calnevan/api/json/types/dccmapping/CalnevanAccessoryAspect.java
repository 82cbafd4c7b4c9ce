// Stand-in for the maker's JSON types (org.calnevan.api.json.types.dccmapping.CalnevanAccessoryAspect): an
// accessory aspect of a node (unique id as hex text) in the mapping file.
package org.calnevan.api.json.types.dccmapping;

public class CalnevanAccessoryAspect {

    private String uniqueId;

    private Integer accessoryNumber;

    private Integer aspectNumber;

    private String accessoryLabel;

    private String aspectLabel;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public CalnevanAccessoryAspect withUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
        return this;
    }

    public Integer getAccessoryNumber() {
        return accessoryNumber;
    }

    public void setAccessoryNumber(Integer accessoryNumber) {
        this.accessoryNumber = accessoryNumber;
    }

    public CalnevanAccessoryAspect withAccessoryNumber(Integer accessoryNumber) {
        this.accessoryNumber = accessoryNumber;
        return this;
    }

    public Integer getAspectNumber() {
        return aspectNumber;
    }

    public void setAspectNumber(Integer aspectNumber) {
        this.aspectNumber = aspectNumber;
    }

    public CalnevanAccessoryAspect withAspectNumber(Integer aspectNumber) {
        this.aspectNumber = aspectNumber;
        return this;
    }

    public String getAccessoryLabel() {
        return accessoryLabel;
    }

    public void setAccessoryLabel(String accessoryLabel) {
        this.accessoryLabel = accessoryLabel;
    }

    public CalnevanAccessoryAspect withAccessoryLabel(String accessoryLabel) {
        this.accessoryLabel = accessoryLabel;
        return this;
    }

    public String getAspectLabel() {
        return aspectLabel;
    }

    public void setAspectLabel(String aspectLabel) {
        this.aspectLabel = aspectLabel;
    }

    public CalnevanAccessoryAspect withAspectLabel(String aspectLabel) {
        this.aspectLabel = aspectLabel;
        return this;
    }

    @Override
    public String toString() {
        return "CalnevanAccessoryAspect[uniqueId=" + uniqueId + ", accessoryNumber=" + accessoryNumber
            + ", aspectNumber=" + aspectNumber + "]";
    }
}
