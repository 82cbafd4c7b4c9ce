/*
 * Finds a product by manufacturer id and product id in a catalogue that is loaded on the first
 * call. The method is synchronized, so concurrent first calls still load the catalogue only once.
 */
package org.calnevan.wizard.core.service;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.calnevan.jbidibc.core.schema.calnevan.products.ProductType;
import org.calnevan.jbidibc.core.schema.calnevan.products.ProductsFactory;
import org.calnevan.wizard.api.LookupService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Looks up products in the product catalogue of the protocol library, loaded once on first use.
 */
@Service
public class DefaultLookupService implements LookupService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultLookupService.class);

    private Map<Integer, List<ProductType>> products;

    @Override
    public synchronized Optional<ProductType> getProduct(Integer manufacturerId, Integer productId) {
        // Null only before the first call. A failed load stores an empty map, so the load is never
        // tried again and every later lookup returns empty.
        if (products == null) {
            try {
                products = new ProductsFactory().loadProducts();
            }
            catch (Exception ex) {
                LOGGER.warn("Load the product catalogue failed.", ex);
                products = Collections.emptyMap();
            }
        }
        // An unknown manufacturer gives an empty list and so an empty Optional. Objects.equals
        // lets a null product id match a product whose id is null, and the first match wins.
        return products.getOrDefault(manufacturerId, Collections.emptyList()).stream()
            .filter(product -> Objects.equals(product.getId(), productId)).findFirst();
    }
}
