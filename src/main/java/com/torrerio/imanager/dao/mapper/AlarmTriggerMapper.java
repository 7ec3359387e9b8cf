package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.AlarmTriggerInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Only the silence-time query names its parameters (currentTime, triggerids). The other queries
 * pass the bare array.
 */
public interface AlarmTriggerMapper {

    /***
     * 查询新触发的触发器的ID列表
     * 
     * @param triggerIds 触发器ID集合
     * @return
     */
    public List<String> selectNewTriggeredTreggerIds(String[] triggerIds);

    /***
     * 查询静默时间到了的触发器的ID列表
     * 
     * @param unixTimestamp 时间
     * @param triggerIds 触发器ID集合
     * @return
     */
    public List<String> selectUpSilcenseTimeTriggerIds(@Param("currentTime") long unixTimestamp,
            @Param("triggerids") String[] triggerIds);

    /***
     * 查询恢复触发的触发器的ID列表
     * 
     * @param triggerIds 触发器ID集合
     * @return
     */
    public List<String> selectRecoverTriggerIds(String[] triggerIds);

    /**
     * Looks up a single trigger by a String id.
     */
    public AlarmTriggerInfo selectAlarmTrigger(String triggerId);

    /***
     * 查询正在触发的触发器ID列表
     * 
     * @param triggerIds
     * @return
     */
    public List<String> selectTriggeredTriggerIds(String[] triggerIds);

    /** 获取可用的触发器id. */
    public List<String> getAvailableTriggerIds();

}
