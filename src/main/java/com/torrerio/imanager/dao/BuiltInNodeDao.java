/*
 * Declares storage of built-in node ids, written as ints but read and deleted as strings.
 */
package com.torrerio.imanager.dao;

import java.util.List;

public interface BuiltInNodeDao {

	public boolean existNodeId(int nodeId);

	public void deleteNodeIds(String[] ids);

	public List<String> selectNodeIds();

	public void insertNodeId(int nodeId);

}
