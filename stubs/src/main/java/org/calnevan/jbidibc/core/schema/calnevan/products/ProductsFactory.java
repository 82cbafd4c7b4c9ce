// Stand-in for the product catalogue that the maker's protocol library ships: loads the products per manufacturer
// id from the resource products.json beside this class.
package org.calnevan.jbidibc.core.schema.calnevan.products;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class ProductsFactory {

    public Map<Integer, List<ProductType>> loadProducts() throws IOException {
        try (InputStream is = ProductsFactory.class.getResourceAsStream("products.json")) {
            return new ObjectMapper().readValue(is, new TypeReference<Map<Integer, List<ProductType>>>() {
            });
        }
    }
}
