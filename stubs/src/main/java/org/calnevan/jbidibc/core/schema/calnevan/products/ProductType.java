// Stand-in for the maker's product definition type (product catalogue of the protocol library), written from its
// callers: a product id and its name.
package org.calnevan.jbidibc.core.schema.calnevan.products;

public class ProductType {

    private Integer id;

    private String name;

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
}
