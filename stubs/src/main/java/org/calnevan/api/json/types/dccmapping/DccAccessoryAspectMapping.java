// Stand-in for the maker's JSON types (org.calnevan.api.json.types.dccmapping.DccAccessoryAspectMapping): one
// entry of the mapping file, a DCC accessory aspect and the CalneVan accessory aspect it switches; as a node's answer
// also whether the node took it (not written to the file).
package org.calnevan.api.json.types.dccmapping;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

public class DccAccessoryAspectMapping {

    public enum ValidState {
        VALID, INVALID
    }

    private DccAccessoryAspect dccAccessoryAspect;

    private CalnevanAccessoryAspect calnevanAccessoryAspect;

    private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

    private ValidState validState;

    public DccAccessoryAspect getDccAccessoryAspect() {
        return dccAccessoryAspect;
    }

    public void setDccAccessoryAspect(DccAccessoryAspect dccAccessoryAspect) {
        this.dccAccessoryAspect = dccAccessoryAspect;
    }

    public DccAccessoryAspectMapping withDccAccessoryAspect(DccAccessoryAspect dccAccessoryAspect) {
        this.dccAccessoryAspect = dccAccessoryAspect;
        return this;
    }

    public CalnevanAccessoryAspect getCalnevanAccessoryAspect() {
        return calnevanAccessoryAspect;
    }

    public void setCalnevanAccessoryAspect(CalnevanAccessoryAspect calnevanAccessoryAspect) {
        this.calnevanAccessoryAspect = calnevanAccessoryAspect;
    }

    public DccAccessoryAspectMapping withCalnevanAccessoryAspect(CalnevanAccessoryAspect calnevanAccessoryAspect) {
        this.calnevanAccessoryAspect = calnevanAccessoryAspect;
        return this;
    }

    public DccAccessoryAspectMapping withValidState(ValidState validState) {
        this.validState = validState;
        return this;
    }

    /**
     * @return the properties of the entry that have no field of their own
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        additionalProperties.put(name, value);
    }

    public DccAccessoryAspectMapping withAdditionalProperty(String name, Object value) {
        additionalProperties.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        return "DccAccessoryAspectMapping[calnevanAccessoryAspect=" + calnevanAccessoryAspect + ", dccAccessoryAspect="
            + dccAccessoryAspect + ", validState=" + validState + ", additionalProperties=" + additionalProperties + "]";
    }
}
