// Stand-in for the maker's loader of the NMRA manufacturer list: reads a short list from the resource
// nmra-manufacturers.json beside this class.
package org.calnevan.jbidibc.decoder.schema.nmramanufacturers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

import org.calnevan.jbidibc.decoder.schema.manufacturers.ManufacturersList;

public class NMRAManufacturersFactory {

    public ManufacturersList loadNmraManufacturers() throws IOException {
        try (InputStream is = NMRAManufacturersFactory.class.getResourceAsStream("nmra-manufacturers.json")) {
            return new ObjectMapper().readValue(is, ManufacturersList.class);
        }
    }
}
