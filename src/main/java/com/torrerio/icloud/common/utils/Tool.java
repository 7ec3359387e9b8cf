/*
 * Holds the length of a day in milliseconds and builds a URL string from a protocol, a host, an
 * optional port and an optional context path.
 */
package com.torrerio.icloud.common.utils;

import org.apache.commons.lang3.StringUtils;

public class Tool {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000; the leading long literal keeps the whole product in long
     * arithmetic.
     */
    public static final long MILLISECONDS_DAY = 24L * 60 * 60 * 1000;

    public static String getVMAddress(String protocol, String port, String host, String contextPath, String resourceType) {
        StringBuilder address = new StringBuilder();
        address.append(StringUtils.defaultIfBlank(protocol, "http")).append("://").append(host);
        if (StringUtils.isNotBlank(port)) {
            address.append(':').append(port);
        }
        if (StringUtils.isNotBlank(contextPath)) {
            // A slash is added only when contextPath lacks one, so "app" and "/app" give the same
            // result.
            address.append(contextPath.startsWith("/") ? "" : "/").append(contextPath);
        }
        return address.toString();
    }
}
