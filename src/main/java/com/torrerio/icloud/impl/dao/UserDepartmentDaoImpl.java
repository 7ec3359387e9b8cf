/*
 * Maps users to departments as members and managers through MyBatis statements in the
 * ICloudUserDepartment namespace. Member and manager listings share selectUsers, which fetches one
 * page and reads the total from a separate count statement. Batch inserts and deletes pass the
 * department id with the user id array through params.
 */
package com.torrerio.icloud.impl.dao;

import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.UserInfo;
import com.torrerio.icloud.dao.UserDepartmentDao;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.ibatis.session.SqlSession;

public class UserDepartmentDaoImpl implements UserDepartmentDao {

    private SqlSession sqlSession;

    public void setSqlSession(SqlSession sqlSession) {
        this.sqlSession = sqlSession;
    }

    @Override
    public int getDepartmentId(String userName) {
        Integer departmentId = sqlSession.selectOne("ICloudUserDepartment.selectDepartmentId", userName);
        // A user with no department row gets 0 rather than null.
        return departmentId != null ? departmentId : 0;
    }

    @Override
    public Page<UserInfo> selectMembersByDepartmentId(int departmentId, QueryRequest queryRequest) {
        return selectUsers("ICloudUserDepartment.selectMembers", "ICloudUserDepartment.countMembers", departmentId,
                queryRequest);
    }

    @Override
    public Page<UserInfo> selectManagersByDepartmentId(int departmentId, QueryRequest queryRequest) {
        return selectUsers("ICloudUserDepartment.selectManagers", "ICloudUserDepartment.countManagers", departmentId,
                queryRequest);
    }

    @Override
    public List<Integer> selectDepartmentIdsByManagerName(String managerName) {
        return sqlSession.selectList("ICloudUserDepartment.selectDepartmentIdsByManagerName", managerName);
    }

    @Override
    public List<Integer> selectDepartmentIdsByManagerId(int managerId) {
        return sqlSession.selectList("ICloudUserDepartment.selectDepartmentIdsByManagerId", managerId);
    }

    @Override
    public void insertMembers(int departmentId, int[] userIds) {
        // Null or empty user arrays make no database call; the same holds for the other three
        // batch methods.
        if (ArrayUtils.isNotEmpty(userIds)) {
            sqlSession.insert("ICloudUserDepartment.insertMembers", params(departmentId, userIds));
        }
    }

    @Override
    public void deleteMembers(int departmentId, int[] userIds) {
        if (ArrayUtils.isNotEmpty(userIds)) {
            sqlSession.delete("ICloudUserDepartment.deleteMembers", params(departmentId, userIds));
        }
    }

    @Override
    public void insertManagers(int departmentId, int[] userIds) {
        if (ArrayUtils.isNotEmpty(userIds)) {
            sqlSession.insert("ICloudUserDepartment.insertManagers", params(departmentId, userIds));
        }
    }

    @Override
    public void deleteManagers(int departmentId, int[] userIds) {
        if (ArrayUtils.isNotEmpty(userIds)) {
            sqlSession.delete("ICloudUserDepartment.deleteManagers", params(departmentId, userIds));
        }
    }

    private Page<UserInfo> selectUsers(String listStatement, String countStatement, int departmentId,
                                       QueryRequest queryRequest) {
        // A null request means pageSize 0 and currentPage 0. The list statement receives both
        // values, while the count statement receives only the department id.
        int pageSize = queryRequest != null ? queryRequest.pageSize : 0;
        int currentPage = queryRequest != null ? queryRequest.currentPage : 0;
        List<UserInfo> users = sqlSession.selectList(listStatement, ParamMapBuilder.create()
                .put("departmentId", departmentId).put("pageSize", pageSize).put("currentPage", currentPage).map());
        Page<UserInfo> page = new Page<UserInfo>();
        page.setList(users);
        // With pageSize above 0, the total is the department's full count, so a page listing 10 of
        // 25 members reports 25. With pageSize 0 or less, the total is the list size.
        if (pageSize > 0) {
            Integer total = sqlSession.selectOne(countStatement, departmentId);
            // A null count becomes 0.
            page.setTotal(total != null ? total : 0);
        } else {
            page.setTotal(users.size());
        }
        return page;
    }

    private static Map<String, Object> params(int departmentId, int[] userIds) {
        // One parameter shape serves all four batch statements.
        return ParamMapBuilder.create().put("departmentId", departmentId).put("userIds", userIds).map();
    }
}
