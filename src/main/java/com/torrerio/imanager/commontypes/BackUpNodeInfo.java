/*
 * Plain holder pairing a numeric node id with its address.
 */
package com.torrerio.imanager.commontypes;

public class BackUpNodeInfo {
	public int id;
	public String address;

	public BackUpNodeInfo() {
	}
}
