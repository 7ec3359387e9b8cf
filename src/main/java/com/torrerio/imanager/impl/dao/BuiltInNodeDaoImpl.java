/*
 * Records which node ids are built in and answers membership checks, passing storage to the
 * mapper. Deletes are skipped for empty input. Existence is decided from the number the mapper
 * returns for an id.
 */
package com.torrerio.imanager.impl.dao;

import com.torrerio.imanager.dao.BuiltInNodeDao;
import com.torrerio.imanager.dao.mapper.BuiltInNodeMapper;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class BuiltInNodeDaoImpl implements BuiltInNodeDao {

    private BuiltInNodeMapper builtInNodeMapper;

    public BuiltInNodeDaoImpl(BuiltInNodeMapper mapper) {
        this.builtInNodeMapper = mapper;
    }

    @Override
    public void insertNodeId(int id) {
        builtInNodeMapper.insertNodeId(id);
    }

    @Override
    public void deleteNodeIds(String[] nodeIds) {
        // A null or empty array issues no delete.
        if (ArrayUtils.isNotEmpty(nodeIds))
            builtInNodeMapper.deleteNodeIds(nodeIds);
    }

    @Override
    public boolean existNodeId(int id) {
        // Any positive result counts as present. Zero or a negative value gives false.
        if (builtInNodeMapper.selectNodeId(id) > 0) {
            return true;
        }
        return false;
    }


    @Override
    public List<String> selectNodeIds() {
        return builtInNodeMapper.selectNodeIds();
    }
}
