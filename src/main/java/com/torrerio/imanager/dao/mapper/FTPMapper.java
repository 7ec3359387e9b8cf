package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.FTPInfo;

import java.util.Map;

/**
 * The map keys are the query conditions read by the mapped select.
 */
public interface FTPMapper {
    /**
     * 查询ftp配置
     *
     * @param map 查询条件
     */
    public FTPInfo selectFTPInfo(Map<String, Object> map);

    /**
     * 删除ftp配置
     *
     * @param ids id列表
     */
    public void deleteFtpInfo(String[] ids);

    /**
     * 插入ftp配置
     *
     * @param ftpInfo ftp对象
     */
    public void insertFtpInfo(FTPInfo ftpInfo);
}
