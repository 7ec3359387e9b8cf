/*
 * Extends the shared VM setting with an FTP user name and password.
 */
package com.torrerio.imanager.commontypes;

import com.torrerio.icloud.commontypes.VMSetting;

public class VMSettingForiMgr extends VMSetting {
	public String ftpUsername;
	public String ftpPassword;

	public VMSettingForiMgr() {
	}
}
