/*
 * Mutable holder for a single registry address string.
 */
package com.torrerio.imanager.commontypes;

public class RegistryInfo {
	private String address;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
