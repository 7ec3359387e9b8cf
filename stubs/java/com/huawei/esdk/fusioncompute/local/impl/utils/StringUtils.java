/*
 * Stand-in for the string helper of the Huawei eSDK FusionCompute library, which can't be had here.
 * Hands on to commons-lang3.
 */
package com.huawei.esdk.fusioncompute.local.impl.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(value);
    }
}
