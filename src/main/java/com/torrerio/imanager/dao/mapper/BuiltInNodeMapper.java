/*
 * Stores node ids keyed by user: inserting and reading take an int user id, while deleting takes
 * string ids.
 */
package com.torrerio.imanager.dao.mapper;

import java.util.List;

/**
 * 内置节点，如管理节点存储类
 */
public interface BuiltInNodeMapper {
    void insertNodeId(int userId);


    void deleteNodeIds(String[] userIds);

    int selectNodeId(int userId);

    List<String> selectNodeIds();
}
