/*
 * Creates, updates, lists and deletes nginx URL entries through MyBatis statements in the NginxUrl
 * namespace, addressed either by entry id or by owning node id.
 */
package com.torrerio.icloud.impl.dao;

import com.torrerio.icloud.commontypes.NginxUrlInfo;
import com.torrerio.icloud.dao.NginxUrlDao;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.ibatis.session.SqlSession;

public class NginxUrlDaoImpl implements NginxUrlDao {

    private SqlSession sqlSession;

    public void setSqlSession(SqlSession sqlSession) {
        this.sqlSession = sqlSession;
    }

    @Override
    public void insertNginxUrl(NginxUrlInfo urlInfo) {
        sqlSession.insert("NginxUrl.insertNginxUrl", urlInfo);
    }

    @Override
    public void updateUrlInfo(NginxUrlInfo urlInfo) {
        sqlSession.update("NginxUrl.updateUrlInfo", urlInfo);
    }

    @Override
    public void deleteNginxUrl(String[] ids) {
        // Null or empty id arrays are skipped without a database call.
        if (ArrayUtils.isNotEmpty(ids)) {
            sqlSession.delete("NginxUrl.deleteNginxUrls", ids);
        }
    }

    @Override
    public NginxUrlInfo getNginxInfoById(String id) {
        return sqlSession.selectOne("NginxUrl.selectNginxUrl", id);
    }

    @Override
    public List<NginxUrlInfo> getAllUrl() {
        return sqlSession.selectList("NginxUrl.selectAllUrls");
    }

    @Override
    public List<NginxUrlInfo> getAllUrlByNodeId(String nodeId) {
        return sqlSession.selectList("NginxUrl.selectUrlsByNodeId", nodeId);
    }

    @Override
    public List<String> getAllIdsByNodeId(String nodeId) {
        return sqlSession.selectList("NginxUrl.selectIdsByNodeId", nodeId);
    }

    /**
     * Returns the id of the entry with this node, server name and port, or null when none matches.
     * MyBatis selectOne throws TooManyResultsException if several rows match.
     */
    @Override
    public String checkDomain(int nodeId, String serverName, String port) {
        return sqlSession.selectOne("NginxUrl.selectIdByDomain", ParamMapBuilder.create().put("nodeId", nodeId)
                .put("serverName", serverName).put("port", port).map());
    }
}
