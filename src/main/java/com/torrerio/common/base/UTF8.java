/*
 * Encodes strings as UTF-8 bytes; a null value throws NullPointerException.
 */
package com.torrerio.common.base;

import java.nio.charset.StandardCharsets;

public final class UTF8 {

    private UTF8() {
    }

    public static byte[] toByeArray(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
