/*
 * Declares one query: which PlatformType an implementation serves.
 */
package com.torrerio.icloud.components;

import com.torrerio.icloud.commontypes.PlatformType;

public interface VirtualizationComponent {

	PlatformType getPlatformType();
}
