/*
 * Stand-in for the client of the vendor licence server (com.torrerio licence library), which can't be had here.
 * No licence server answers, so it always refuses: connect() never returns 0 and there are no trial licences.
 * iManager therefore runs as its free version.
 */
package com.torrerio;

public class License {
    private static final int NO_LICENSE_SERVER = -1;

    public static ProductType[] getTrialLicenses() {
        return new ProductType[0];
    }

    public int connect(ProductType productType) {
        return NO_LICENSE_SERVER;
    }

    public LicenseFeatureInfo getFeatureInfo() {
        return null;
    }
}
