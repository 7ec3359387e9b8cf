/*
 * Current state of one alarm: its trigger id, whether the threshold is exceeded, and the first and
 * latest trigger times, all compared by value.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AlarmInfo {
	/**告警项*/
	public int id;
	/**告警触发id*/
	public String triggerid;
	/**是否超过告警阈值*/
	public boolean triggered;
	/**首次告警时间*/
	public long firstTriggerTime;
	/** 最近一次告警时间 */
	public long lastTriggerTime;

	public AlarmInfo(){
	}	
	
	  /**
	   * Hashes the same five fields that equals compares, in the same order, so equal objects give
	   * equal hash codes.
	   */
	  public int hashCode() {
	       return (new HashCodeBuilder())
	    		   .append(this.id)
	    		   .append(this.triggerid)
	    		   .append(this.triggered)
	    		   .append(this.firstTriggerTime).append(this.lastTriggerTime)
	    		   
	    				   .hashCode();
	    }

	    /**
	     * An instanceof test makes null or any other type unequal, and otherwise all five fields
	     * must match.
	     */
	    public boolean equals(Object obj) {
	        if(!(obj instanceof AlarmInfo)) {
	            return false;
	        } else {
	        	AlarmInfo appInfo = (AlarmInfo)obj;
	            return (new EqualsBuilder()).append(this.id, appInfo.id)
	            	.append(this.triggerid, appInfo.triggerid)
	            	.append(this.triggered, appInfo.triggered)
	            	.append(this.firstTriggerTime, appInfo.firstTriggerTime)
	            	.append(this.lastTriggerTime, appInfo.lastTriggerTime)
	            	.isEquals();
	        }
	    }
}
