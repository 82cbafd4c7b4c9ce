// Stand-in for the maker's JSON type of a product with its firmware versions in a firmware repository index,
// written from its callers in the firmware repository client.
package org.calnevan.api.json.types.firmware;

import java.util.ArrayList;
import java.util.List;

public class ProductsType {

    private Integer id;

    private String name;

    private List<FirmwareVersionType> firmwares = new ArrayList<>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FirmwareVersionType> getFirmwares() {
        return firmwares;
    }

    public void setFirmwares(List<FirmwareVersionType> firmwares) {
        this.firmwares = firmwares;
    }
}
