/*
 * Holds a list of interface entries and the index of the suggested one.
 */
package com.torrerio.imanager.configuration.commontypes;

import java.util.List;

public class NetworkInterfaceOptions {

	public List<Object> networkInterfaces;
	
	public int suggestedIndex;
	
}
