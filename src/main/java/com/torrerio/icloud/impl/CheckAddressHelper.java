/*
 * Tells whether an address answers within a time limit, choosing the check by the address's form.
 * An address containing "://" gets an HTTP GET; any other address is split into host and port for
 * a plain TCP connect. A bad format, a connection error or a timeout returns false rather than
 * throwing.
 */
package com.torrerio.icloud.impl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

/**
 * "http://host:port/context" is reachable when the server gives any HTTP response, "host:port" when a TCP
 * connection opens.
 */
public class CheckAddressHelper {

	/**
	 * In milliseconds: 5 seconds each for connecting and reading in the HTTP check, and for
	 * connecting in the TCP check.
	 */
	private static final int TIMEOUT = 5000;

	public boolean isReachable(String address) {
		if (StringUtils.isBlank(address)) {
			return false;
		}
		String trimmed = address.trim();
		if (trimmed.contains("://")) {
			return isHttpReachable(trimmed);
		}
		return isSocketReachable(trimmed);
	}

	private boolean isHttpReachable(String address) {
		URL url;
		try {
			url = new URL(address);
		} catch (MalformedURLException e) {
			return false;
		}
		// Other schemes such as ftp parse as URLs but are rejected here, since the code below
		// casts the connection to HttpURLConnection.
		if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol())) {
			return false;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Redirects are not followed, so a 3xx answer already counts as reachable.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("GET");
			// Any status counts, 404 and 500 included; getResponseCode gives -1 when the reply is
			// not valid HTTP, which fails the test.
			return connection.getResponseCode() > 0;
		} catch (IOException e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private boolean isSocketReachable(String address) {
		// The last colon separates the port, so "[::1]:8080" gives host "[::1]" and port 8080. A
		// missing colon, an empty host or an empty port returns false.
		int index = address.lastIndexOf(':');
		if (index <= 0 || index == address.length() - 1) {
			return false;
		}
		// Strips the brackets of an IPv6 literal, so "[::1]" becomes "::1".
		String host = StringUtils.strip(address.substring(0, index), "[]");
		int port;
		try {
			port = Integer.parseInt(address.substring(index + 1));
		} catch (NumberFormatException e) {
			return false;
		}
		// Rejects ports outside 1 to 65535, which InetSocketAddress would refuse with an
		// IllegalArgumentException.
		if (port < 1 || port > 65535) {
			return false;
		}
		// The try-with-resources closes the socket whether or not it connected.
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), TIMEOUT);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
