/*
 * Apply settings extended with FTP credentials carried as plain public strings.
 */
package com.torrerio.imanager.commontypes;

import com.torrerio.icloud.commontypes.ApplySetting;

public class ApplySettingForiMgr extends ApplySetting {
	public String ftpUsername;
	public String ftpPassword;

	public ApplySettingForiMgr() {
	}
}
