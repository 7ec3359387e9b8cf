/*
 * Builds the rows behind a trigger overview: stored overview triggers joined with their apps,
 * triggers one user may see through a permission bit, the groups each app belongs to, and enabled
 * alarms that are currently triggered. All joins are inner joins, so rows with no match on the
 * other side are dropped. Columns are aliased to the DTO property names that MyBatis maps onto.
 */
package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.AppIdAndGroupDto;
import com.torrerio.imanager.commontypes.TriggerGraphOverviewDto;
import com.torrerio.imanager.commontypes.TriggerOverviewElement;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface TriggerGraphOverviewDaoMapper {

    /**
     * Pairs each trigger row with its app's name and address; a trigger whose appId has no apps
     * row is left out.
     */
    @Select({"select",TableNames.GraphOverviewTriggers +".appId as appId,", TableNames.GraphOverviewTriggers+".zabbixTriggerId as zabbixTriggerId," ,TableNames.GraphOverviewTriggers+".type as type,",TableNames.apps+".name as name,",TableNames.apps+".address as address"," from ",TableNames.GraphOverviewTriggers+" join "+TableNames.apps+" on "+TableNames.GraphOverviewTriggers+".appId ="+TableNames.apps+".id"})
    List<TriggerGraphOverviewDto> selectAll();
    /**
     * The values passed as triggerIds are matched against the appId column, so this removes every
     * overview trigger of those apps. An empty array renders in ().
     */
    @Delete({"<script>","delete from ", TableNames.GraphOverviewTriggers, " where appId in ", "<foreach item='item' collection='array' open='(' separator=',' close=')'>#{item}</foreach>", "</script>"})
    void deleteByAppIds(Long[] triggerIds);

    /**
     * Keeps only triggers whose triggerId the user holds in AllOperationControl with bit 1 set.
     * Permission 3 gives 3 & 1 = 1 and is kept, while permission 2 gives 0 and is dropped.
     */
    @Select({"select",TableNames.GraphOverviewTriggers +".appId as appId,", TableNames.GraphOverviewTriggers+".zabbixTriggerId as zabbixTriggerId," ,TableNames.GraphOverviewTriggers+".type as type,",TableNames.apps+".name as name,",TableNames.apps+".address as address"," from ",TableNames.GraphOverviewTriggers+" join ",TableNames.apps+" on ",TableNames.GraphOverviewTriggers+".appId ="+TableNames.apps+".id where ",TableNames.GraphOverviewTriggers +".triggerId in (", "select targetId from ", TableNames.AllOperationControl, "where subjectId = #{userId} and permission & ", "1", " != 0", ")"})
    List<TriggerGraphOverviewDto> selectByUserId(long userId);

    @Insert({"insert into ", TableNames.GraphOverviewTriggers, "(triggerId, zabbixTriggerId, appId, type) values(#{triggerId}, #{zabbixTriggerId}, #{appId}, #{type})"})
    void insert(@Param("triggerId") long triggerId,@Param("zabbixTriggerId") String zabbixTriggerId,@Param("appId") long appId,@Param("type") TriggerOverviewElement.TriggerType type);

    /**
     * Returns the triggerId column for the given apps, not zabbixTriggerId.
     */
    @Select({"<script>","select triggerId from ", TableNames.GraphOverviewTriggers, " where appId in ", "<foreach item='item' collection='array' open='(' separator=',' close=')'>#{item}</foreach>", "</script>"})
    List<Long> selectTriggerIdsByAppIds(Long[] appIds);
    /**
     * Returns one row per group membership, so an app in two groups appears twice and an app in no
     * group is absent. The list is reached as list.
     */
    @Select({"<script>","select ", TableNames.Groups, ".name as groupName," , TableNames.Groups, ".id as groupId," ,TableNames.groupMembers, ".memberId as appId"," from ",TableNames.groupMembers," JOIN ",TableNames.Groups," on ",TableNames.groupMembers, ".groupId = ",TableNames.Groups, ".id ","where ",TableNames.groupMembers, ".memberId in ","<foreach item='item' collection='list' open='(' separator=',' close=')'>#{item}</foreach>", "</script>"})
    List<AppIdAndGroupDto> selectGroupInfosByAppId(List<Long> appIds);
    /**
     * Reads apps, app_alarm and alarm_info rather than GraphOverviewTriggers. It keeps alarms with
     * enable = 1 whose alarm_info row has triggered = 1. alarmType fills type, and
     * app_alarm.triggerid fills zabbixTriggerId. The ids arrive as strings, unlike the Long ids of
     * the other methods.
     */
    @Select({"<script>","select ", TableNames.apps, ".name as name," , TableNames.apps, ".address as address," ,TableNames.apps, ".id as appId,",TableNames.app_alarm, ".alarmType as type,",TableNames.app_alarm, ".triggerid as zabbixTriggerId from ",TableNames.apps," JOIN ",TableNames.app_alarm," on ",TableNames.app_alarm, ".appId = ",TableNames.apps, ".id JOIN ",TableNames.alarm_info," on ",TableNames.alarm_info, ".triggerid = ",TableNames.app_alarm, ".triggerid where ",TableNames.app_alarm, ".enable=1 and  ",TableNames.alarm_info, ".triggered=1 and  ",TableNames.apps, ".id in ","<foreach item='item' collection='list' open='(' separator=',' close=')'>#{item}</foreach>", "</script>"})
    List<TriggerGraphOverviewDto> selectTriggeredAlarmElement(List<String> appIds);

}
