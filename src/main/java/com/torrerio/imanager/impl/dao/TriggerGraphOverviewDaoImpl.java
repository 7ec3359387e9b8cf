/*
 * Reads and writes trigger overview rows through a mapper that is set after construction. Methods
 * that take primitive id arrays box them to object arrays before the call, and the trigger id
 * query unboxes its list result back into a primitive array. The remaining methods pass their
 * arguments and results through unchanged.
 */
package com.torrerio.imanager.impl.dao;

import com.torrerio.imanager.commontypes.AppIdAndGroupDto;
import com.torrerio.imanager.commontypes.TriggerGraphOverviewDto;
import com.torrerio.imanager.commontypes.TriggerOverviewElement;
import com.torrerio.imanager.dao.TriggerGraphOverviewDao;
import com.torrerio.imanager.dao.mapper.TriggerGraphOverviewDaoMapper;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class TriggerGraphOverviewDaoImpl implements TriggerGraphOverviewDao {
    private TriggerGraphOverviewDaoMapper triggerGraphOverviewDaoMapper;

    /**
     * The mapper arrives through this setter rather than the constructor, so it must be set before
     * any other method runs; until then each method throws a NullPointerException.
     */
    public void setTriggerGraphOverviewDaoMapper(TriggerGraphOverviewDaoMapper triggerGraphOverviewDaoMapper) {
        this.triggerGraphOverviewDaoMapper = triggerGraphOverviewDaoMapper;
    }

    @Override
    public List<TriggerGraphOverviewDto> queryAll() {
        return triggerGraphOverviewDaoMapper.selectAll();
    }

    @Override
    public void removeByAppIds(long[] appIds) {
        // ArrayUtils.toObject boxes the long[] into a Long[] for the mapper, and a null array
        // stays null.
        triggerGraphOverviewDaoMapper.deleteByAppIds(ArrayUtils.toObject(appIds));
    }

    @Override
    public List<TriggerGraphOverviewDto> queryByUserId(long userId) {
        return triggerGraphOverviewDaoMapper.selectByUserId(userId);
    }

    @Override
    public void insert(long triggerId,String zabbixTriggerId, long appId, TriggerOverviewElement.TriggerType type) {
        triggerGraphOverviewDaoMapper.insert(triggerId,zabbixTriggerId,appId, type);
    }

    @Override
    public long[] getTriggerIds(long[] appIds) {
        // Boxes the ids in and unboxes the result out; for example, appIds {3, 7} become
        // Long[]{3L, 7L}, and a returned list [11L, 12L] becomes long[]{11, 12}.
        // ArrayUtils.toPrimitive throws a NullPointerException if the list holds a null element.
        List<Long> arr = triggerGraphOverviewDaoMapper.selectTriggerIdsByAppIds(ArrayUtils.toObject(appIds));
        return ArrayUtils.toPrimitive(arr.toArray(new Long[arr.size()]));
    }

    @Override
    public List<AppIdAndGroupDto> getGroupInfos(List<Long> appIds) {
        return triggerGraphOverviewDaoMapper.selectGroupInfosByAppId(appIds);
    }

    @Override
    public List<TriggerGraphOverviewDto> selectTriggeredAlarmElement(List<String> triggeredIds) {
        return triggerGraphOverviewDaoMapper.selectTriggeredAlarmElement(triggeredIds);
    }

}
