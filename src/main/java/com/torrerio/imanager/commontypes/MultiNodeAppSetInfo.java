/*
 * Value object describing a multi-node app set: id, name, owner, type, an ok flag, addresses,
 * display name and an increment step. addressList starts as an empty mutable list, so callers can
 * append to it without a null check unless setAddressList replaces it with null. equals and
 * hashCode cover all eight fields in the same order.
 */
package com.torrerio.imanager.commontypes;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 多主机应用集信息类
 */
public class MultiNodeAppSetInfo {

	private String id;

	private String name;

	private String owner;

	private String type;

	private boolean ok;

	/**
	 * Lists.newArrayList gives a mutable ArrayList, and getAddressList returns this same list, so
	 * caller changes show up here.
	 */
	private List<String> addressList = Lists.newArrayList();
	
	private String showName;
	
	private int incrementStep;

	public MultiNodeAppSetInfo() {}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Under JavaBeans naming these accessors form a property named OK, not ok, while the field
	 * itself is ok.
	 */
	public boolean isOK() {
		return ok;
	}

	public void setOK(boolean isOK) {
		this.ok = isOK;
	}

	public List<String> getAddressList() {
		return addressList;
	}

	public void setAddressList(List<String> addressList) {
		this.addressList = addressList;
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

	
	@Override
	public boolean equals(Object obj){
		// Exact-class check: a subclass instance never equals a MultiNodeAppSetInfo, and null
		// returns false.
		if(obj == null || getClass() != obj.getClass()){
			return false;
		}
		
		MultiNodeAppSetInfo that = (MultiNodeAppSetInfo) obj;
		EqualsBuilder builder = new EqualsBuilder();
		builder.append(this.id, that.id)//
			.append(this.name, that.name)//
			.append(this.owner, that.owner)//
			.append(this.type, that.type)//
			.append(this.ok, that.ok)//
			.append(this.addressList, that.addressList)//
			.append(this.showName, that.showName)//
			.append(this.incrementStep, that.incrementStep)//
		;// end builder
		
		return builder.isEquals();
	}
	
	@Override
	public int hashCode(){
		return new HashCodeBuilder()//
			.append(id).append(name).append(owner).append(type).append(ok)//
			.append(addressList)//
			.append(showName).append(incrementStep)//
			.hashCode();
	}
	
}
