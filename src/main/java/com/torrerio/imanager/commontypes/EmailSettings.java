/*
 * Mutable bean holding the SMTP settings for outgoing mail: server host and port, login user name
 * and password, sender address and display name, and a secure-connection setting.
 */
package com.torrerio.imanager.commontypes;

public class EmailSettings {
	private String hostName;
	/**
	 * Stays 0 until set; the setter does no range check, so any int is accepted.
	 */
	private int smtpPort;
	private String userName;
	private String password;
	private String fromEmail;
	private String fromUserName;
	/**
	 * Kept as free text; this class imposes no set of allowed values and does no validation.
	 */
	private String secureConnection;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFromEmail() {
		return fromEmail;
	}

	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}

	public String getSecureConnection() {
		return secureConnection;
	}

	public void setSecureConnection(String secureConnection) {
		this.secureConnection = secureConnection;
	}
}
