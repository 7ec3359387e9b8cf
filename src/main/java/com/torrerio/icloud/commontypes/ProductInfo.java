/*
 * A serializable product record (id, name, address and status) with a shallow clone.
 */
package com.torrerio.icloud.commontypes;

import java.io.Serializable;

public class ProductInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = -3140718574254939672L;
    public int id;
    public String name;
    public String address;
    public ProductStatus productStatus;

    public ProductInfo() {
    }

    /**
     * The arguments come in the order address, status, name, which differs from the field order;
     * id stays 0.
     */
    public ProductInfo(String address, ProductStatus productStatus, String name) {
        this.address = address;
        this.productStatus = productStatus;
        this.name = name;
    }

    @Override
    public ProductInfo clone() {
        try {
            // A field-by-field copy is complete here, since every field is a primitive, a String
            // or an enum.
            return (ProductInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
