package com.torrerio.imanager.commontypes;

public class FTPInfo {

	public FTPInfo() {
	}
}
