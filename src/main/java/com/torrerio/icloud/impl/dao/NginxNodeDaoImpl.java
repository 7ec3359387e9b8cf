/*
 * Stores nginx nodes as a base node row, written through a private NodeDaoImpl, plus an nginx row
 * in the NginxNode namespace that refers to it by nodeid. Inserts write the base row first so its
 * id can be stamped on the nginx row. Reads load the nginx row and then attach the base node.
 * Deletes remove nginx rows before base rows.
 */
package com.torrerio.icloud.impl.dao;

import com.torrerio.icloud.commontypes.NginxNodeInfo;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryNodesRequest;
import com.torrerio.icloud.dao.NginxNodeDao;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.ibatis.session.SqlSession;

public class NginxNodeDaoImpl implements NginxNodeDao {

    private SqlSession sqlSession;
    private NodeDaoImpl nodeDao;

    /**
     * Also builds the inner NodeDaoImpl on the same session, so both tables are written through
     * one SqlSession; that helper stays null until this setter runs.
     */
    public void setSqlSession(SqlSession sqlSession) {
        this.sqlSession = sqlSession;
        this.nodeDao = new NodeDaoImpl();
        this.nodeDao.setSqlSession(sqlSession);
    }

    @Override
    public int insertNginxNode(NginxNodeInfo nginxNodeInfo) {
        int nodeId = nodeDao.insertNode(nginxNodeInfo.nodeInfo);
        // A failed base insert returns 0 and writes no nginx row.
        if (nodeId <= 0) {
            return 0;
        }
        nginxNodeInfo.nodeid = nodeId;
        sqlSession.insert("NginxNode.insertNginxNode", nginxNodeInfo);
        return nodeId;
    }

    @Override
    public NginxNodeInfo selectNginxNode(String nodeId) {
        NginxNodeInfo nginxNodeInfo = sqlSession.selectOne("NginxNode.selectNginxNode", nodeId);
        if (nginxNodeInfo == null) {
            return null;
        }
        QueryNodesRequest request = new QueryNodesRequest();
        request.ids = new String[]{String.valueOf(nginxNodeInfo.nodeid)};
        Page<NodeInfo> nodes = nodeDao.queryNodes(request);
        // If no base node matches the stored nodeid, nodeInfo keeps whatever the nginx select left
        // in it.
        if (!nodes.getList().isEmpty()) {
            nginxNodeInfo.nodeInfo = nodes.getList().get(0);
        }
        return nginxNodeInfo;
    }

    @Override
    public void deleteNginxNode(String[] nodeIds) {
        if (ArrayUtils.isEmpty(nodeIds)) {
            return;
        }
        sqlSession.delete("NginxNode.deleteNginxNodes", nodeIds);
        nodeDao.delete(nodeIds);
    }

    @Override
    public boolean checkIPExist(String ip) {
        Integer count = sqlSession.selectOne("NginxNode.countNginxNodesByIP", ip);
        // A null count, which the statement gives when it returns no row, counts as no match.
        return count != null && count > 0;
    }
}
