/*
 * Declares mapper methods for alarm history: inserting one record, and fetching matching records
 * or their count for a QueryAlarmHistoryRequest.
 */
package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.AlarmHistoryInfo;
import com.torrerio.imanager.commontypes.QueryAlarmHistoryRequest;

import java.util.List;

public interface AlarmHistoryMapper {
    /***
     * 插入告警历史信息
     * 
     * @param alarmHistoryInfo 告警历史对象
     * @return int
     */
    public int insertAlarmHistory(AlarmHistoryInfo alarmHistoryInfo);

    /** 查询告警历史记录. */
    public List<AlarmHistoryInfo> selectAlarmHistorys(QueryAlarmHistoryRequest queryRequest);

    /**
     * Takes the same request as the select, so a page of rows can be paired with its total.
     */
    public int selectAlarmHistorysCount(QueryAlarmHistoryRequest queryRequest);

}
