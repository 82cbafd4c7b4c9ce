// Stand-in for the maker's JSON type of one manufacturer's entry in a firmware repository index (the index is a
// JSON array of these), written from its callers in the firmware repository client.
package org.calnevan.api.json.types.firmware;

import java.util.ArrayList;
import java.util.List;

public class FirmwareRepository {

    private ManufacturerType manufacturer;

    private List<ProductsType> products = new ArrayList<>();

    public ManufacturerType getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(ManufacturerType manufacturer) {
        this.manufacturer = manufacturer;
    }

    public List<ProductsType> getProducts() {
        return products;
    }

    public void setProducts(List<ProductsType> products) {
        this.products = products;
    }
}
