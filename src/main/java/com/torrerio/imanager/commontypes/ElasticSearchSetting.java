/*
 * Empty placeholder type with no fields and only a public no-argument constructor.
 */
package com.torrerio.imanager.commontypes;

public class ElasticSearchSetting {

	public ElasticSearchSetting() {
	}
}
