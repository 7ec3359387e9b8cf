/*
 * MyBatis mapper linking project ids to department ids, with lookups both ways, the assigned
 * departments, and deletes by department or by pair.
 */
package com.torrerio.imanager.dao.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ProjectDepartmentMapper {

    /**
     * The Java argument department is bound under the name departmentId.
     */
    int insertProjectDepartment(@Param("projectId")String projectId, @Param("departmentId")String department);

    List<String> selectProjectIds(String []depIds);

    List<String> selectDepartmentIds(List<String> projectIds);

    List<String> selectAssignedDepartmentIds();

    int deleteByDepartmentIds(String [] depIds);

    int deleteProjectDeps(@Param("projectId")String projectId, @Param("depIds")String[] depIds);

}
