/*
 * Wraps a WebScenarioInfo with a status string, a description and a description key, comparing all
 * four by value.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class WebScenarioWithStatusInfo {

    /**
     * This is compared through WebScenarioInfo.equals, so all nine of the wrapped record's fields
     * count toward equality.
     */
    public WebScenarioInfo webScenarioInfo;

    /**
     * This string is separate from the enum status inside webScenarioInfo, and nothing here
     * reconciles the two.
     */
    public String status;

    public String description;

    public String descriptionKey;

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;

        WebScenarioWithStatusInfo that = (WebScenarioWithStatusInfo) o;

        return new EqualsBuilder()
                .append(webScenarioInfo, that.webScenarioInfo)
                .append(status, that.status)
                .append(description, that.description)
                .append(descriptionKey, that.descriptionKey)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(webScenarioInfo)
                .append(status)
                .append(description)
                .append(descriptionKey)
                .hashCode();
    }
}
