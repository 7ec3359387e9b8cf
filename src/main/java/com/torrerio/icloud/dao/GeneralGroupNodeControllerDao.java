/*
 * For each location id, declares an increment given a maximum count that reports a boolean, a
 * decrement, and a list of node uuids to read, add to and remove from.
 */
package com.torrerio.icloud.dao;

import java.util.List;

public interface GeneralGroupNodeControllerDao {

	boolean increment(String locationId, int maxCount);

	void decrement(String locationId);

	List<String> getNodeIds(String locationId);

	void addNode(String locationId, String nodeUuid);

	void remove(String locationId, String nodeUuid);
}
