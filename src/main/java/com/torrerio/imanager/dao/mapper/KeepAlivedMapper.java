/*
 * MyBatis mapper for a keep-alived record keyed by iManagerID. It also covers that record's enable
 * flag and the backup node addresses stored under the same id.
 */
package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.BackUpNodeInfo;
import com.torrerio.imanager.commontypes.KeepAlivedInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface KeepAlivedMapper {
    void insertKeepAlivedInfo(KeepAlivedInfo keepAlivedInfo);

    KeepAlivedInfo selectKeepAlivedInfo(String iManagerID);

    void updateKeepAlivedInfo(KeepAlivedInfo keepAlivedInfo);

    void updateKeepAlivedEnable(@Param("iManagerID") String id, @Param("enable") boolean enable);

    List<BackUpNodeInfo> getBackUpNodeInfo(String iManagerID);

    void insertBackUpNodeInfo(@Param("iManagerID") String iManagerID, @Param("address") String address);

    List<String> selectBackUpAddress(int[] ids);

    void deleteBackUpAddress(int[] ids);
}
