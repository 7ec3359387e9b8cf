/*
 * Holds static, process-wide license state. verifyProduct connects a License per product type and
 * caches the ones that succeed. getAvailableProducts computes the usable iManager products once,
 * and getLicenseInfos resets everything and rebuilds name and feature lists from fresh checks.
 * Every method is synchronized on the class, so the shared maps and flags change together.
 * freeVersion stays true until some verification succeeds.
 */
package com.torrerio.imanager.license;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrerio.License;
import com.torrerio.LicenseFeatureInfo;
import com.torrerio.ProductType;
import com.torrerio.imanager.commontypes.LicenseInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LicenseChecker {
	/**
	 * Cached entries count as verified without reconnecting and supply the feature info read in
	 * getLicenseInfos.
	 */
	protected static Map<Integer, License> licVerifyCache = new HashMap<>();
	private static Set<ProductType> availableProducts = null;
	private static boolean freeVersion = true;
	private static Map<Integer, ProductType> productsByValue = new HashMap<>();
	/**
	 * Each tier adds one feature to the tier below it; the map is unmodifiable once the static
	 * block finishes.
	 */
	private static final Map<Integer, List<String>> productFeatures;

	static {
		Map<Integer, List<String>> features = Maps.newHashMap();
		features.put(ProductType.IMANAGER_STANDARD.value(), Lists.newArrayList("IMANAGER_BASIC", "IMANAGER_SERVERS"));
		features.put(ProductType.IMANAGER_PROFESSIONAL.value(), Lists.newArrayList("IMANAGER_BASIC", "IMANAGER_SERVERS", "IMANAGER_CLOUD"));
		features.put(ProductType.IMANAGER_ENTERPRISE.value(), Lists.newArrayList("IMANAGER_BASIC", "IMANAGER_SERVERS", "IMANAGER_CLOUD", "IMANAGER_BIGDATA"));
		productFeatures = Collections.unmodifiableMap(features);
	}

	public static synchronized Set<ProductType> getAvailableProducts() {
		// The result is memoized; it is null only before the first call or after clearLicense.
		if (availableProducts != null) {
			return availableProducts;
		}
		availableProducts = Sets.newHashSet();
		for (ProductType trialLicense : License.getTrialLicenses()) {
			// One valid trial license unlocks all three products at once; the loop below still
			// verifies each product so that it lands in the cache.
			if (verifyProduct(trialLicense)) {
				availableProducts = Sets.newHashSet(ProductType.IMANAGER_STANDARD, ProductType.IMANAGER_PROFESSIONAL, ProductType.IMANAGER_ENTERPRISE);
				break;
			}
		}
		List<ProductType> products = Arrays.asList(ProductType.IMANAGER_STANDARD, ProductType.IMANAGER_PROFESSIONAL, ProductType.IMANAGER_ENTERPRISE);
		for (ProductType productType : products) {
			if (verifyProduct(productType)) {
				availableProducts.add(productType);
			}
		}
		// Callers receive a read-only set.
		availableProducts = Collections.unmodifiableSet(availableProducts);
		return availableProducts;
	}

	private static synchronized boolean verifyProduct(ProductType productType) {
		boolean result = false;
		// Exceptions and NoClassDefFoundError from the license library are caught below and give
		// false, so a missing license runtime falls back to the free edition instead of failing.
		try {
			int verifyCode = -1;
			if (licVerifyCache.containsKey(productType.value())) {
				verifyCode = 0;
			} else {
				License lic = new License();
				verifyCode = lic.connect(productType);
				// Only code 0 is a pass; only then is the License kept for its feature info.
				if (verifyCode == 0) {
					licVerifyCache.put(productType.value(), lic);
					productsByValue.put(productType.value(), productType);
				}
			}
			if (verifyCode == 0) {
				result = true;
				freeVersion = false;
			}
		} catch (Exception | NoClassDefFoundError e) {
			// License连接失败
		}
		return result;
	}

	public static synchronized List<LicenseInfo> getLicenseInfos() {
		// Clearing first forces every call to reconnect, so the list reflects current licenses
		// rather than cached ones.
		clearLicense();
		getAvailableProducts();
		List<LicenseInfo> licenseInfos = Lists.newArrayList();
		if (freeVersion) { // 尝试连接失败，为免费版
			LicenseInfo licenseInfo = new LicenseInfo();
			// The free edition is reported as a single entry with only the basic feature.
			licenseInfo.name = "IMANAGER_LITE";
			licenseInfo.features = Lists.newArrayList("IMANAGER_BASIC");
			licenseInfos.add(licenseInfo);
			return licenseInfos;
		}

		// There is one entry per product verified in this call; productsByValue is filled in the
		// same step, so each key resolves.
		for (Map.Entry<Integer, License> entry : licVerifyCache.entrySet()) {
			LicenseInfo licenseInfo = new LicenseInfo();
			licenseInfo.name = productsByValue.get(entry.getKey()).name();
			LicenseFeatureInfo licenseFeatureInfo = licVerifyCache.get(entry.getKey()).getFeatureInfo();
			// A trial license is reported under a fixed trial name with all four features,
			// whatever its product type.
			if (licenseFeatureInfo.isTrial()) {
				licenseInfo.name = "SUPERMAP_TRIAL";
				licenseInfo.features = Lists.newArrayList("IMANAGER_BASIC", "IMANAGER_SERVERS", "IMANAGER_CLOUD", "IMANAGER_BIGDATA");
			} else {
				licenseInfo.features = productFeatures.get(entry.getKey());
			}
			licenseInfo.licenseFeatureInfo = licenseFeatureInfo;
			licenseInfos.add(licenseInfo);
		}

		return licenseInfos;
	}

	public static synchronized boolean isFreeVersion() {
		return freeVersion;
	}

	/**
	 * Replaces the maps instead of clearing them, and resets availableProducts and freeVersion, so
	 * the next getAvailableProducts starts over.
	 */
	public static synchronized void clearLicense() {
		licVerifyCache = new HashMap<>();
		availableProducts = null;
		freeVersion = true;
		productsByValue = new HashMap<>();
	}
}
