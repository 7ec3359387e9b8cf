/*
 * Request to create an application set, holding a display name plus string parameters.
 */
package com.torrerio.imanager.commontypes;

import java.util.HashMap;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AppSetCreateRequest {
	private String showName;
	/**
	 * Starts as an empty map, so getParam returns a non-null map unless setParam(null) is called.
	 */
	private HashMap<String, String> param = new HashMap<>();

	public String getShowName() {
		return showName;
	}

	public void setShowName(String showName) {
		this.showName = showName;
	}

	/**
	 * Returns the held map itself, so entries put into it change this request.
	 */
	public HashMap<String, String> getParam() {
		return param;
	}

	public void setParam(HashMap<String, String> param) {
		this.param = param;
	}

	/**
	 * Compares param by Map equality, which checks for the same key-value pairs regardless of
	 * insertion order.
	 */
	public boolean equals(Object obj) {
        if(obj != null && this.getClass() == obj.getClass()) {
        	AppSetCreateRequest newObj = (AppSetCreateRequest)obj;
            return (new EqualsBuilder()).append(this.showName, newObj.showName)
								.append(this.param, newObj.param)
								.isEquals();
        } else {
            return false;
        }
    }

    public int hashCode() {
        return new HashCodeBuilder()
								.append(this.showName)
								.append(this.param)
								.hashCode();
    }
}
