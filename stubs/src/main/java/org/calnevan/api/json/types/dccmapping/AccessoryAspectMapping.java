// Stand-in for the maker's JSON types (org.calnevan.api.json.types.dccmapping.AccessoryAspectMapping): the
// DCC accessory mapping file, {"mappings":[...]}.
package org.calnevan.api.json.types.dccmapping;

import java.util.ArrayList;
import java.util.List;

public class AccessoryAspectMapping {

    private List<DccAccessoryAspectMapping> mappings = new ArrayList<>();

    public List<DccAccessoryAspectMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<DccAccessoryAspectMapping> mappings) {
        this.mappings = mappings;
    }

    @Override
    public String toString() {
        return "AccessoryAspectMapping[mappings=" + mappings + "]";
    }
}
