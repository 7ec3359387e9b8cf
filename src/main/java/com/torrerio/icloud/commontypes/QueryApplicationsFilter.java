/*
 * Paging settings for application queries, with only the inherited currentPage and pageSize.
 */
package com.torrerio.icloud.commontypes;

public class QueryApplicationsFilter extends QueryRequest {
}
