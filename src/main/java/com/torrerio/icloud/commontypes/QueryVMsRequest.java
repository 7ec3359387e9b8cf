/*
 * A paged VM query whose filters are ip, name, a status string and a uuid list, reached through
 * getters and setters.
 */
package com.torrerio.icloud.commontypes;

import java.util.List;

public class QueryVMsRequest extends QueryRequest {
    private String ip;
    private String name;
    private String status;
    private List<String> uuids;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<String> getUuids() {
        return uuids;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show
     * through getUuids.
     */
    public void setUuids(List<String> uuids) {
        this.uuids = uuids;
    }
}
