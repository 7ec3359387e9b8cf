/*
 * Reads one department by id or the children of a parent id, and deletes departments by an id
 * array.
 */
package com.torrerio.icloud.dao;

import com.torrerio.icloud.commontypes.DepartmentInfo;

import java.util.List;

public interface DepartmentDao {

	DepartmentInfo selectDepartmentById(int id);

	List<DepartmentInfo> selectChildrenDepartments(int parentId);

	void deleteDepartments(int[] ids);
}
