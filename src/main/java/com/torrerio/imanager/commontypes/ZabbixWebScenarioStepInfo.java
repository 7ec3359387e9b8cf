/*
 * Holds one web scenario step: its URL, expected status codes, redirect flag and timeout. Defaults
 * are 0 for follow_redirects and 15 for timeout, and equality is field by field.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ZabbixWebScenarioStepInfo {
    /**
     * httpstepid
     */
    public String httpstepid;
    /**
     * 名称
     */
    public String name;
    /**
     * 序号
     */
    public int no;
    /**
     * 监听地址
     */
    public String url;
    /**
     * 状态码
     */
    public String status_codes;
    /**
     * 是否跟随重定向
     */
    public int follow_redirects = 0;
    /**
     * 超时时间
     */
    public int timeout = 15;

    @Override
    public boolean equals(Object obj) {
        if(null == obj || getClass() != obj.getClass()){
            return false;
        }else{
            ZabbixWebScenarioStepInfo other = (ZabbixWebScenarioStepInfo) obj;
            // All seven fields take part, no included, so two otherwise identical steps at
            // different positions in a scenario are unequal.
            return new EqualsBuilder().append(httpstepid, other.httpstepid).append(name, other.name)
                    .append(no, other.no).append(url, other.url) .append(status_codes, other.status_codes)
                    .append(follow_redirects, other.follow_redirects).append(timeout, other.timeout)
                    .isEquals();
        }
    }

    @Override
    public int hashCode() {
        // Combines the same seven fields as equals, so equal steps hash alike; because the fields
        // are public, they can change the hash after the step is added to a hash set.
        return new HashCodeBuilder().append(httpstepid).append(name).append(no).append(url)
                .append(status_codes).append(follow_redirects).append(timeout).hashCode();
    }
}
