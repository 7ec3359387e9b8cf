package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.DepartmentInfo;

import java.util.List;

/**
 * Departments form a tree of parent and child ids.
 */
public interface DepartmentMapper {
    /** 
     * 获取某用户可访问的子部门列表.
     * 
     * @param nodeIds 用户可访问的权限节点列表
     */
    List<DepartmentInfo> selectDepartments(List<String> nodeIds);

    /**
     * Looks up one department by a String id.
     */
    public DepartmentInfo selectDepartMentById(String id);

    /**
     * 获取某个部门下的所有子部门
     * 
     * @param id
     * @return List<DepartmentInfo>
     */
    List<DepartmentInfo> selectChildrenDepartments(String id);

    /**
     * 添加部门
     * 
     * @param departmentInfo 部门信息对象
     * @return int 更新数目
     */
    int insertDepartment(DepartmentInfo departmentInfo);

    /**
     * 更新修改部门信息
     * 
     * @param departmentInfo 部门对象信息
     * @return int 更新数目
     */
    int updateDepartment(DepartmentInfo departmentInfo);


    /**
     * 删除部门信息
     * 
     * @param list id列表
     * @return int 更新数目
     */
    int deleteDepartment(List<String> list);

    /**
     * Returns the single parent id of one department.
     */
    public String selectParentDepartmentId(String id);

    /**
     * Takes several department ids and returns their child ids in one list.
     */
    public List<String> selectChildDepartmentId(List<String> listId);

}
