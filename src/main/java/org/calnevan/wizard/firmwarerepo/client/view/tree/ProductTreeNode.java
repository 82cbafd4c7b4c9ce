/*
 * Represents a product as a row of the expandable tree table. Column 0 shows the product name,
 * column 8 shows a computed time, and every other column is empty.
 */
package org.calnevan.wizard.firmwarerepo.client.view.tree;

import com.jidesoft.grid.DefaultExpandableRow;

import java.time.LocalDateTime;

import org.calnevan.wizard.firmwarerepo.client.model.ProductModel;

public class ProductTreeNode extends DefaultExpandableRow {

    private final ProductModel productModel;

    public ProductTreeNode(final ProductModel productModel) {
        this.productModel = productModel;
    }

    public ProductModel getProductModel() {
        return productModel;
    }

    @Override
    public Object getValueAt(int column) {

        Object value = null;
        switch (column) {
            case 0:
                value = productModel.getProductName();
                break;
            case 8:
                // The time is computed anew on each call, one day after the current local clock
                // time, so it changes between repaints.
                value = LocalDateTime.now().plusDays(1);
                break;
            default:
                break;
        }

        return value;
    }
}
