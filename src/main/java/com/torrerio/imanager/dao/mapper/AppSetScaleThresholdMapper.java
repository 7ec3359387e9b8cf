package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.ScaleThresholdEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Thresholds are read and updated by app set id plus service name together. Deletion takes app set
 * ids alone.
 */
public interface AppSetScaleThresholdMapper {
    /**
     * get scale threshold
     *
     * @param appSetId
     * @param serviceName
     * @return
     */
    ScaleThresholdEntity getScaleThreshold(@Param("appSetId") long appSetId, @Param("serviceName") String serviceName);

    /**
     * add scale threshold
     *
     * @param scaleThresholdEntity
     * @return
     */
    int insertScaleThreshold(ScaleThresholdEntity scaleThresholdEntity);

    /**
     * update scale threshold by appSetId and serviceName
     *
     * @param scaleThreshold
     * @return
     */
    int updateScaleThreshold(ScaleThresholdEntity scaleThreshold);

    /**
     * 获取全部缩放级别设置
     */
    List<ScaleThresholdEntity> getAllScaleThresholds();

    /**
     * 批量删除缩放级别设置
     *
     * @param appSetIds
     * @return
     */
    int deleteScaleThresholdByAppSetId(long[] appSetIds);
}
