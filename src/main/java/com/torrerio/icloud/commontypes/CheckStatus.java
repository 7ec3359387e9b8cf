/*
 * Review states held by ApplicationInfo, from UNCOMMITTED through to COMPLETED or FAILED.
 */
package com.torrerio.icloud.commontypes;

public enum CheckStatus {
    UNCOMMITTED, PENDINGREVIEW, REJECTED, COMPLETED, FAILED
}
