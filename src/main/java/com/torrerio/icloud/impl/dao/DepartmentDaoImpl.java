/*
 * Reads department rows by id or by parent id, and deletes departments by id, each through one
 * MyBatis mapped statement in the ICloudDepartment namespace. It runs on the SqlSession that
 * setSqlSession injects, so that setter must be called before any other method.
 */
package com.torrerio.icloud.impl.dao;

import com.torrerio.icloud.commontypes.DepartmentInfo;
import com.torrerio.icloud.dao.DepartmentDao;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.ibatis.session.SqlSession;

public class DepartmentDaoImpl implements DepartmentDao {

    private SqlSession sqlSession;

    public void setSqlSession(SqlSession sqlSession) {
        this.sqlSession = sqlSession;
    }

    @Override
    public DepartmentInfo selectDepartmentById(int id) {
        return sqlSession.selectOne("ICloudDepartment.selectDepartmentById", id);
    }

    @Override
    public List<DepartmentInfo> selectChildrenDepartments(int parentId) {
        return sqlSession.selectList("ICloudDepartment.selectChildrenDepartments", parentId);
    }

    @Override
    public void deleteDepartments(int[] ids) {
        // A null or empty id array returns without touching the database.
        if (ArrayUtils.isNotEmpty(ids)) {
            sqlSession.delete("ICloudDepartment.deleteDepartments", ids);
        }
    }
}
