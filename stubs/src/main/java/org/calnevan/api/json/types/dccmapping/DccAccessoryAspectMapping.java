// Stands in for the maker's JSON type of one accessory mapping: a DCC accessory aspect and the accessory aspect of a
// node it maps to, the state of the node's answer and further properties by name.
package org.calnevan.api.json.types.dccmapping;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class DccAccessoryAspectMapping {

    public enum ValidState {
        VALID, INVALID
    }

    private CalnevanAccessoryAspect calnevanAccessoryAspect;

    private DccAccessoryAspect dccAccessoryAspect;

    private ValidState validState;

    @JsonProperty("additional-properties")
    private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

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

    public DccAccessoryAspectMapping withValidState(ValidState validState) {
        this.validState = validState;
        return this;
    }

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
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
