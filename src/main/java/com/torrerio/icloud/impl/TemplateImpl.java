/*
 * Reads the JSON file once, on the first lookup, and keeps its templates and specs in memory. Both
 * lookups compare names without regard to case and return copies made by a JSON round trip, so
 * callers may change them freely. setFile must run before the first lookup.
 */
package com.torrerio.icloud.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerio.icloud.api.Template;
import com.torrerio.icloud.commontypes.TemplateInfo;
import com.torrerio.icloud.commontypes.TemplateSpecInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The templates of the nodes and their specifications, from a JSON file:
 * {@code {"templates": [TemplateInfo...], "specs": {"<nodeSpec>": TemplateSpecInfo...}}}. A template is found by
 * its {@code typeInfo.name} (the resource type of the nodes made from it); on Docker its {@code relatedInfo.uuid}
 * is the image the containers run.
 */
public class TemplateImpl implements Template {

	/**
	 * Read only by the first successful load, so a later setFile has no effect.
	 */
	private File file;
	private List<TemplateInfo> templates;
	private Map<String, TemplateSpecInfo> specs;

	public void setFile(String path) {
		this.file = new File(path);
	}

	@Override
	public TemplateInfo getTemplateInfo(String resourceType) {
		if (StringUtils.isBlank(resourceType)) {
			return null;
		}
		for (TemplateInfo template : load().templates) {
			// Templates without typeInfo are skipped; the first match in file order wins.
			if (template.typeInfo != null && StringUtils.equalsIgnoreCase(template.typeInfo.name, resourceType)) {
				// A copy, so changes made by the caller never reach the cached template.
				return JSON.parseObject(JSON.toJSONString(template), TemplateInfo.class);
			}
		}
		return null;
	}

	@Override
	public TemplateSpecInfo getTemplateSpecInfo(String nodeSpec) {
		if (StringUtils.isBlank(nodeSpec)) {
			return null;
		}
		// Linear scan; of keys that differ only by case, the first in iteration order wins.
		for (Map.Entry<String, TemplateSpecInfo> spec : load().specs.entrySet()) {
			if (StringUtils.equalsIgnoreCase(spec.getKey(), nodeSpec)) {
				return JSON.parseObject(JSON.toJSONString(spec.getValue()), TemplateSpecInfo.class);
			}
		}
		return null;
	}

	private synchronized TemplateImpl load() {
		// templates is assigned last, so a failed load leaves it null and the next lookup reads
		// the file again.
		if (templates != null) {
			return this;
		}
		try {
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			JSONObject content = JSON.parseObject(text);
			// "templates" is required; when it is missing, the NullPointerException becomes the
			// IllegalStateException below, while "specs" may be absent.
			List<TemplateInfo> newTemplates = content.getJSONArray("templates").toJavaList(TemplateInfo.class);
			Map<String, TemplateSpecInfo> newSpecs = new LinkedHashMap<String, TemplateSpecInfo>();
			JSONObject specObjects = content.getJSONObject("specs");
			if (specObjects != null) {
				for (String name : specObjects.keySet()) {
					newSpecs.put(name, specObjects.getObject(name, TemplateSpecInfo.class));
				}
			}
			specs = newSpecs;
			templates = newTemplates;
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("cannot read the templates of " + file + ": " + e.getMessage(), e);
		}
		return this;
	}
}
