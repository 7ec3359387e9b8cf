package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.AlarmInfo;

import org.apache.ibatis.annotations.Param;

public interface AlarmInfoMapper {
    /***
     * 插入触发信息
     * 
     * @param alarmInfo 报警信息
     * @return int
     */
    public int insertAlarmInfo(AlarmInfo alarmInfo);

    /***
     * 更新第一次发送告警对象
     * 
     * @param sendTime 发送时间
     * @param triggerIds 触发器id集合
     */
    public void updateFirstTriggerTime(@Param("triggerTime") long sendTime,
            @Param("triggerids") String[] triggerIds);

    /***
     * 更新报警对象
     * 
     * @param sendtime 发送时间
     * @param triggerids 触发器id集合
     */
    public void updateTriggerTime(@Param("triggerTime") long sendtime,
            @Param("triggerids") String[] triggerids);

    /***
     * 更新报警触发状态
     * 
     * @param status TRUE,FALSE
     * @param triggerids 触发器id集合
     */
    public void updateTriggerStatus(@Param("triggered") boolean status,
            @Param("triggerids") String[] triggerids);

    /***
     * 删除告警信息
     * 
     * @param ids 告警信息id集合
     */
    public void deleteAlarmInfos(String[] ids);

    /**
     * Looks up one record by a String trigger id.
     */
    public AlarmInfo selectAlarmInfo(String triggerId);
}
