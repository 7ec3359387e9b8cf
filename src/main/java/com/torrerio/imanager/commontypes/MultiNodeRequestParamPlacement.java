/*
 * Mutable pair of placement type and value strings, both null until set; compared by identity
 * because equals is not overridden.
 */
package com.torrerio.imanager.commontypes;

public class MultiNodeRequestParamPlacement {
	
	private String placementType;
	
	private String placementValue;

	public String getPlacementType() {
		return placementType;
	}

	public void setPlacementType(String placementType) {
		this.placementType = placementType;
	}

	public String getPlacementValue() {
		return placementValue;
	}

	public void setPlacementValue(String placementValue) {
		this.placementValue = placementValue;
	}
	
	
}
