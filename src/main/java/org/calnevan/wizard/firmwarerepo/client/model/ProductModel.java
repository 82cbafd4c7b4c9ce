/*
 * Immutable value that names a product for display. Equality and the hash use only the
 * manufacturer id and the product id, so two instances with the same ids but different names are
 * equal. toString returns the name, so lists and combo boxes show it as the product's label.
 */
package org.calnevan.wizard.firmwarerepo.client.model;

import java.util.Objects;

/**
 * A product of a manufacturer, identified by the ids; the name is shown.
 */
public class ProductModel {

    private final Integer manufacturerId;

    private final Integer productId;

    private final String productName;

    public ProductModel(Integer manufacturerId, Integer productId, String productName) {
        this.manufacturerId = manufacturerId;
        this.productId = productId;
        this.productName = productName;
    }

    public String getProductName() {
        return productName;
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: both use the two ids and ignore the name.
        return Objects.hash(manufacturerId, productId);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ProductModel)) {
            return false;
        }
        ProductModel other = (ProductModel) obj;
        return Objects.equals(manufacturerId, other.manufacturerId) && Objects.equals(productId, other.productId);
    }

    @Override
    public String toString() {
        return productName;
    }
}
