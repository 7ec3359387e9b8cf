/*
 * Reads one property value by key with Properties.selectProperty. A missing key gives null, which
 * VirtualizationComponentImpl treats as the Docker default.
 */
package com.torrerio.icloud.impl.dao;

import com.torrerio.icloud.dao.PropertiesDao;

import org.apache.ibatis.session.SqlSession;

public class PropertiesDaoImpl implements PropertiesDao {

    private SqlSession sqlSession;

    public void setSqlSession(SqlSession sqlSession) {
        this.sqlSession = sqlSession;
    }

    @Override
    public String selectProperty(String key) {
        return sqlSession.selectOne("Properties.selectProperty", key);
    }
}
