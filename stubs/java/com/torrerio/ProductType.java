/*
 * Stand-in for the product types of the vendor licence client (com.torrerio licence library), which can't be had here.
 */
package com.torrerio;

public enum ProductType {
    IMANAGER_STANDARD(1),
    IMANAGER_PROFESSIONAL(2),
    IMANAGER_ENTERPRISE(3);

    private final int value;

    ProductType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
