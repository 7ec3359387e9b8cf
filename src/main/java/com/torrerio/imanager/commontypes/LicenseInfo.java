/*
 * Plain holder pairing a license name with a list of feature strings and a LicenseFeatureInfo
 * object.
 */
package com.torrerio.imanager.commontypes;

import com.torrerio.LicenseFeatureInfo;

import java.util.List;

public class LicenseInfo {
	public String name;
	public List<String> features;
	public LicenseFeatureInfo licenseFeatureInfo;
}
