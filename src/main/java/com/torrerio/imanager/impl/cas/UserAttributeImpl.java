/*
 * Supplies CAS user attributes by returning the user-attribute map from the config of the
 * "iServer" app type. The user ID is not used, so every user gets the same map, and an empty
 * mutable map is returned when that app type is absent.
 */
package com.torrerio.imanager.impl.cas;

import com.google.common.collect.Maps;
import com.torrerio.imanager.casserver.bridging.api.UserAttribute;
import com.torrerio.imanager.commontypes.AppTypeInfo;
import com.torrerio.imanager.components.AppTypeComponent;

import java.util.Map;

public class UserAttributeImpl implements UserAttribute {
	private AppTypeComponent appTypeComponent;

	public void setAppTypeComponent(AppTypeComponent appTypeComponent) {
		this.appTypeComponent = appTypeComponent;
	}

	@Override
	public Map<String, Object> get(String userId) {
		AppTypeInfo serverAppType = appTypeComponent.getAppType("iServer");
		if (serverAppType != null) {
			return serverAppType.getConfig().getUserAttribute();
		} else {
			return Maps.newHashMap();
		}
	}
}
