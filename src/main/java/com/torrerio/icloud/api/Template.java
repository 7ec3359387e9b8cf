/*
 * Looks up template info by resource type and template spec info by node spec.
 */
package com.torrerio.icloud.api;

import com.torrerio.icloud.commontypes.TemplateInfo;
import com.torrerio.icloud.commontypes.TemplateSpecInfo;

public interface Template {

	TemplateInfo getTemplateInfo(String resourceType);

	TemplateSpecInfo getTemplateSpecInfo(String nodeSpec);
}
