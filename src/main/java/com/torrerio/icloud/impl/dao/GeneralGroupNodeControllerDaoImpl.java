/*
 * Keeps two things per location id through MyBatis statements in the GeneralGroupNodeController
 * namespace: a count, adjusted by increment and decrement, and a list of node uuids, managed by
 * addNode, remove and getNodeIds.
 */
package com.torrerio.icloud.impl.dao;

import com.torrerio.icloud.dao.GeneralGroupNodeControllerDao;

import java.util.List;

import org.apache.ibatis.session.SqlSession;

public class GeneralGroupNodeControllerDaoImpl implements GeneralGroupNodeControllerDao {

    private SqlSession sqlSession;

    public void setSqlSession(SqlSession sqlSession) {
        this.sqlSession = sqlSession;
    }

    @Override
    public boolean increment(String locationId, int maxCount) {
        // insertCount is issued for the location first, then the increment, which also receives
        // maxCount. The result is true only when the increment reports exactly one changed row;
        // zero or several give false.
        sqlSession.insert("GeneralGroupNodeController.insertCount", locationId);
        return sqlSession.update("GeneralGroupNodeController.increment",
                ParamMapBuilder.create().put("locationId", locationId).put("maxCount", maxCount).map()) == 1;
    }

    @Override
    public void decrement(String locationId) {
        sqlSession.update("GeneralGroupNodeController.decrement", locationId);
    }

    @Override
    public List<String> getNodeIds(String locationId) {
        return sqlSession.selectList("GeneralGroupNodeController.selectNodeIds", locationId);
    }

    @Override
    public void addNode(String locationId, String nodeUuid) {
        sqlSession.insert("GeneralGroupNodeController.insertNode",
                ParamMapBuilder.create().put("locationId", locationId).put("nodeUuid", nodeUuid).map());
    }

    @Override
    public void remove(String locationId, String nodeUuid) {
        sqlSession.delete("GeneralGroupNodeController.deleteNode",
                ParamMapBuilder.create().put("locationId", locationId).put("nodeUuid", nodeUuid).map());
    }
}
