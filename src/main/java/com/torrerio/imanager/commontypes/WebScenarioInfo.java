/*
 * A public-field record of one web scenario: ids, an enum status, a name, a URL, a status code, a
 * creation time and an app id. equals and hashCode both cover all nine fields.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class WebScenarioInfo {

    public long id;

    public String hostid;

    public String triggerid;

    /**
     * This enum is stored independently of the statusCode string, and this class does not keep the
     * two in step.
     */
    public WebScenarioStatus status;

    public String name;

    public String url;

    public String statusCode;

    public long createTime;

    public int appId;

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(id).append(hostid).append(triggerid).append(name).append(url).append(statusCode).append(status).append(createTime).append(appId).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null; the nine fields are compared in the same order that
        // hashCode appends them.
        if(!(obj instanceof WebScenarioInfo)) return false;
        WebScenarioInfo info = (WebScenarioInfo)obj;
        return new EqualsBuilder()
                .append(this.id,info.id)
                .append(this.hostid,info.hostid)
                .append(this.triggerid,info.triggerid)
                .append(this.name,info.name)
                .append(this.url,info.url)
                .append(this.statusCode,info.statusCode)
                .append(this.status,info.status)
                .append(this.createTime,info.createTime)
                .append(this.appId,info.appId)
                .isEquals();
    }
}
