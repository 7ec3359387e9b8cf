/*
 * Stores and retrieves scale thresholds for application sets by passing each call straight to the
 * mapper and returning its result unchanged. Insert, update and delete return the mapper's int
 * result. A single threshold is selected by application set id and container name together.
 */
package com.torrerio.imanager.impl.dao;

import com.torrerio.imanager.commontypes.ScaleThresholdEntity;
import com.torrerio.imanager.dao.AppSetScaleThresholdDao;
import com.torrerio.imanager.dao.mapper.AppSetScaleThresholdMapper;

import java.util.List;

public class AppSetScaleThresholdDaoImpl implements AppSetScaleThresholdDao{

    private AppSetScaleThresholdMapper appSetScaleThresholdMapper;

    public AppSetScaleThresholdDaoImpl(AppSetScaleThresholdMapper mapper){
        this.appSetScaleThresholdMapper = mapper;
    }


    @Override
    public int insertScaleThreshold(ScaleThresholdEntity scaleThresholds){
        return appSetScaleThresholdMapper.insertScaleThreshold(scaleThresholds);
    };

    @Override
    public int updateScaleThreshold(ScaleThresholdEntity scaleThresholds){
        return appSetScaleThresholdMapper.updateScaleThreshold(scaleThresholds);
    };

    @Override
    public List<ScaleThresholdEntity> getAllScaleThresholds(){
        return appSetScaleThresholdMapper.getAllScaleThresholds();
    };

    @Override
    public ScaleThresholdEntity getScaleThreshold(long appSetId, String containerName){
        // Both the set id and the container name are passed, so a threshold is selected per
        // container within a set.
        return appSetScaleThresholdMapper.getScaleThreshold(appSetId, containerName);
    }

    @Override
    public int deleteScaleThresholdByAppSetId(long[] appSetIds){
        // The array goes to the mapper as given, with no emptiness check in this class.
        return appSetScaleThresholdMapper.deleteScaleThresholdByAppSetId(appSetIds);
    }
}
