// Stand-in for the maker's decoder-schema manufacturer type (an entry of the NMRA manufacturer list), written from
// its callers: primitive id, optional extended id, name.
package org.calnevan.jbidibc.decoder.schema.manufacturers;

public class ManufacturerType {

    private long id;

    private Integer extendedId;

    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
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
}
