// Stands in for the maker's JSON type of the accessory aspect of a node in an accessory mapping: the node's unique id
// in hex, accessory and aspect number and their labels.
package org.calnevan.api.json.types.dccmapping;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CalnevanAccessoryAspect {

    private String uniqueId;

    private Integer accessoryNumber;

    private Integer aspectNumber;

    private String accessoryLabel;

    private String aspectLabel;

    public String getUniqueId() {
        return uniqueId;
    }

    public CalnevanAccessoryAspect withUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
        return this;
    }

    public Integer getAccessoryNumber() {
        return accessoryNumber;
    }

    public CalnevanAccessoryAspect withAccessoryNumber(Integer accessoryNumber) {
        this.accessoryNumber = accessoryNumber;
        return this;
    }

    public Integer getAspectNumber() {
        return aspectNumber;
    }

    public CalnevanAccessoryAspect withAspectNumber(Integer aspectNumber) {
        this.aspectNumber = aspectNumber;
        return this;
    }

    public String getAccessoryLabel() {
        return accessoryLabel;
    }

    public CalnevanAccessoryAspect withAccessoryLabel(String accessoryLabel) {
        this.accessoryLabel = accessoryLabel;
        return this;
    }

    public String getAspectLabel() {
        return aspectLabel;
    }

    public CalnevanAccessoryAspect withAspectLabel(String aspectLabel) {
        this.aspectLabel = aspectLabel;
        return this;
    }

    @Override
    public String toString() {
        return "CalnevanAccessoryAspect[uniqueId=" + uniqueId + ", accessoryNumber=" + accessoryNumber
            + ", aspectNumber=" + aspectNumber + ", accessoryLabel=" + accessoryLabel + ", aspectLabel=" + aspectLabel
            + "]";
    }
}
