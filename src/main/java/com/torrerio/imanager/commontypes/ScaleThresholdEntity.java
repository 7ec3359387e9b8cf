/*
 * A public-field record of one scaling setting for a service within an app set. It holds a metric
 * type, a replica number, upper and lower thresholds and an enable flag.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ScaleThresholdEntity {
    public int id;
    public long appSetId;
    public String serviceName;
    /**
     * A new entity starts with CPU, 2, 60 and 20. Nothing here checks that minThreshold stays
     * below maxThreshold or that the numbers are positive.
     */
    public MetricType metricType=MetricType.CPU;
    public int maxReplicateNum=2;
    public int maxThreshold=60;
    public int minThreshold=20;

    /**
     * This defaults to false, so a newly built entity has enable false until it is set.
     */
    public boolean enable;

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;

        ScaleThresholdEntity that = (ScaleThresholdEntity) o;

        // All eight fields are compared, including id, so two entities with identical settings but
        // different ids are unequal.
        return new EqualsBuilder().append(id, that.id)
                .append(appSetId, that.appSetId)
                .append(serviceName, that.serviceName)
                .append(metricType, that.metricType)
                .append(maxReplicateNum, that.maxReplicateNum)
                .append(maxThreshold, that.maxThreshold)
                .append(minThreshold, that.minThreshold)
                .append(enable, that.enable)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(id).append(appSetId).append(serviceName).append(metricType).append(maxReplicateNum).append(maxThreshold).append(minThreshold).append(enable).hashCode();
    }
}
