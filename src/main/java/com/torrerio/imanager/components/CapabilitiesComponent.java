/*
 * Declares access to capabilities, license information and string-keyed license limits, plus
 * clearing the license.
 */
package com.torrerio.imanager.components;

import com.torrerio.imanager.commontypes.LicenseInfo;

import java.util.List;
import java.util.Map;

public interface CapabilitiesComponent {

    List<String> getCapabilities();

    List<LicenseInfo> getLicenseInfos();

    Map<String, Integer> getLicLimit();

    void clearLicense();
}
