/*
 * Base paging fields, the current page and the page size, both 0 by default.
 */
package com.torrerio.icloud.commontypes;

public class QueryRequest {
    public int currentPage;
    public int pageSize;
}
