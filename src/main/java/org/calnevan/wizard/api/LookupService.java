package org.calnevan.wizard.api;

import java.util.Optional;

import org.calnevan.jbidibc.core.schema.calnevan.products.ProductType;

/**
 * Looks up definitions of the hardware, such as products, by their ids.
 */
public interface LookupService {

    /**
     * @return the product of the manufacturer with the product id, if known
     */
    Optional<ProductType> getProduct(Integer manufacturerId, Integer productId);
}
