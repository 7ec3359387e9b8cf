/*
 * A paged host query with a name to filter by.
 */
package com.torrerio.icloud.commontypes;

public class QueryHostsRequest extends QueryRequest {
    public String name;
}
