/*
 * Decides whether a user may use a service URL by checking it against the addresses of the apps
 * the project component lists as accessible to that user. A service matches when it starts with an
 * app address, ignoring case, and the match ends on a path, query or fragment boundary.
 */
package com.torrerio.imanager.impl.cas;

import com.google.common.collect.Lists;
import com.torrerio.imanager.casserver.bridging.api.ServiceAuthorizer;
import com.torrerio.imanager.commontypes.AppInfo;
import com.torrerio.imanager.components.ProjectComponent;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ServiceAuthorizerImpl implements ServiceAuthorizer {
	private ProjectComponent projectComponent;

	public void setProjectComponent(ProjectComponent projectComponent) {
		this.projectComponent = projectComponent;
	}

	@Override
	public boolean isPermit(String userId, String service) {
		List<AppInfo> apps = projectComponent.getAccessibleApps(userId);
		List<String> urls = toAddresses(apps);
		// A user with no accessible apps is always denied.
		if (urls == null || urls.isEmpty()) {
			return false;
		}
		for (String url : urls) {
			// Skipping blank addresses stops an empty prefix from matching every service.
			if (StringUtils.isBlank(url)) {
				continue;
			}
			if (StringUtils.startsWithIgnoreCase(service, url) && endsAtBoundary(service, url)) {
				return true;
			}
		}
		return false;
	}

	private boolean endsAtBoundary(String service, String url) {
		if (service.length() == url.length() || url.endsWith("/")) {
			return true;
		}
		// Reached only when service is longer than url, because the prefix matched and the lengths
		// differ, so the index is in range.
		char next = service.charAt(url.length());
		return next == '/' || next == '?' || next == '#';
	}

	private List<String> toAddresses(List<AppInfo> apps) {
		List<String> addresses = Lists.newArrayList();
		for (AppInfo app : apps) {
			addresses.add(app.address);
		}
		return addresses;
	}
}
