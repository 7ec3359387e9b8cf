/*
 * Supplies the login address used in notifications. A configured non-blank URL is returned as is.
 * Otherwise an address is built from the first non-loopback IPv4 address found, a fixed port and a
 * path, and that result is stored in loginUrl so it is only built once.
 */
package com.torrerio.imanager.notification.impl;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.commons.lang3.StringUtils;

public class NotificationUtil {
    private String loginUrl = "";

    public void setLoginUrl(String url) {
        this.loginUrl = url;
    }

    public String getLoginUrl() {
        if (StringUtils.isNotBlank(loginUrl)) {
            return loginUrl;
        }

        this.loginUrl = buildLoginUrl();
        return loginUrl;
    }

    private String buildLoginUrl() {
        String host = getLocalIp();
        String portString="8390";
        StringBuilder url = new StringBuilder().append("http://").append(host).append(":").append(portString).append("/imanager");
        return url.toString();
    }

    // First non-loopback IPv4 address of the local network interfaces, or "" if none is found
    private String getLocalIp() {
        String localIp = "";
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            label:
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface ni = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
                while (true) {
                    InetAddress inetAddress;
                    do {
                        // A null or exhausted address list moves on to the next interface.
                        if (inetAddresses == null) {
                            continue label;
                        }
                        if (!inetAddresses.hasMoreElements()) {
                            continue label;
                        }
                        // The do-while condition skips addresses that are null, loopback or
                        // contain a colon, which means IPv6 addresses are skipped.
                        inetAddress = inetAddresses.nextElement();
                    } while (inetAddress == null || inetAddress.isLoopbackAddress() || inetAddress.getHostAddress().indexOf(":") != -1);

                    // The first address that passes ends both loops.
                    localIp = inetAddress.getHostAddress();
                    break label;
                }
            }
        } catch (SocketException e) {
            // A match always breaks out before anything else can throw, so any failure during
            // enumeration returns "".
            return localIp;
        } catch (Throwable t) {
            return localIp;
        }

        return localIp;
    }
}
