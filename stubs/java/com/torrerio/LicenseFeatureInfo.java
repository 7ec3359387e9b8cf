/*
 * Stand-in for the feature info of the vendor licence client (com.torrerio licence library), which can't be had here.
 */
package com.torrerio;

public class LicenseFeatureInfo {
    private boolean trial;

    public boolean isTrial() {
        return trial;
    }
}
