/*
 * Declares application monitoring built on Zabbix host, item, trigger and history types:
 * registering apps and databases, reading metric history, managing alarms and contacts, and
 * looking up nodes. Many methods throw IOException, so callers must handle I/O failures. Apps are
 * marked creating or failed through setStatusForCreating and setStatusForFailed, which take a
 * numeric app id, while most lookups take a String id. getNodeComponent hands out a NodeComponent.
 */
package com.torrerio.imanager.components;

import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.ZabbixHost;
import com.torrerio.imanager.commontypes.AlarmHistoryInfo;
import com.torrerio.imanager.commontypes.AlarmItem;
import com.torrerio.imanager.commontypes.AppAlarmInfo;
import com.torrerio.imanager.commontypes.AppDBInfo;
import com.torrerio.imanager.commontypes.AppIdHostIdEntry;
import com.torrerio.imanager.commontypes.AppMonitoringInfo;
import com.torrerio.imanager.commontypes.ApplicationInfo;
import com.torrerio.imanager.commontypes.ContactInfo;
import com.torrerio.imanager.commontypes.DBIdHostIdEntity;
import com.torrerio.imanager.commontypes.QueryAlarmHistoryRequest;
import com.torrerio.imanager.commontypes.QueryApplicationRequest;
import com.torrerio.imanager.commontypes.QueryRequestByUser;
import com.torrerio.imanager.commontypes.ZabbixHistory;
import com.torrerio.imanager.commontypes.ZabbixHostGroupInfoiMgr;
import com.torrerio.imanager.notification.commontypes.NotificationItemEntity;
import com.torrerio.imanager.security.core.UserId;

import java.io.IOException;
import java.util.List;

public interface ServiceComponent {
    /**
     * Three entry points add an app: by owning user, by node id, or as a creating app by name.
     * Each returns a MethodResult and can throw IOException.
     */
    MethodResult addApp(AppMonitoringInfo appInfo, UserId userId) throws IOException;

    MethodResult insertApp(AppMonitoringInfo appInfo, String nodeId) throws IOException;

    MethodResult insertCreatingApp(AppMonitoringInfo appInfo, String name) throws IOException;

    void setStatusForFailed(long appId);

    void setStatusForCreating(long appId);

    void updateAppAddress(String appId, String address, String nodeId) throws IOException;

    /**
     * Receives raw file bytes and a file name for an address and returns nothing, so no outcome is
     * reported through the return value.
     */
    void installedAgent(String address, byte[] bytes, String fileName);

    MethodResult configAppMonitoring(String appId) throws IOException;

    Page<ApplicationInfo> queryApp(QueryApplicationRequest queryApplicationRequest);

    Page<ApplicationInfo> queryAllApps(QueryApplicationRequest queryApplicationRequest);

    AppMonitoringInfo getAppById(String id);

    BatchOperationResult removeApp(String[] ids) throws IOException;

    /**
     * The one-argument removeApp has no isAdmin flag; this overload lets the caller state admin
     * rights explicitly.
     */
    BatchOperationResult removeApp(String[] ids, boolean isAdmin) throws IOException;

    /**
     * Each history query comes in two forms, keyed by node id or by monitoring host id, with a
     * pair of long values bounding the range.
     */
    List<ZabbixHistory> queryHistorybyDateRange(String nodeId, String itemKey, long startDate, long endDate) throws IOException;

    List<ZabbixHistory> queryHistorybyDateRangeWithHostid(String hostId, String itemKey, long startDate, long endDate) throws IOException;

    /**
     * Same node-id and host-id pairing as the history queries, but returns a single latest
     * ZabbixHistory instead of a list.
     */
    ZabbixHistory queryCurrent(String nodeId, String itemKey) throws IOException;

    ZabbixHistory queryCurrentWithHostId(String hostId, String itemKey) throws IOException;

    MethodResult addAlarm(AlarmItem alarmItem, UserId userId) throws IOException;

    void updateAlarm(String triggerId, AlarmItem alarmItem) throws IOException;

    void enableAlarm(String id) throws IOException;

    void disableAlarm(String id) throws IOException;

    BatchOperationResult removeAlarm(String[] ids) throws IOException;

    Page<AppAlarmInfo> getAlarms(QueryRequestByUser queryRequest) throws IOException;

    List<NotificationItemEntity> getProblemAlarm(int timeSinceFailure) throws IOException;

    Page<AlarmHistoryInfo> getAlarmHistoryInfo(QueryAlarmHistoryRequest queryAlarmHistoryRequest);

    List<AppIdHostIdEntry> getHostIds(String[] ids);

    List<DBIdHostIdEntity> getDBHostIds(String[] dbIds);

    Page<AppDBInfo> getDatabases(QueryRequestByUser queryRequestByUser);

    AppDBInfo getDatabaseById(String dbIds);

    /**
     * Returns a String and takes an int id in addition to the AppDBInfo, unlike the other add
     * methods, which return MethodResult.
     */
    String addDatabase(AppDBInfo appDBInfo, int id) throws IOException;

    BatchOperationResult removeDatabase(String[] ids);

    AppAlarmInfo getAlarm(String alarmId);

    NodeInfo getNodeInfo(String nodeid);

    List<ZabbixHost> getHosts(boolean enabled, int groupId);

    List<ZabbixHostGroupInfoiMgr> getHostGroups(String[] ids);

    void sendTestEmail(String[] recipient);

    MethodResult addContact(ContactInfo contactInfo, UserId userName) throws IOException;

    Page<ContactInfo> getContactsByUserId(QueryRequest queryRequest, int userId);

    Page<ContactInfo> getContacts(QueryRequest queryRequest);

    ContactInfo getContact(String id);

    void deletedContacts(String[] ids);

    void updateContact(ContactInfo record);

    /**
     * Takes an admin flag and a numeric user id instead of a QueryRequest, so callers cannot pass
     * paging or filter options.
     */
    Page<NodeInfo> queryNode(boolean isAdministrator, int userId);

    NodeComponent getNodeComponent();

    List<AppAlarmInfo> getTriggeredAlarms(String[] appIds);
}
