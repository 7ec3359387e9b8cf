/*
 * Mutable bean describing one application set. It holds the set's id, owner, address and type,
 * node and running flags, an address list, a display name and an increment step. Value equality
 * covers all ten fields, and hashCode uses the same fields in the same order.
 */
package com.torrerio.imanager.commontypes;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AppSetInfo {
	private String id;
	private String appSetName;
	private String appSetOwner;
	private String appSetAddress;
	private String appSetType;
	private boolean multiNode;
	private boolean running;
	/**
	 * Set to an empty list by the constructor, and getAppSetAddressList hands out this list
	 * itself, so callers that add addresses modify the object.
	 */
	private List<String> appSetAddressList;
	private String showName;
	/**
	 * Defaults to 0 when it is never set.
	 */
	private int incrementStep;

	/**
	 * Guava's Lists.newArrayList gives a mutable empty ArrayList, so the address list is non-null
	 * right after construction.
	 */
	public AppSetInfo(){
		this.appSetAddressList = Lists.newArrayList();
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getAppSetName() {
		return appSetName;
	}

	public String getAppSetOwner() {
		return appSetOwner;
	}

	public void setAppSetName(String appSetName) {
		this.appSetName = appSetName;
	}

	public void setAppSetOwner(String appSetOwner) {
		this.appSetOwner = appSetOwner;
	}

	public String getAppSetAddress() {
		return appSetAddress;
	}

	public void setAppSetAddress(String appSetAddress) {
		this.appSetAddress = appSetAddress;
	}

	public String getAppSetType() {
		return appSetType;
	}
	public void setAppSetType(String appSetType) {
		this.appSetType = appSetType;
	}

	/**
	 * The boolean getters use the is-prefix: multiNode is read by isMultiNode and running by
	 * isRunning.
	 */
	public boolean isMultiNode() {
		return multiNode;
	}

	/**
	 * Stores into multiNode, the field that isMultiNode reads.
	 */
	public void setIsMultiNode(boolean isMultiNode) {
		this.multiNode = isMultiNode;
	}

	public boolean isRunning() { return running; }

	public void setRunning(boolean isRunning) { this.running = isRunning; }

	public List<String> getAppSetAddressList() {
		return appSetAddressList;
	}
	/**
	 * Replaces the list reference, so passing null discards the constructor's empty list.
	 */
	public void setAppSetAddressList(List<String> appSetAddressList) {
		this.appSetAddressList = appSetAddressList;
	}

	public String getShowName() {
		return showName;
	}

	public void setShowName(String showName) {
		this.showName = showName;
	}
	
	public int getIncrementStep() {
		return incrementStep;
	}

	public void setIncrementStep(int incrementStep) {
		this.incrementStep = incrementStep;
	}

	/**
	 * Address list equality is order-sensitive: ["a","b"] and ["b","a"] differ, which makes two
	 * otherwise identical objects unequal.
	 */
	public boolean equals(Object obj) {
        if(obj != null && this.getClass() == obj.getClass()) {
        	AppSetInfo newObj = (AppSetInfo)obj;
			return new EqualsBuilder()
								.append(this.id, newObj.id)
								.append(this.appSetName, newObj.appSetName)
								.append(this.appSetOwner, newObj.appSetOwner)
								.append(this.appSetAddress, newObj.appSetAddress)
								.append(this.appSetType, newObj.appSetType)
								.append(this.multiNode, newObj.multiNode)
								.append(this.running, newObj.running)
								.append(this.appSetAddressList, newObj.appSetAddressList)
								.append(this.showName, newObj.showName)
								.append(this.incrementStep, newObj.incrementStep)
								.isEquals();
        } else {
            return false;
        }
    }

    public int hashCode() {
        return new HashCodeBuilder()
								.append(this.id)
								.append(this.appSetName)
								.append(this.appSetOwner)
								.append(this.appSetAddress)
								.append(this.appSetType)
								.append(this.multiNode)
								.append(this.running)
								.append(this.appSetAddressList)
								.append(this.showName)
								.append(this.incrementStep)
								.hashCode();
    }
}
