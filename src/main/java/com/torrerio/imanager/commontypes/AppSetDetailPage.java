/*
 * Detail page content for an application set: a summary, a description and its list of items, all
 * compared by value.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AppSetDetailPage {
    private String summary;
    private String description;
    /**
     * Has no initial list, so getItems returns null until setItems is called.
     */
    private List<AppSetItem> items;
		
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

	/**
	 * Returns the held list itself, not a copy.
	 */
	public List<AppSetItem> getItems() {
		return items;
	}

	public void setItems(List<AppSetItem> items) {
		this.items = items;
	}
	
	/**
	 * Items compare through List equality, in order, with each element checked by AppSetItem's
	 * equals.
	 */
	public boolean equals(Object obj) {
        if(obj != null && this.getClass() == obj.getClass()) {
        	AppSetDetailPage newObj = (AppSetDetailPage)obj;
            return (new EqualsBuilder()).append(this.summary, newObj.summary)
								.append(this.description, newObj.description)
								.append(this.items, newObj.items)
								.isEquals();
        } else {
            return false;
        }
    }

    public int hashCode() {
        return new HashCodeBuilder()
								.append(this.summary)
								.append(this.description)
								.append(this.items)
								.hashCode();
    }

}
