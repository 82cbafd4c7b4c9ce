// Stands in for the maker's JSON type of an accessory mapping file: the list of mappings of DCC accessory aspects to
// the accessory aspects of the nodes, written as {"calnevan": {"mapping": [...]}}.
package org.calnevan.api.json.types.dccmapping;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonTypeName("calnevan")
public class AccessoryAspectMapping {

    @JsonProperty("mapping")
    private final List<DccAccessoryAspectMapping> mappings = new ArrayList<>();

    public List<DccAccessoryAspectMapping> getMappings() {
        return mappings;
    }

    @Override
    public String toString() {
        return "AccessoryAspectMapping[mappings=" + mappings + "]";
    }
}
