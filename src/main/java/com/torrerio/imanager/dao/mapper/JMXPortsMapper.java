/*
 * MyBatis mapper that stores a port for each application id and ip.
 */
package com.torrerio.imanager.dao.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface JMXPortsMapper {

    void insertRecord(@Param("appId") long appId, @Param("ip") String ip, @Param("port") int port);

    /**
     * The return type is Integer rather than int, so a lookup with no row can return null.
     */
    Integer selectPort(@Param("appId") long appId);

    List<Integer> selectPortsByIp(@Param("ip") String ip);

    void deleteByIds(@Param("appIds") List<String> appIds);
}
