/*
 * Reads, inserts and deletes FTP settings for application sets through the mapper. A single entry
 * is looked up by set id and service name together.
 */
package com.torrerio.imanager.impl.dao;

import com.google.common.collect.Maps;
import com.torrerio.imanager.commontypes.FTPInfo;
import com.torrerio.imanager.dao.FTPDao;
import com.torrerio.imanager.dao.mapper.FTPMapper;

import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class FTPDaoImpl implements FTPDao {

    private FTPMapper ftpMapper;

    public FTPDaoImpl( FTPMapper ftpMapper ){
        this.ftpMapper = ftpMapper;
    }


    @Override
    public FTPInfo selectFTPInfo(String appSetId, String serviceName) {
        // Both lookup values reach the mapper in one map, under the keys "appsetId" and
        // "serviceName".
        Map<String, Object> map = Maps.newHashMap();
        map.put("appsetId", appSetId);
        map.put("serviceName", serviceName);

        return ftpMapper.selectFTPInfo(map);
    }

    @Override
    public void deleteByAppSetIds(String[] appSetIds) {
        // A null or empty array skips the delete.
        if ( ArrayUtils.isNotEmpty(appSetIds)) {
            ftpMapper.deleteFtpInfo(appSetIds);
        }
    }

    @Override
    public void insertFTPInfo(FTPInfo ftpInfo) {

        ftpMapper.insertFtpInfo(ftpInfo);
    }
}
