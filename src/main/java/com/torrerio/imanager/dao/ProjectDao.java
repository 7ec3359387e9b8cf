package com.torrerio.imanager.dao;

import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.ProjectInfo;

import java.util.List;

/**
 * Project records. Deletion takes ids as a List, while lookup by ids takes an array.
 */
public interface ProjectDao {
    /**
     * 提交项目记录
     * 
     * @param projectInfo 项目信息类
     * @return int
     */
    public int insertProject(ProjectInfo projectInfo);

    /**
     * 选择项目记录
     * 
     * @param queryRequest 查询请求对象
     * @return Page<ProjectInfo>
     */
    public Page<ProjectInfo> selectProjects(QueryRequest queryRequest);

    /**
     * 更新项目信息
     * 
     * @param projectInfo 项目信息对象
     */
    public void updateProject(ProjectInfo projectInfo);

    /**
     * 删除项目
     * 
     * @param ids 项目id集合
     */
    public void delete(List<String> ids);

    /**
     * 通过项目id获取项目列表
     * 
     * @param projectIds 项目id集合
     * @return List<ProjectInfo>
     */
    public List<ProjectInfo> selectProjectsByIds(String[] projectIds);
}
