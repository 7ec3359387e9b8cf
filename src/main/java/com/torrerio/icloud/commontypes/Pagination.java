/*
 * Start and end index bounds of a requested range of items.
 */
package com.torrerio.icloud.commontypes;

public class Pagination {
    public int startIndex;
    public int endIndex;
}
