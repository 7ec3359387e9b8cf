/*
 * Declares FTP records kept per application set and file type.
 */
package com.torrerio.imanager.dao;

import com.torrerio.imanager.commontypes.FTPInfo;

public interface FTPDao {

	public FTPInfo selectFTPInfo(String appSetId, String fileType);

	public void deleteByAppSetIds(String[] appSetIds);

	public void insertFTPInfo(FTPInfo ftpInfo);

}
