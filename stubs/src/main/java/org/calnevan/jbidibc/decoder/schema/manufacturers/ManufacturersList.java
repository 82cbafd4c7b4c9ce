// Stand-in for the maker's decoder-schema manufacturer list (root with a wrapper element holding the entries),
// written from its callers.
package org.calnevan.jbidibc.decoder.schema.manufacturers;

import java.util.ArrayList;
import java.util.List;

public class ManufacturersList {

    private Manufacturers manufacturers = new Manufacturers();

    public Manufacturers getManufacturers() {
        return manufacturers;
    }

    public void setManufacturers(Manufacturers manufacturers) {
        this.manufacturers = manufacturers;
    }

    public static class Manufacturers {

        private List<ManufacturerType> manufacturer = new ArrayList<>();

        public List<ManufacturerType> getManufacturer() {
            return manufacturer;
        }

        public void setManufacturer(List<ManufacturerType> manufacturer) {
            this.manufacturer = manufacturer;
        }
    }
}
