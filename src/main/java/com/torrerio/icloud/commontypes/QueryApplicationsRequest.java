/*
 * Pairs a user name with a paging filter; the no-argument constructor leaves both null so they can
 * be set field by field.
 */
package com.torrerio.icloud.commontypes;

public class QueryApplicationsRequest {
    public String userName;
    public QueryApplicationsFilter filter;

    public QueryApplicationsRequest() {
    }

    public QueryApplicationsRequest(String userName, QueryApplicationsFilter filter) {
        this.userName = userName;
        this.filter = filter;
    }
}
