/*
 * Two operations on a location's nodes: increment takes a create cap, a template, a node and a set
 * of uuids, while decrement takes the running nodes and returns a boolean.
 */
package com.torrerio.icloud.api;

import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.TemplateInfo;

import java.util.List;
import java.util.Set;

public interface GeneralGroupNodeController {

	void increment(String locationId, int maxCreateCount, TemplateInfo templateInfo, NodeInfo nodeInfo,
			Set<String> allUuids);

	boolean decrement(String locationId, List<NodeInfo> runningNodes);
}
