/*
 * Manages projects and their links to admin users, departments and apps, plus exclude rows that
 * hide a user from a project. A project's accessible users are its direct admins plus the members
 * of its linked departments and their sub-departments, minus that project's exclude rows. A user's
 * projects are those they administer directly plus those linked to their department or any
 * ancestor department, minus projects they are excluded from. The add, remove and assign methods
 * keep the exclude rows in step with the admin links, and the read methods share the private
 * helpers at the end.
 */
package com.torrerio.imanager.impl.components;

import com.google.common.collect.Lists;
import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.OperationResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.AppInfo;
import com.torrerio.imanager.commontypes.DepartmentInfo;
import com.torrerio.imanager.commontypes.ProjectInfo;
import com.torrerio.imanager.commontypes.ProjectSummaryInfo;
import com.torrerio.imanager.commontypes.UserInfo;
import com.torrerio.imanager.components.ProjectComponent;
import com.torrerio.imanager.dao.AppDao;
import com.torrerio.imanager.dao.DepartmentDao;
import com.torrerio.imanager.dao.ProjectAdminDao;
import com.torrerio.imanager.dao.ProjectAppDao;
import com.torrerio.imanager.dao.ProjectDao;
import com.torrerio.imanager.dao.ProjectDepartmentDao;
import com.torrerio.imanager.dao.ProjectExcludeAdminDao;
import com.torrerio.imanager.dao.UserDao;
import com.torrerio.imanager.dao.UserDepartmentDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ProjectComponentImpl implements ProjectComponent {

    private AppDao appDao;
    private UserDao userDao;
    private ProjectDao projectDao;
    private ProjectAppDao projectAppDao;
    private ProjectAdminDao projectAdminDao;
    private ProjectExcludeAdminDao projectExcludeAdminDao;
    private DepartmentDao departmentDao;
    private UserDepartmentDao userDepartmentDao;
    private ProjectDepartmentDao projectDepartmentDao;

    public void setAppDao(AppDao appDao) {
        this.appDao = appDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public void setProjectDao(ProjectDao projectDao) {
        this.projectDao = projectDao;
    }

    public void setProjectAppDao(ProjectAppDao projectAppDao) {
        this.projectAppDao = projectAppDao;
    }

    public void setProjectAdminDao(ProjectAdminDao projectAdminDao) {
        this.projectAdminDao = projectAdminDao;
    }

    public void setProjectExcludeAdminDao(ProjectExcludeAdminDao projectExcludeAdminDao) {
        this.projectExcludeAdminDao = projectExcludeAdminDao;
    }

    public void setDepartmentDao(DepartmentDao departmentDao) {
        this.departmentDao = departmentDao;
    }

    public void setUserDepartmentDao(UserDepartmentDao userDepartmentDao) {
        this.userDepartmentDao = userDepartmentDao;
    }

    public void setProjectDepartmentDao(ProjectDepartmentDao projectDepartmentDao) {
        this.projectDepartmentDao = projectDepartmentDao;
    }

    @Override
    public Page<ProjectInfo> queryProjects(QueryRequest queryReques) {
        return this.projectDao.selectProjects(queryReques);
    }

    @Override
    public int addProject(ProjectInfo projectInfo) {
        return this.projectDao.insertProject(projectInfo);
    }

    @Override
    public void updateProject(ProjectInfo projectInfo) {
        this.projectDao.updateProject(projectInfo);
    }

    /**
     * Ids found by selectProjectsByIds become successes with their stored name, and every other
     * requested id becomes a failure marked Non-existent. For example, ids [1, 7] with only
     * project 1 stored give success [1] and failure [7], and only project 1 is removed. isSucceed
     * is set true even when every id fails.
     */
    @Override
    public BatchOperationResult delete(String[] id) {
        List<String> idArraysList = new ArrayList<>(Arrays.asList(id));
        List<String> successIds = Lists.newArrayList();
        BatchOperationResult opResult = new BatchOperationResult();
        List<OperationResult> success = Lists.newArrayList();
        List<OperationResult> failures = Lists.newArrayList();
        List<ProjectInfo> projectInfos = projectDao.selectProjectsByIds(id);
        for (ProjectInfo projectInfo : projectInfos) {
            OperationResult opRslt = new OperationResult();
            opRslt.id = String.valueOf(projectInfo.id);
            opRslt.name = projectInfo.name;
            success.add(opRslt);
            successIds.add(opRslt.id);
        }
        // Matching uses String.valueOf of the stored id, so a requested id counts as found only if
        // it has exactly that text form.
        idArraysList.removeAll(successIds);
        for (String studentID : idArraysList) {
            OperationResult opRslt = new OperationResult();
            opRslt.id = studentID;
            opRslt.msg = "Non-existent"; //数据库中没有这条信息.
            failures.add(opRslt);
        }
        //删除项目后，清理项目与管理员的关系
        this.projectExcludeAdminDao.deleteByprojectIds(successIds);
        // Exclude, admin and app link rows for the found ids are deleted before the project rows
        // themselves.
        this.projectAdminDao.deleteByprojectIds(successIds);
        this.projectAppDao.deleteByprojectIds(successIds);
        this.projectDao.delete(successIds);
        opResult.isSucceed = true;
        opResult.success = success;
        opResult.failures = failures;
        return opResult;
    }

    @Override
    public List<UserInfo> getProjectUsers(String projectId) {
        // The list returned by selectUserIds is extended and filtered in place by
        // collectAccessibleUserIds before the user details are fetched.
        List<String> projectIds = Lists.newArrayList(projectId);
        //1、获取和项目直接关联的User Id
        List<String> userIds = this.projectAdminDao.selectUserIds(projectIds);
        //2、获取和项目关联的部门id
        List<String> departmentIds = this.getProjectDepartmentIds(projectIds);
        //3、获取部门中的用户添加到user集合中，并排除项目的不可见成员
        this.collectAccessibleUserIds(userIds, departmentIds, projectIds);
        //4、拉取User 明细返回
        return this.userDao.selectUserByIds(userIds.toArray(new String[userIds.size()]));
    }

    @Override
    public List<DepartmentInfo> getProjectDepartments(String projectId, boolean isRecursion) {
        List<String> projectIds = Lists.newArrayList(projectId);
        // isRecursion false keeps only the departments linked directly; true also adds the child
        // ids the department DAO returns for each of them.
        List<String> departmentIds = this.getProjectDepartmentIds(projectIds, isRecursion);
        // With no linked department the department DAO is not called and a new empty list is
        // returned.
        if (departmentIds.size() == 0) {
            return Lists.newArrayList();
        }
        List<DepartmentInfo> departments = this.departmentDao.selectDepartMents(departmentIds);
        return departments;
    }

    @Override
    public List<AppInfo> getProjectApps(String projectId) {
        List<String> projectIds = Lists.newArrayList(projectId);
        List<String> appIds = this.projectAppDao.selectAppIds(projectIds);
        return this.appDao.selectAppsByIds(appIds.toArray(new String[appIds.size()]));
    }

    @Override
    public void addUsersToProject(String projectId, String[] userIds) {
        if (StringUtils.isBlank(projectId)) {
            return;
        }
        // Deleting the exclude rows first makes the added users visible again, even if they were
        // hidden as department members; a blank projectId returns before any change.
        this.projectExcludeAdminDao.deleteProjectExcludeAdmin(projectId, userIds);
        for (String userId : userIds) {
            this.projectAdminDao.insertProjectAdmin(projectId, userId);
        }
    }

    @Override
    public void addDepartmentsToProject(String projectId, String[] depIds) {
        if (StringUtils.isBlank(projectId)) {
            return;
        }
        for (String depId : depIds) {
            this.projectDepartmentDao.insertProjectDepartment(projectId, depId);
        }
    }

    @Override
    public void addAppsToProject(String projectId, String[] appIds) {
        if (StringUtils.isBlank(projectId)) {
            return;
        }
        for (String appId : appIds) {
            this.projectAppDao.insertProjectApp(projectId, appId);
        }
    }

    @Override
    public void removeUsersFromProject(String projectId, String[] userIds) {
        // Dropping the admin row alone would not hide a user who also belongs to a linked
        // department, so the loop below adds an exclude row for each removed user found among a
        // linked department's members, sub-departments included. For example, removing u2 from a
        // project linked to d1 with members u1 and u2 deletes u2's admin row and inserts an
        // exclude row for the project and u2.
        this.projectAdminDao.deleteProjectAdmin(projectId, userIds);
        //从项目管理员中移除用户时，如果用户属于项目关联的部门，则将用户加到项目不可见成员表中
        List<String> projectIds = Lists.newArrayList(projectId);
        List<String> departmentIds = this.getProjectDepartmentIds(projectIds);
        if (departmentIds == null) {
            return;
        }
        for (String departmentId : departmentIds) {
            List<String> uerIdList = this.userDepartmentDao.selectUserIdsByDepartmentId(departmentId);
            for (String userId : userIds) {
                if (uerIdList.contains(userId)) {
                    this.projectExcludeAdminDao.insertProjectExcludeAdmin(projectId, userId);
                }
            }
        }
    }

    @Override
    public void removeDepsFromProject(String projectId, String[] depIds) {
        // Only the project-department links are deleted; exclude rows for the project stay as they
        // are.
        this.projectDepartmentDao.deleteProjectDeps(projectId, depIds);
    }

    @Override
    public void removeAppsFromProject(String projectId, String[] appIds) {
        this.projectAppDao.deleteProjectApp(projectId, appIds);
    }

    @Override
    public List<UserInfo> getAccessibleUsers(String appId) {
        //1、获取项目与应用的关系表中 应用所属项目的 projectId
        List<String> projectIds = this.projectAppDao.selectProjectIds(appId);
        // Each project is resolved on its own so that one project's exclude rows only remove users
        // from that project. The merged list keeps first-seen order without duplicates: if u3 is
        // excluded from p1 but is an admin of p2, u3 is still returned.
        List<String> userIds = Lists.newArrayList();
        for (String projectId : projectIds) {
            List<String> singleProjectIds = Lists.newArrayList(projectId);
            //2、获取和项目直接关联的User Id
            List<String> projectUserIds = this.projectAdminDao.selectUserIds(singleProjectIds);
            //3、获取和项目关联的部门id
            List<String> departmentIds = this.getProjectDepartmentIds(singleProjectIds);
            this.collectAccessibleUserIds(projectUserIds, departmentIds, singleProjectIds);
            for (String uId : projectUserIds) {
                if (!userIds.contains(uId)) {
                    userIds.add(uId);
                }
            }
        }
        return this.userDao.selectUserByIds(userIds.toArray(new String[userIds.size()]));
    }

    @Override
    public List<AppInfo> getAccessibleApps(String userId) {
        // The project ids come from direct admin links and the user's department chain, minus
        // projects the user is excluded from.
        List<String> projectIds = getUserProjectIds(userId);
        List<String> appIds = this.projectAppDao.selectAppIds(projectIds);
        List<AppInfo> appInfos = this.appDao.selectAppsByIds(appIds.toArray(new String[appIds.size()]));
        return appInfos;
    }

    @Override
    public void assignProjectToApps(String[] appId, String[] projectIds) {
        // Replaces the project set of the given apps: their existing links are deleted, then each
        // non-blank project is linked to every app. Apps [a1, a2] with projects [p1, ""] end with
        // only (p1, a1) and (p1, a2), and an empty projectIds leaves the apps with no project.
        if (ArrayUtils.isNotEmpty(appId)) {
            this.projectAppDao.deleteByAppIds(appId);
        }
        if (ArrayUtils.isEmpty(projectIds)) {
            return;
        }
        for (String projectId : projectIds) {
            if (StringUtils.isBlank(projectId)) {
                continue;
            }
            for (String uId : appId) {
                this.projectAppDao.insertProjectApp(projectId, uId);
            }
        }
    }

    @Override
    public void assignProjectToUsers(String[] userId, String[] projectIds) {
        // Same replace pattern for users; clearing each project's exclude rows for these users
        // keeps the new admin links from being hidden.
        if (ArrayUtils.isNotEmpty(userId)) {
            this.projectAdminDao.deleteByUserIds(userId);
        }
        if (ArrayUtils.isEmpty(projectIds)) {
            return;
        }
        for (String projectId : projectIds) {
            if (StringUtils.isBlank(projectId)) {
                continue;
            }
            this.projectExcludeAdminDao.deleteProjectExcludeAdmin(projectId, userId);
            for (String uId : userId) {
                this.projectAdminDao.insertProjectAdmin(projectId, uId);
            }
        }
    }

    @Override
    public void assignProjectToDep(String[] depId, String[] projectIds) {
        // Same replace pattern for departments, without touching exclude rows.
        if (ArrayUtils.isNotEmpty(depId)) {
            this.projectDepartmentDao.deleteByDepartmentIds(depId);
        }
        if (ArrayUtils.isEmpty(projectIds)) {
            return;
        }
        for (String projectId : projectIds) {
            if (StringUtils.isBlank(projectId)) {
                continue;
            }
            for (String uId : depId) {
                this.projectDepartmentDao.insertProjectDepartment(projectId, uId);
            }
        }
    }

    @Override
    public List<UserInfo> getAssignedUsers() {
        // Passing null project ids makes collectAccessibleUserIds subtract the exclude rows of
        // every project, so a user hidden from any single project is dropped from this list.
        List<String> userIds = this.projectAdminDao.selectAssignedUserIds();
        List<String> departmentIds = this.projectDepartmentDao.selectAssignedDepartmentIds();
        this.collectAccessibleUserIds(userIds, departmentIds, null);
        return this.userDao.selectUserByIds(userIds.toArray(new String[userIds.size()]));
    }

    @Override
    public List<AppInfo> getAssignedApps() {
        List<String> appIds = this.projectAppDao.selectAssignedAppIds();
        return this.appDao.selectAppsByIds(appIds.toArray(new String[appIds.size()]));
    }

    @Override
    public List<ProjectInfo> queryUserProjects(String userId) {
        List<String> projectIds = getUserProjectIds(userId);
        List<ProjectInfo> projects = this.projectDao.selectProjectsByIds(projectIds.toArray(new String[projectIds.size()]));
        return projects;
    }

    @Override
    public List<ProjectSummaryInfo> queryProjectSummaryInfos(String userId) {
        List<ProjectInfo> projects = Lists.newArrayList();
        // A non-blank userId limits the summary to that user's projects; otherwise all projects
        // come from queryProjects(null).
        if (StringUtils.isNotBlank(userId)) {
            projects.addAll(queryUserProjects(userId));
        } else {
            Page<ProjectInfo> page = this.queryProjects(null);
            if (page != null && page.getList() != null) {
                projects.addAll(page.getList());
            }
        }
        List<ProjectSummaryInfo> appInfos = Lists.newArrayList();
        for (ProjectInfo info : projects) {
            ProjectSummaryInfo preViewInfo = new ProjectSummaryInfo();
            preViewInfo.id = info.id;
            preViewInfo.name = info.name;
            List<String> projectIds = Lists.newArrayList(String.valueOf(info.id));
            //1、获取所属项目的UserIds
            List<String> userIds = this.projectAdminDao.selectUserIds(projectIds);
            //2、获取项目所辖的部门集
            List<String> departmentIds = this.getProjectDepartmentIds(projectIds);
            //3、获取部门集中的用户，然后添加到项目中
            this.collectAccessibleUserIds(userIds, departmentIds, projectIds);
            List<String> appIds = this.projectAppDao.selectAppIds(projectIds);
            // appCount is the raw number of linked app ids, while userCount is taken after
            // department members are added and excluded users removed.
            preViewInfo.appCount = appIds.size();
            preViewInfo.userCount = userIds.size();
            appInfos.add(preViewInfo);
        }
        return appInfos;
    }

    @Override
    public ProjectInfo getProjectInfo(String projectId) {
        List<ProjectInfo> projects = this.projectDao.selectProjectsByIds(new String[]{projectId});
        // Returns the project only when exactly one row matches; zero or several rows give null.
        if (projects != null && projects.size() == 1) {
            return projects.get(0);
        }
        return null;
    }

    /**
     * 获取和项目关联的部门id，同时包含部门的递归下来的子部门
     *
     * @param projectIds
     * @return
     */
    private List<String> getProjectDepartmentIds(List<String> projectIds) {
        // Callers of this overload always include sub-departments.
        return getProjectDepartmentIds(projectIds, true);
    }

    /**
     * 获取和项目关联的部门id，
     *
     * @param projectIds
     * @param isRecursion 是否递归查询子部门
     * @return
     */
    private List<String> getProjectDepartmentIds(List<String> projectIds, boolean isRecursion) {
        List<String> departmentIdList = this.projectDepartmentDao.selectDepartmentIds(projectIds);
        // The DAO result is copied so that child ids go into a new list while the original is
        // iterated; children are fetched only for the ids in departmentIdList, not for ids added
        // during the loop.
        List<String> departmentIds = Lists.newArrayList(departmentIdList);
        if (isRecursion) {
            for (String departmentId : departmentIdList) {
                departmentIds.addAll(this.departmentDao.getChildrenDepartmentId(departmentId));
            }
        }
        return departmentIds;
    }

    /**
     * 参数userIds在调用时其中已包含项目直接关联的用户
     *
     * @param userIds 存储结果的uesrIdList
     * @param depIds 项目关联的部门
     * @param projectIds 为null时表达需要所有的项目管理员的excludeUsers
     */
    private void collectAccessibleUserIds(List<String> userIds, List<String> depIds, List<String> projectIds) {
        QueryRequest query = new QueryRequest();
        query.pageSize = -1;
        //3、获取部门中成员集合，
        for (String depId : depIds) {
            // Department members are appended only if not already present, so no member is added
            // twice. For example, userIds [u1], one department with members [u1, u2, u3] and
            // exclude rows [u3] leave [u1, u2].
            List<String> uIds = this.userDepartmentDao.selectUserIdsByDepartmentId(depId);
            // 去重复
            for (String userId : uIds) {
                if (!userIds.contains(userId)) {
                    userIds.add(userId);
                }
            }
        }
        //3.1、获取项目管理员中的Exclude数据
        List<String> excludeUsers = null;
        if (projectIds == null) {
            excludeUsers = this.projectExcludeAdminDao.selectAllUserIds();
        } else {
            excludeUsers = this.projectExcludeAdminDao.selectUserIds(projectIds);
        }
        //Exclude不为空，则将userIds中的Exclude排除。
        if (excludeUsers != null) {
            // removeAll drops every occurrence of an excluded id, direct admins included, so an
            // exclude row outranks an admin link.
            userIds.removeAll(excludeUsers);
        }
    }

    /**
     * 获取用户管辖的项目的id集合
     *
     * @param userId
     * @return
     */
    private List<String> getUserProjectIds(String userId) {
        // The direct admin project list is the starting result and is extended and filtered in
        // place below.
        List<String> projectsIds = this.projectAdminDao.selectProjectIds(userId);
        //1、获取用户直接管理的项目，以及用户从属部门及其所有上级部门所辖的项目
        String departmentId = this.userDepartmentDao.getDepartmentId(userId);
        if (StringUtils.isNotBlank(departmentId)) {
            List<String> parrentDepartments = Lists.newArrayList(departmentId);
            // The walk goes up one parent at a time and stops at a blank id or at "0"; a "0"
            // returned as a parent is itself added. For example, a user in department 5 whose
            // parent is 2, whose parent is "0", looks up projects for [5, 2, 0].
            while (StringUtils.isNotBlank(departmentId) && !StringUtils.equalsIgnoreCase(departmentId, "0")) {
                //2.1 添加用户从属部门的递归上级部门集合
                departmentId = this.departmentDao.getParentDepartmentId(departmentId);
                if (StringUtils.isNotBlank(departmentId)) {
                    parrentDepartments.add(departmentId);
                }
            }
            List<String> depProjectIds = this.projectDepartmentDao.selectProjectIds(parrentDepartments.toArray(new String[parrentDepartments.size()]));
            if (depProjectIds != null) {
                for (String pId : depProjectIds) {
                    if (!projectsIds.contains(pId)) {
                        projectsIds.add(pId);
                    }
                }
            }
        }
        //2、从所辖项目中剔除那些不可见的项目
        List<String> excludePrjs = this.projectExcludeAdminDao.selectProjectIds(userId);
        // The user's exclude rows win over both direct and department-derived projects.
        if (excludePrjs != null) {
            projectsIds.removeAll(excludePrjs);
        }
        return projectsIds;
    }

}
