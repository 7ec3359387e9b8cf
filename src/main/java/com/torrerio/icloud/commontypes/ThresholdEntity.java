/*
 * A cloneable, serializable threshold rule for one metric: usage bounds, a limit on creation count
 * and a status, defaulting to CPU and DISABLED. equals and hashCode cover all six fields.
 */
package com.torrerio.icloud.commontypes;

import com.torrerio.imanager.commontypes.MetricType;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ThresholdEntity implements Serializable, Cloneable {

    private static final long serialVersionUID = 2862218573950213421L;
    public int id;
    public MetricType metricType = MetricType.CPU;
    public float maxUsage;
    public float minUsage;
    public int maxCreateCount;
    /**
     * A new entity starts as DISABLED rather than null, so comparing its status never sees null.
     */
    public ThresholdStatus thresholdStatus = ThresholdStatus.DISABLED;

    @Override
    public ThresholdEntity clone() {
        try {
            // A shallow copy is complete here because every field is a primitive or an enum.
            return (ThresholdEntity) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Needs an exact class match, so a subclass instance is never equal.
        if (obj == null || getClass() != obj.getClass()) return false;

        ThresholdEntity that = (ThresholdEntity) obj;
        // EqualsBuilder compares floats through Float.floatToIntBits, so NaN equals NaN while 0.0f
        // and -0.0f count as different.
        return new EqualsBuilder()
                .append(id, that.id)
                .append(metricType, that.metricType)
                .append(maxUsage, that.maxUsage)
                .append(minUsage, that.minUsage)
                .append(maxCreateCount, that.maxCreateCount)
                .append(thresholdStatus, that.thresholdStatus)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same fields in the same order as equals, so equal entities get equal hash
        // codes.
        return new HashCodeBuilder().append(id).append(metricType).append(maxUsage).append(minUsage)
                .append(maxCreateCount).append(thresholdStatus).hashCode();
    }
}
