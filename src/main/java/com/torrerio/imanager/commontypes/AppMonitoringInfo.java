/*
 * Monitoring view of an application that adds a host id and a system string to ApplicationInfo.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 应用监控信息
 */
public class AppMonitoringInfo extends ApplicationInfo{
    public String hostid;
    public String system;
    
    public AppMonitoringInfo()
    {
    	
    }

    public boolean equals(Object obj) {
        // Objects are equal only when they have the same runtime class, ApplicationInfo's equals
        // holds, and hostid and system both match.
        if(obj != null && this.getClass() == obj.getClass()) {
        	AppMonitoringInfo newObj = (AppMonitoringInfo)obj;
            return (new EqualsBuilder()).appendSuper(super.equals(obj))
                    .append(this.hostid, newObj.hostid)
                    .append(this.system, newObj.system)
                    .isEquals();
        } else {
            return false;
        }
    }

    /**
     * Folds the parent hash in first, so the inherited fields still affect the result.
     */
    public int hashCode() {
        return (new HashCodeBuilder())
                .append(super.hashCode())
                .append(this.hostid)
                .append(this.system)
                .hashCode();
    }
}
