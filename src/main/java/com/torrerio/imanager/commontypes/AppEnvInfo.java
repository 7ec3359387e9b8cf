/*
 * Plain holder of an application's version and executable path, with Object's identity equality.
 */
package com.torrerio.imanager.commontypes;

public class AppEnvInfo {

	/** 版本 */
	public String version;
	/** 可执行文件的路径 */
	public String executablePath;
}
