/*
 * Declares project management: paged querying, create, update and batch delete of projects, plus
 * the links between projects and users, departments and apps. Links are added or removed for one
 * project with id arrays, or assigned across several projects at once through the assign methods.
 * Read methods return lists of UserInfo, DepartmentInfo, AppInfo or ProjectInfo; only
 * queryProjects pages its result.
 */
package com.torrerio.imanager.components;

import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.AppInfo;
import com.torrerio.imanager.commontypes.DepartmentInfo;
import com.torrerio.imanager.commontypes.ProjectInfo;
import com.torrerio.imanager.commontypes.ProjectSummaryInfo;
import com.torrerio.imanager.commontypes.UserInfo;

import java.util.List;

/**
 * addProject returns an int and updateProject returns nothing, so only creation reports a value,
 * and batch delete reports through BatchOperationResult. getAssignedUsers and getAssignedApps take
 * no project id, unlike the other readers. getProjectDepartments adds an isBranch flag to the
 * project id.
 */
public interface ProjectComponent {
    /**
     * 查询候选的项目
     ***/
    Page<ProjectInfo> queryProjects(QueryRequest queryRequest);

    /**
     * 创建项目
     ***/
    int addProject(ProjectInfo projectInfo);

    /**
     * 更新项目
     **/
    void updateProject(ProjectInfo projectInfo);

    /**
     * 批量删除项目
     ***/
    BatchOperationResult delete(String[] Ids);

    /**
     * 根据ProjectId获取项目下的用户
     **/
    List<UserInfo> getProjectUsers(String projectId);

    /**
     * 根据ProjectId获取项目下的部门
     **/
    List<DepartmentInfo> getProjectDepartments(String projectId, boolean isBranch);

    /**
     * 获取项目所有应用
     **/
    List<AppInfo> getProjectApps(String projectId);

    /**
     * 添加用户到项目
     **/
    void addUsersToProject(String projectId, String[] userIds);

    /**
     * 添加部门到项目
     **/
    void addDepartmentsToProject(String projectId, String[] departmentIds);

    /**
     * 添加应用到项目
     **/
    void addAppsToProject(String projectId, String[] appIds);

    /**
     * 从项目删除用户
     **/
    void removeUsersFromProject(String projectId, String[] userIds);

    /**
     * 从项目删除部门
     **/
    void removeDepsFromProject(String projectId, String[] departmentIds);

    /**
     * 从项目删除应用
     **/
    void removeAppsFromProject(String projectId, String[] appIds);

    /**
     * 获取拥有某项目权限的Users
     **/
    List<UserInfo> getAccessibleUsers(String projectId);

    /**
     * 获取某项目的AppId
     **/
    List<AppInfo> getAccessibleApps(String projectId);

    /**
     * 分配项目到应用
     **/
    void assignProjectToApps(String[] projectIds, String[] appIds);

    /**
     * 分配项目到用户
     **/
    void assignProjectToUsers(String[] projectIds, String[] userIds);

    /**
     * 分配项目到部门
     **/
    void assignProjectToDep(String[] projectIds, String[] departmentIds);

    /**
     * 获取项目下的所有用户
     **/
    List<UserInfo> getAssignedUsers();

    /**
     * 获取项目下的APP
     **/
    List<AppInfo> getAssignedApps();

    /**
     * 根据用户Id查询所有项目
     **/
    List<ProjectInfo> queryUserProjects(String userId);

    /**
     * 查询项目概要信息
     **/
    List<ProjectSummaryInfo> queryProjectSummaryInfos(String userId);

    /**
     * 根据projectId查询项目
     **/
    ProjectInfo getProjectInfo(String projectId);
}
