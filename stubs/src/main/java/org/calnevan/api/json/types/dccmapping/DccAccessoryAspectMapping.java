// Stand-in for the maker's JSON types (org.calnevan.api.json.types.dccmapping.DccAccessoryAspectMapping): one
// entry of the mapping file, a DCC accessory aspect and the CalneVan accessory aspect it switches.
package org.calnevan.api.json.types.dccmapping;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

public class DccAccessoryAspectMapping {

    private DccAccessoryAspect dccAccessoryAspect;

    private CalnevanAccessoryAspect calnevanAccessoryAspect;

    private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

    public DccAccessoryAspect getDccAccessoryAspect() {
        return dccAccessoryAspect;
    }

    public void setDccAccessoryAspect(DccAccessoryAspect dccAccessoryAspect) {
        this.dccAccessoryAspect = dccAccessoryAspect;
    }

    public CalnevanAccessoryAspect getCalnevanAccessoryAspect() {
        return calnevanAccessoryAspect;
    }

    public void setCalnevanAccessoryAspect(CalnevanAccessoryAspect calnevanAccessoryAspect) {
        this.calnevanAccessoryAspect = calnevanAccessoryAspect;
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
}
