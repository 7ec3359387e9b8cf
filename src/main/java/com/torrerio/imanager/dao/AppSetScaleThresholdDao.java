/*
 * Declares storage for scaling thresholds, looked up per application set and Docker id.
 */
package com.torrerio.imanager.dao;

import com.torrerio.imanager.commontypes.ScaleThresholdEntity;

import java.util.List;

/*
 * 应用组弹性伸缩数据持久层服务
 */
public interface AppSetScaleThresholdDao {

	public int insertScaleThreshold(ScaleThresholdEntity scaleThreshold);

	public int updateScaleThreshold(ScaleThresholdEntity scaleThreshold);

	public List<ScaleThresholdEntity> getAllScaleThresholds();

	public ScaleThresholdEntity getScaleThreshold(long appSetId, String dockerId);

	/**
	 * Takes long ids, not strings, and returns an int.
	 */
	public int deleteScaleThresholdByAppSetId(long[] appSetIds);

}
