/*
 * Builds the trigger overview tree for a dashboard. Rows from TriggerGraphOverviewDao (all rows,
 * or one user's) are reordered so that alarmed rows come first, and their Zabbix triggers are
 * fetched in one call. Each trigger becomes a TriggerInfo with an OK, PROBLEM or NA status and a
 * localized description. Apps collect their triggers, and apps with group info are nested under a
 * GROUP element while the rest sit at the root. insert and appRemoved keep DAO rows and
 * operation-control records in step; the DAO, Zabbix client and operation-control component must
 * be set before any of this runs.
 */
package com.torrerio.imanager.components.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.imanager.commontypes.AppIdAndGroupDto;
import com.torrerio.imanager.commontypes.TriggerGraphOverviewDto;
import com.torrerio.imanager.commontypes.TriggerOverviewElement;
import com.torrerio.imanager.commontypes.TriggerOverviewElement.TriggerInfo;
import com.torrerio.imanager.commontypes.TriggerOverviewElement.TriggerType;
import com.torrerio.imanager.commontypes.ZabbixStatus;
import com.torrerio.imanager.commontypes.ZabbixTrigger;
import com.torrerio.imanager.commontypes.ZabbixTriggerValue;
import com.torrerio.imanager.components.OperationControlMisComponent;
import com.torrerio.imanager.components.TriggerGraphOverviewComponent;
import com.torrerio.imanager.dao.AlarmDao;
import com.torrerio.imanager.dao.TriggerGraphOverviewDao;
import com.torrerio.imanager.impl.resource.MonitorMisi18nResource;
import com.torrerio.imanager.util.IdGenerator;
import com.torrerio.imanager.zabbix.Zabbix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TriggerGraphOverviewComponentImpl implements TriggerGraphOverviewComponent {
    /**
     * Shared by every instance; DescriptionFormatter uses it to turn resource keys into localized
     * text.
     */
    private static MessageConveyor<MonitorMisi18nResource> messages = new MessageConveyor<>(
            MonitorMisi18nResource.class);

    private Zabbix zabbix;

    private TriggerGraphOverviewDao dao;

    /**
     * The default resolver maps a trigger type and status pair to a localized message; the
     * package-private setter can replace it.
     */
    private DescriptionResolver descriptionResolver = new DescriptionFormatter();

    /**
     * The default loader is an inner class that reads groups through dao, so it only works once
     * setTriggerGraphOverviewDao has run.
     */
    private GroupInfoProvider groupInfoProvider = new GroupInfoLoader();

    private OperationControlMisComponent operationControlComponent;

    public void setOperationControlMisComponent(OperationControlMisComponent operationControlComponent) {
        this.operationControlComponent = operationControlComponent;
    }

    void setGroupInfoProvider(GroupInfoProvider groupInfoProvider) {
        this.groupInfoProvider = groupInfoProvider;
    }

    public void setAlarmDao(AlarmDao alarmDao) {

    }

    void setDescriptionResolver(DescriptionResolver descriptionResolver) {
        this.descriptionResolver = descriptionResolver;
    }

    public void setTriggerGraphOverviewDao(TriggerGraphOverviewDao dao) {
        this.dao = dao;
    }

    @Override
    public TriggerOverviewElement[] getAllElements() {
        List<TriggerGraphOverviewDto> list = dao.queryAll();
        return buildElements(list);
    }

    // 已告警的元素排在前面；app状态异常时，去掉该app的iServer/iPortal可用性trigger
    private List<TriggerGraphOverviewDto> filterTriggeredDtos(List<TriggerGraphOverviewDto> allDtos) {
        // Collects the app id of every row, duplicates included, so the DAO can report which of
        // those apps currently have alarmed rows.
        ArrayList<String> appIds = Lists.newArrayList();
        allDtos.forEach((dto)->{
            appIds.add(dto.appId);
        });
        List<TriggerGraphOverviewDto> triggeredElements=dao.selectTriggeredAlarmElement(appIds);
        if(CollectionUtils.isNotEmpty(triggeredElements)){
            // The triggered rows are copied into a new list that seeds the result, which puts them
            // ahead of everything else.
            List<TriggerGraphOverviewDto> unabbreDtos= Lists.newArrayList(triggeredElements);
            Set<String> abnormalAppIds=Sets.newHashSetWithExpectedSize(unabbreDtos.size());
            unabbreDtos.forEach((dto)->{
                // An AppStatus row among the triggered ones marks its app as abnormal.
                if(TriggerType.AppStatus.equals(dto.type))  {
                    abnormalAppIds.add(dto.appId);
                }
            });
            if(!abnormalAppIds.isEmpty()){
                allDtos.forEach((dto)->{
                    // For abnormal apps, ISERVER_AVAILABLE and IPORTAL_AVAILABLE rows are dropped
                    // and every other row is appended. Example: triggered [app 7 AppStatus];
                    // allDtos [app 7 AppStatus, app 7 ISERVER_AVAILABLE, app 8 CPU] gives [app 7
                    // AppStatus, app 7 AppStatus, app 8 CPU].
                    if(abnormalAppIds.contains(dto.appId)&&(TriggerType.ISERVER_AVAILABLE.equals(dto.type)||TriggerType.IPORTAL_AVAILABLE.equals(dto.type))) {

                }else {
                        unabbreDtos.add(dto);
                    }
                });
            } else{
                // With no abnormal app, all rows are appended after the triggered ones, including
                // rows that were also returned as triggered.
                unabbreDtos.addAll(allDtos);
            }
                return  unabbreDtos;
        } else{
            // With no alarms, the result is a plain copy in DAO order.
            return Lists.newArrayList(allDtos);
        }
    }

    private TriggerOverviewElement[] buildElements(List<TriggerGraphOverviewDto> list) {
        // An empty input returns before any DAO or Zabbix call, so filterTriggeredDtos is never
        // asked about an empty app list.
        if (list.isEmpty()) {
            return new TriggerOverviewElement[0];
        }
        List<TriggerGraphOverviewDto> dtoList = filterTriggeredDtos(list);
        // 通过list获取trigger列表
        List<String> zabbixTriggerIds = Lists.newLinkedList();
        // appId列表，用来查询用户所有app所属的组信息,查出来之后按map返回
        LinkedList<Long> appIds = Lists.newLinkedList();

        // Keyed by Zabbix trigger id; when several rows share an id, the row put last wins.
        HashMap<String, TriggerGraphOverviewDto> dtoByTriggerId =
                Maps.newHashMapWithExpectedSize(dtoList.size());
        dtoList.forEach(x -> {
            zabbixTriggerIds.add(x.zabbixTriggerId);
            dtoByTriggerId.put(x.zabbixTriggerId, x);
            // appId is held as a String in the row and parsed here; a non-numeric value throws
            // NumberFormatException.
            appIds.add(Long.parseLong(x.appId));
        });
        List<ZabbixTrigger> triggers;
        try {
            // One Zabbix request covers all ids, and IOException is rethrown unchecked, so callers
            // see IllegalStateException.
            triggers = zabbix.getTriggers(
                    zabbixTriggerIds.toArray(new String[zabbixTriggerIds.size()]));
        } catch (IOException e1) {
            throw new IllegalStateException(e1);
        }
        // Insertion order follows dtoList, so apps with alarms become the first nodes and groups
        // in the tree.
        Map<Long, AppTriggers> appTriggersById = Maps.newLinkedHashMap();
        // 按dtoList的顺序（已告警的在前）预先建立app条目
        dtoList.forEach((dto) -> {
            Long appId = Long.parseLong(dto.appId);
            if (!appTriggersById.containsKey(appId)) {
                AppTriggers appTriggers = new AppTriggers();
                appTriggers.appId = appId;
                appTriggers.name = dto.name;
                appTriggersById.put(appId, appTriggers);
            }
        });
        triggers.forEach((trigger) -> {
            // Each returned trigger is matched back to its row by id to get its type and address,
            // then appended to its app in the order Zabbix returned the triggers.
            TriggerGraphOverviewDto dto = dtoByTriggerId.get(trigger.getTriggerid());
            Long appId = Long.parseLong(dto.appId);
            AppTriggers appTriggers = appTriggersById.get(appId);
            // 把一个trigger对象转换成trigger的模型
            TriggerOverviewElement.TriggerInfo info = new TriggerOverviewElement.TriggerInfo();
            info.status = resolveStatus(trigger);
            info.description = descriptionResolver.describe(dto.type, info.status,
                    trigger.getDescription());
            info.url = dto.address;
            appTriggers.triggers.add(info);
        });

        //顺带着检查是不是有人删除了trigger
        Set<String> missingTriggerIds = Sets.newHashSet(zabbixTriggerIds);
        // Ids that were requested but not returned stay in the set; because it is a set, each
        // missing id is handled once even if it was requested twice.
        triggers.forEach((trigger) -> {
            missingTriggerIds.remove(trigger.getTriggerid());
        });
        missingTriggerIds.forEach((triggerId) -> {
            TriggerGraphOverviewDto dto = dtoByTriggerId.get(triggerId);
            Long appId = Long.parseLong(dto.appId);
            AppTriggers appTriggers = appTriggersById.get(appId);
            // 把一个trigger对象转换成trigger的模型
            TriggerOverviewElement.TriggerInfo info = new TriggerOverviewElement.TriggerInfo();
            // A missing trigger is shown as NA, and its text comes only from the resolver's NA
            // message, since there is no Zabbix description to fall back on.
            info.status = TriggerInfo.Status.NA;
            info.description = descriptionResolver.describe(dto.type, info.status, "");
            info.url = dto.address;
            appTriggers.triggers.add(info);
        });
        //把trigger组装成node
        List<TriggerOverviewElement> roots = Lists.newLinkedList();
        // 拿到node的app的信息
        Map<Long, AppIdAndGroupDto> appGroupInfos = groupInfoProvider.getAppGroupInfos(appIds);
        Collection<AppTriggers> appTriggersList = appTriggersById.values();
        // 新建一个存储group信息的map
        HashMap<Long, TriggerOverviewElement> groupElements = Maps.newHashMap();
        // Example: apps 1 and 2 in group 5 and app 3 with no group give roots [GROUP 5 {1, 2},
        // NODE 3]; each group sits at the position of its first app.
        appTriggersList.forEach((appTriggers) -> {
            AppIdAndGroupDto group = appGroupInfos.get(appTriggers.appId);
            TriggerOverviewElement newElement = new TriggerOverviewElement();
            newElement.targetName = appTriggers.name;
            newElement.triggers = appTriggers.triggers
                    .toArray(new TriggerOverviewElement.TriggerInfo[appTriggers.triggers.size()]);
            newElement.type = "NODE";
            // A null group means getAppGroupInfos returned no entry for this app.
            if (group != null) {
                TriggerOverviewElement groupElement = groupElements.get(group.groupId);
                if (groupElement == null) {
                    groupElement = new TriggerOverviewElement();
                    // 如果存在group，就需要把app放进去 所以要先创建一个list
                    groupElement.children = Lists.newArrayList();
                    groupElement.targetName = group.groupName;
                    groupElement.type = "GROUP";
                    groupElements.put(group.groupId, groupElement);
                    roots.add(groupElement);
                }
                groupElement.children.add(newElement);
            } else {
                // 没有group就直接加到根列表
                roots.add(newElement);
            }
        });

        return roots.toArray(new TriggerOverviewElement[roots.size()]);
    }

    private TriggerOverviewElement.TriggerInfo.Status resolveStatus(ZabbixTrigger trigger) {
        // A trigger that is not enabled is NA whatever its value; an enabled trigger is OK only
        // when its value equals OK, and PROBLEM for any other value.
        if (!ZabbixStatus.ENABLE.equals(trigger.getStatus())) {
            return TriggerOverviewElement.TriggerInfo.Status.NA;
        } else {
            return ZabbixTriggerValue.OK.equals(trigger.getValue())
                    ? TriggerOverviewElement.TriggerInfo.Status.OK
                    : TriggerOverviewElement.TriggerInfo.Status.PROBLEM;
        }
    }

    public void setZabbix(Zabbix zabbix) {
        this.zabbix = zabbix;
    }

    @Override
    public TriggerOverviewElement[] getElementsByUserId(long userId) {
        List<TriggerGraphOverviewDto> list = dao.queryByUserId(userId);
        return buildElements(list);
    }

    @Override
    public void insert(String zabbixTriggerId, long userId, long appId,
                       TriggerType type) {
        // The generated id links the DAO row to the operation-control record created for userId.
        long id = IdGenerator.next();
        dao.insert(id, zabbixTriggerId, appId, type);
        operationControlComponent.insert(userId, id, 1L);

    }

    @Override
    public void appRemoved(long[] appIds) {
        // Trigger ids are read before the rows are removed, because they cannot be looked up
        // afterwards; operation-control records are dropped first.
        long[] toBeRemoved = dao.getTriggerIds(appIds);
        operationControlComponent.targetRemoved(toBeRemoved);
        dao.removeByAppIds(appIds);
    }

    /**
     * A mutable holder that gathers one app's TriggerInfo entries before they are copied into an
     * element's array.
     */
    private static class AppTriggers {
        public Long appId;

        public String name;

        List<TriggerOverviewElement.TriggerInfo> triggers = Lists.newLinkedList();

    }

    /**
     * Maps an app id to its group; apps left out of the map are placed at the root of the tree.
     */
    interface GroupInfoProvider {
        Map<Long, AppIdAndGroupDto> getAppGroupInfos(List<Long> appIds);
    }

    private class GroupInfoLoader implements GroupInfoProvider {

        @Override
        public Map<Long, AppIdAndGroupDto> getAppGroupInfos(List<Long> appIds) {
            List<AppIdAndGroupDto> list = dao.getGroupInfos(appIds);
            Map<Long, AppIdAndGroupDto> toBeReturn = Maps.newHashMap();
            list.forEach(x -> {
                // A later entry for the same appId overwrites an earlier one, so each app ends up
                // in at most one group.
                toBeReturn.put(x.appId, x);
            });
            return toBeReturn;
        }
    }

    interface DescriptionResolver {
        String describe(TriggerType type, TriggerOverviewElement.TriggerInfo.Status status,
                        String zabbixDesc);
    }

    private static class DescriptionFormatter implements DescriptionResolver {
        /**
         * Only the iServer and iPortal availability types have OK and PROBLEM messages; the other
         * listed types have an NA message only, and any other pair has no entry.
         */
        private static final Map<StatusKey, MonitorMisi18nResource> descriptions = Maps
                .newHashMap();

        static {
            descriptions.put(new StatusKey(TriggerType.ISERVER_AVAILABLE, TriggerInfo.Status.OK),
                    MonitorMisi18nResource.ISERVER_NORMAL);
            descriptions.put(
                    new StatusKey(TriggerType.ISERVER_AVAILABLE, TriggerInfo.Status.PROBLEM),
                    MonitorMisi18nResource.CAN_NOT_VISIT_ISERVER);
            descriptions.put(new StatusKey(TriggerType.ISERVER_AVAILABLE, TriggerInfo.Status.NA),
                    MonitorMisi18nResource.CAN_NOT_GET_ISERVER_STATE);

            descriptions.put(new StatusKey(TriggerType.IPORTAL_AVAILABLE, TriggerInfo.Status.OK),
                    MonitorMisi18nResource.IPORTAL_NORMAL);
            descriptions.put(
                    new StatusKey(TriggerType.IPORTAL_AVAILABLE, TriggerInfo.Status.PROBLEM),
                    MonitorMisi18nResource.CAN_NOT_VISIT_IPORTAL);
            descriptions.put(new StatusKey(TriggerType.IPORTAL_AVAILABLE, TriggerInfo.Status.NA),
                    MonitorMisi18nResource.CANNOT_GET_IPORTAL_STATE);
            descriptions.put(new StatusKey(TriggerType.AppMEM, TriggerInfo.Status.NA),
                    MonitorMisi18nResource.CAN_NOT_GET_APP_MEMORY_ALARM_STATE);
            descriptions.put(new StatusKey(TriggerType.AppStatus, TriggerInfo.Status.NA),
                    MonitorMisi18nResource.CAN_NOT_GET_APP_STATE);
            descriptions.put(new StatusKey(TriggerType.AvgProcessingTime, TriggerInfo.Status.NA),
                    MonitorMisi18nResource.CAN_NOT_GET_AVERAGE_RESPONSE_TIME_ALRAM_STATE);
            descriptions.put(new StatusKey(TriggerType.CPU, TriggerInfo.Status.NA),
                    MonitorMisi18nResource.CAN_NOT_GET_SYSTEM_CPU_STATE);
            descriptions.put(new StatusKey(TriggerType.DBStatus, TriggerInfo.Status.NA),
                    MonitorMisi18nResource.CAN_NOT_GET_DATEBASE_STATE);
            descriptions.put(new StatusKey(TriggerType.OSMEM, TriggerInfo.Status.NA),
                    MonitorMisi18nResource.CAN_NOT_GET_SYSTEM_STATE);
        }

        @Override
        public String describe(TriggerType type, TriggerOverviewElement.TriggerInfo.Status status,
                               String zabbixDesc) {
            MonitorMisi18nResource resource = descriptions.get(new StatusKey(type, status));
            String format = messages.format(resource);
            // When the localized text is blank, the raw Zabbix description is used instead.
            if (StringUtils.isBlank(format)) {
                format = zabbixDesc;
            }
            return format;
        }

        private static class StatusKey {
            private String key;

            StatusKey(TriggerType type, TriggerOverviewElement.TriggerInfo.Status status) {
                // The key joins the string forms of the type and the status with an underscore, so
                // equal pairs compare equal and hash alike.
                key = type + "_" + status;
            }

            @Override
            public boolean equals(Object obj) {
                return obj instanceof StatusKey && key.equals(((StatusKey) obj).key);
            }

            @Override
            public int hashCode() {
                return key.hashCode();
            }
        }
    }
}
