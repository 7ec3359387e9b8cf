/*
 * Value object for a multi-node app set detail page: summary, description, display name and a list
 * of MultiNodeAppSetItem entries. Equality and hash cover all four fields, and the items list is
 * compared element by element in order, relying on MultiNodeAppSetItem's own equals.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 多节点监控管理模块应用集资源详细信息页类
 * 
 */
public class MultiNodeAppSetDetailPage {
	private String summary;
	private String description;
	private String showName;
	/**
	 * items is null until set; equality treats two null lists as equal.
	 */
	private List<MultiNodeAppSetItem> items;
	
	public MultiNodeAppSetDetailPage() {};

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getShowName() {
		return showName;
	}

	public void setShowName(String showName) {
		this.showName = showName;
	}

	public List<MultiNodeAppSetItem> getItems() {
		return items;
	}

	public void setItems(List<MultiNodeAppSetItem> items) {
		this.items = items;
	}

	@Override
	public boolean equals(Object obj){
		// The getClass comparison means a subclass instance never equals this class, and null is
		// rejected before the cast.
		if(obj == null || getClass() != obj.getClass()){
			return false;
		}
		MultiNodeAppSetDetailPage that = (MultiNodeAppSetDetailPage) obj;
		EqualsBuilder builder = new EqualsBuilder();
		builder.append(summary, that.summary).append(description, that.description)
			.append(showName, that.showName).append(items, that.items);
		return builder.isEquals();
	}
	
	@Override
	public int hashCode(){
		HashCodeBuilder builder = new HashCodeBuilder();
		builder.append(summary).append(description).append(showName).append(items);
		return builder.hashCode();
	}
	
}
