/*
 * Yields a random UUID as 32 hexadecimal characters, with the hyphens removed.
 */
package com.torrerio.common.base;

public final class UUID {

    private UUID() {
    }

    public static String uuid() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
