package com.torrerio.imanager.dao;

import com.torrerio.imanager.commontypes.DepartmentInfo;

import java.util.List;
import java.util.Set;

/**
 * Departments form a tree through parent ids. Batch methods take List<String> rather than arrays,
 * and child ids come back as a Set, so duplicates collapse.
 */
public interface DepartmentDao {

	/**
	 * 添加部门信息
	 * 
	 * @param departmentInfo
	 * @return
	 */
	int insertDepartment(DepartmentInfo departmentInfo);

	/**
	 * 批量查询部门
	 * 
	 * @param ids
	 * @return
	 */
	List<DepartmentInfo> selectDepartMents(List<String> ids);

	
	/**
	 * 单个查询
	 * @param id
	 * @return
	 */
	DepartmentInfo selectDepartMentById(String id);

	/**
	 * 查询子部门
	 * 
	 * @param parentId
	 *            父部门id
	 * @return
	 */
	List<DepartmentInfo> selectChildrenDepartMents(String parentId);

	/**
	 * 更新部门信息
	 * 
	 * @param departmentInfo
	 */
	void updateDepartment(DepartmentInfo departmentInfo);

	/**
	 * 批量删除部门
	 * 
	 * @param ids
	 */
	void deleteDepartments(List<String> ids);

	/**
	 * 获取父级部门Id
	 * 
	 * @param id
	 * @return
	 */
	String getParentDepartmentId(String id);

	/**
	 * 获取所有子部门id
	 * 
	 * @param id
	 * @return
	 */
	Set<String> getChildrenDepartmentId(String id);

}
