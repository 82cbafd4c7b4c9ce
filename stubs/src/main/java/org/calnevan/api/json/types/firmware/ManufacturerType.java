// Stand-in for the maker's JSON type of the manufacturer in a firmware repository index, written from its callers
// in the firmware repository client; compared by value.
package org.calnevan.api.json.types.firmware;

import java.util.Objects;

public class ManufacturerType {

    private Integer id;

    private Integer extendedId;

    private String name;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getExtendedId() {
        return extendedId;
    }

    public void setExtendedId(Integer extendedId) {
        this.extendedId = extendedId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, extendedId, name);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ManufacturerType)) {
            return false;
        }
        ManufacturerType other = (ManufacturerType) obj;
        return Objects.equals(id, other.id) && Objects.equals(extendedId, other.extendedId)
            && Objects.equals(name, other.name);
    }
}
