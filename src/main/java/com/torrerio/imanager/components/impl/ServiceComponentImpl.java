/*
 * Registers monitored applications and their databases, builds the Zabbix hosts and triggers that
 * watch them, and serves the alarm, contact, host and node queries built on that data. Adding an
 * app runs in two phases, and the order matters. saveApp writes the application, database,
 * ownership and JMX-port rows first. createMonitoringHosts then reads those rows back, creates or
 * reuses an agent host and an app host in Zabbix, and links them to the app. Removal runs in the
 * reverse order: Zabbix objects are deleted per app, and the database rows go in bulk afterwards,
 * only for the apps whose Zabbix cleanup finished. Visibility for non-admin users comes from their
 * department and every descendant department. Otherwise it comes from per-user DAO queries.
 */
package com.torrerio.imanager.components.impl;

import com.alibaba.fastjson.JSON;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Ports;
import com.google.common.base.CharMatcher;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.ibase.util.function.Promise;
import com.torrerio.icloud.api.Node;
import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.DepartmentInfo;
import com.torrerio.icloud.commontypes.DockerConfig;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.OperationResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.PlatformType;
import com.torrerio.icloud.commontypes.ProductInfo;
import com.torrerio.icloud.commontypes.QueryNodesRequest;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.UserInfo;
import com.torrerio.icloud.commontypes.VirtualizationSetting;
import com.torrerio.icloud.commontypes.ZabbixHost;
import com.torrerio.icloud.commontypes.ZabbixHostEntity;
import com.torrerio.icloud.commontypes.ZabbixHostGroupInfo;
import com.torrerio.icloud.commontypes.ZabbixTriggerInfo;
import com.torrerio.icloud.dao.DepartmentDao;
import com.torrerio.icloud.dao.PropertiesDao;
import com.torrerio.icloud.dao.UserDepartmentDao;
import com.torrerio.icloud.impl.PropertiesHelper;
import com.torrerio.imanager.commontypes.AlarmHistoryInfo;
import com.torrerio.imanager.commontypes.AlarmItem;
import com.torrerio.imanager.commontypes.AlarmType;
import com.torrerio.imanager.commontypes.AppAlarmInfo;
import com.torrerio.imanager.commontypes.AppDBInfo;
import com.torrerio.imanager.commontypes.AppEnvInfo;
import com.torrerio.imanager.commontypes.AppIdHostIdEntry;
import com.torrerio.imanager.commontypes.AppMonitoringInfo;
import com.torrerio.imanager.commontypes.ApplicationInfo;
import com.torrerio.imanager.commontypes.ContactInfo;
import com.torrerio.imanager.commontypes.CreateObjectFailedStatus;
import com.torrerio.imanager.commontypes.CreatingObjectStatus;
import com.torrerio.imanager.commontypes.DBIdHostIdEntity;
import com.torrerio.imanager.commontypes.DBType;
import com.torrerio.imanager.commontypes.InstallingAgentObjectStatus;
import com.torrerio.imanager.commontypes.NodeInfoForiMgr;
import com.torrerio.imanager.commontypes.QueryAlarmHistoryRequest;
import com.torrerio.imanager.commontypes.QueryApplicationRequest;
import com.torrerio.imanager.commontypes.QueryRequestByUser;
import com.torrerio.imanager.commontypes.TriggerOverviewElement;
import com.torrerio.imanager.commontypes.ZabbixHistory;
import com.torrerio.imanager.commontypes.ZabbixHostGroupInfoiMgr;
import com.torrerio.imanager.commontypes.ZabbixHostInfoForiMgr;
import com.torrerio.imanager.commontypes.ZabbixHostInterface;
import com.torrerio.imanager.commontypes.ZabbixHostInterfaceType;
import com.torrerio.imanager.commontypes.ZabbixHostStatus;
import com.torrerio.imanager.commontypes.ZabbixStatus;
import com.torrerio.imanager.commontypes.ZabbixTemplate;
import com.torrerio.imanager.commontypes.ZabbixTrigger;
import com.torrerio.imanager.commontypes.ZabbixTriggerPriority;
import com.torrerio.imanager.commontypes.ZabbixUserMacro;
import com.torrerio.imanager.components.CapabilitiesComponent;
import com.torrerio.imanager.components.InspectComponent;
import com.torrerio.imanager.components.MonitoringComponent;
import com.torrerio.imanager.components.NodeComponent;
import com.torrerio.imanager.components.OperationControlMisComponent;
import com.torrerio.imanager.components.ServiceComponent;
import com.torrerio.imanager.components.TriggerGraphOverviewComponent;
import com.torrerio.imanager.components.ZabbixComponent;
import com.torrerio.imanager.dao.AlarmDao;
import com.torrerio.imanager.dao.AppMonitoringDao;
import com.torrerio.imanager.dao.AppNodeDao;
import com.torrerio.imanager.dao.ApplicationDao;
import com.torrerio.imanager.dao.ContactsDao;
import com.torrerio.imanager.dao.DatabaseDao;
import com.torrerio.imanager.dao.GroupDao;
import com.torrerio.imanager.dao.UserDao;
import com.torrerio.imanager.dao.mapper.AppHostMapper;
import com.torrerio.imanager.dao.mapper.JMXPortsMapper;
import com.torrerio.imanager.dao.mapper.ObjectStatusMapper;
import com.torrerio.imanager.docker.PowerfulDocker;
import com.torrerio.imanager.impl.resource.MonitorMisi18nResource;
import com.torrerio.imanager.monitor.database.DataBaseMonitorComponent;
import com.torrerio.imanager.notification.NotificationCollector;
import com.torrerio.imanager.notification.NotificationSender;
import com.torrerio.imanager.notification.commontypes.NotificationEntity;
import com.torrerio.imanager.notification.commontypes.NotificationItemEntity;
import com.torrerio.imanager.security.core.UserId;
import com.torrerio.imanager.utils.AlarmExpressionMap;
import com.torrerio.imanager.utils.IPUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class ServiceComponentImpl implements ServiceComponent {
    
    /**
     * Shared by every instance, since it is static. The batch removals log swallowed exceptions
     * through it.
     */
    private static Logger log = LoggerFactory.getLogger(ServiceComponentImpl.class);
    /**
     * Formats localized text from MonitorMisi18nResource; here it builds only the license-limit
     * message in checkLicenseLimit.
     */
    private static MessageConveyor<MonitorMisi18nResource> messageConveyor =
        new MessageConveyor<>(MonitorMisi18nResource.class);
    
    /**
     * Attached as the second fail handler in removeApp, removeAlarm and removeDatabase, so a
     * failed entry is recorded and also logged at debug level instead of stopping the batch.
     */
    private static Consumer<Exception> debugExceptionLogger = exception -> {
        log.debug(exception.getMessage(), exception);
    };
    
    /**
     * The Zabbix host group that both the agent host and the app host created in
     * createMonitoringHosts are placed in.
     */
    private static final String hostGroupName = "imanager group";
    /**
     * User macro set on the app host to the application's HTTP port; installedAgent later rewrites
     * the same macro name with the detected Tomcat port.
     */
    private static final String portMacro = "{$PORT}";
    /**
     * Prefix of the per-application Zabbix host name; the app id is appended, so each app gets its
     * own host even when it shares an address.
     */
    private static final String appHostPrefix = "SM_APP_";
    /**
     * Prefix of the machine-level agent host name; it has no app id, so apps at the same ip and
     * port share one host, which removeApp keeps until the last of them is gone.
     */
    private static final String hostPrefix = "SM_HOST_";
    private static final String windowsTemplateName = "SuperMap Host Windows Template";
    private static final String linuxTemplateName = "SuperMap Host Linux Template";
    private static final String tomcatTemplateName = "SuperMap Tomcat Template";
    /**
     * Port put on every agent-type interface; the JMX interface instead gets the port allocated
     * per app.
     */
    private static final String agentPort = "10050";
    /**
     * Proxy looked up by this name and attached to new hosts only on the Docker platform when the
     * app is bound to a node.
     */
    private static final String proxyName = "iManager Proxy";
    /**
     * Items read from the machine-level agent host rather than the app host;
     * queryHistorybyDateRange and queryCurrent switch on membership here.
     */
    private static final Set<String> hostItemNames = Sets.newHashSet("M_SysCPU", "M_SysMemTotal", "M_SysMemUsed");
    /**
     * Alarm types whose trigger expressions reference the agent host; all other types reference
     * the app host (see resolveAlarmHostId).
     */
    private static final Set<AlarmType> hostAlarmTypes = Sets.newHashSet(AlarmType.CPU, AlarmType.OSMEM);
    
    private ApplicationDao applicationDao;
    private AppMonitoringDao appMonitoringDao;
    private AlarmDao alarmDao;
    private UserDao userDao;
    private MonitoringComponent monitoringComponent;
    private DatabaseDao databaseDao;
    private AppNodeDao appNodeDao;
    private GroupDao groupDao;
    private Node node;
    private ZabbixComponent zabbixComponent;
    private UserDepartmentDao userDepartmentDao;
    private DepartmentDao departmentDao;
    private DataBaseMonitorComponent dataBaseMonitorComponent;
    private NodeComponent nodeComponent;
    private AppHostMapper appHostMapper;
    private CapabilitiesComponent capabilitiesComponent;
    private NotificationSender notificationSender;
    private ContactsDao contactsDao;
    private TriggerGraphOverviewComponent triggerGraphOverviewComponent;
    private PropertiesDao propertiesDao;
    private OperationControlMisComponent operationControlComponent;
    private ObjectStatusMapper objectStatusMapper;
    private InspectComponent inspectComponent;
    private NotificationCollector notificationCollector;
    private PowerfulDocker powerfulDocker;
    private JMXPortsMapper jmxPortsMapper;
    
    public void setPowerfulDocker(PowerfulDocker powerfulDocker) {
        this.powerfulDocker = powerfulDocker;
    }
    
    public void setNotificationCollector(NotificationCollector notificationCollector) {
        this.notificationCollector = notificationCollector;
    }
    
    public void setInspectComponent(InspectComponent inspectComponent) {
        this.inspectComponent = inspectComponent;
    }
    
    public void setOperationControlMisComponent(OperationControlMisComponent value) {
        operationControlComponent = value;
    }
    
    public void setObjectStatusMapper(ObjectStatusMapper value) {
        objectStatusMapper = value;
    }
    
    public void setPropertiesDao(PropertiesDao propertiesDao) {
        this.propertiesDao = propertiesDao;
    }
    
    public void setTriggerGraphOverviewComponent(TriggerGraphOverviewComponent value) {
        triggerGraphOverviewComponent = value;
    }
    
    public void setApplicationDao(ApplicationDao applicationDao) {
        this.applicationDao = applicationDao;
    }
    
    public void setAppMonitoringDao(AppMonitoringDao appMonitoringDao) {
        this.appMonitoringDao = appMonitoringDao;
    }
    
    public void setAlarmDao(AlarmDao alarmDao) {
        this.alarmDao = alarmDao;
    }
    
    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }
    
    public void setMonitoringComponent(MonitoringComponent monitoringComponent) {
        this.monitoringComponent = monitoringComponent;
    }
    
    public void setDatabaseDao(DatabaseDao databaseDao) {
        this.databaseDao = databaseDao;
    }
    
    public void setAppNodeDao(AppNodeDao appNodeDao) {
        this.appNodeDao = appNodeDao;
    }
    
    public void setGroupDao(GroupDao groupDao) {
        this.groupDao = groupDao;
    }
    
    public void setNode(Node node) {
        this.node = node;
    }
    
    public void setDepartmentDao(DepartmentDao departmentDao) {
        this.departmentDao = departmentDao;
    }
    
    public void setZabbixComponent(ZabbixComponent zabbixComponent) {
        this.zabbixComponent = zabbixComponent;
    }
    
    public void setUserDepartmentDao(UserDepartmentDao userDepartmentDao) {
        this.userDepartmentDao = userDepartmentDao;
    }
    
    public void setDataBaseMonitorComponent(DataBaseMonitorComponent dataBaseMonitorComponent) {
        this.dataBaseMonitorComponent = dataBaseMonitorComponent;
    }
    
    public void setNodeComponent(NodeComponent nodeComponent) {
        this.nodeComponent = nodeComponent;
    }
    
    public void setCapabilitiesComponent(CapabilitiesComponent capabilitiesComponent) {
        this.capabilitiesComponent = capabilitiesComponent;
    }
    
    public void setAppHostMapper(AppHostMapper appHostMapper) {
        this.appHostMapper = appHostMapper;
    }
    
    public void setNotificationSender(NotificationSender notificationSender) {
        this.notificationSender = notificationSender;
    }
    
    public void setContactsDao(ContactsDao contactsDao) {
        this.contactsDao = contactsDao;
    }
    
    /**
     * Validated path used for new apps. saveApp checks names, address, license and databases, then
     * the app gets an installing-agent status that installedAgent clears. Last, the Zabbix hosts
     * are built. Under Spring's default rules, a RuntimeException such as a failed Preconditions
     * check rolls the inserts back, but a checked IOException does not.
     */
    @Override
    @Transactional
    public MethodResult addApp(AppMonitoringInfo appInfo, UserId userId) throws IOException {
        MethodResult result = saveApp(appInfo, true, userId.value);
        if (result.isSucceed) {
            // resultId is String.valueOf of the generated id, so parseLong cannot fail here.
            objectStatusMapper.insertIfAbsent(Long.parseLong(result.resultId), InstallingAgentObjectStatus.INSTANCE);
            createMonitoringHosts(result.resultId, IPUtil.getIP(appInfo.address));
        }
        return result;
    }
    
    /**
     * Unvalidated path: no name, address or license checks, and the owner is resolved from the
     * user name. Hosts are created only when an address is given, which matches saveApp reserving
     * a JMX port only in that case; createMonitoringHosts needs that port.
     */
    @Override
    public MethodResult insertApp(AppMonitoringInfo appInfo, String userName) throws IOException {
        MethodResult result = saveApp(appInfo, false, userDao.getUserByName(userName).id);
        if (StringUtils.isNotEmpty(appInfo.address) && result.isSucceed) {
            createMonitoringHosts(result.resultId, IPUtil.getIP(appInfo.address));
        }
        return result;
    }
    
    @Override
    @Transactional
    public MethodResult insertCreatingApp(AppMonitoringInfo appInfo, String userName) throws IOException {
        // Same insertion as insertApp, plus a creating status row; setStatusForFailed or
        // installedAgent later replace or clear it.
        MethodResult result = insertApp(appInfo, userName);
        if (result.isSucceed) {
            objectStatusMapper.insertIfAbsent(Long.parseLong(result.resultId), CreatingObjectStatus.INSTANCE);
        }
        return result;
    }
    
    public void setJMXPortsMapper(JMXPortsMapper value) {
        jmxPortsMapper = value;
    }
    
    /**
     * Lowest JMX port handed out for any IP. It is a static, mutable field shared by all
     * instances.
     */
    private static int basePort = 18390;
    
    /**
     * Writes the app, its databases and all ownership rows, then reserves a JMX port. Validation
     * runs first, so a duplicate or over-license app throws IllegalArgumentException before
     * anything is inserted. The returned result carries the new id as resultId, which callers
     * parse back to a long.
     */
    private MethodResult saveApp(AppMonitoringInfo appInfo, boolean needCheck, int userId) throws IOException {
        if (needCheck) {
            validateNewApp(appInfo);
        }
        MethodResult result = new MethodResult();
        long id = applicationDao.insertApp(appInfo);
        // Records the creating user against the new app in the operation-control table; each
        // database and alarm created in this class gets the same kind of row.
        operationControlComponent.insert(userId, id, 1L);
        // Databases are inserted only when the app insert returned a positive id; each one gets
        // its own control row and a user-database link.
        if (id > 0 && CollectionUtils.isNotEmpty(appInfo.dbs)) {
            List<AppDBInfo> dbInfos = appInfo.dbs;
            for (int index = 0; index < dbInfos.size(); index++) {
                dbInfos.get(index).appid = String.valueOf(appInfo.id);
                long dbid = databaseDao.insertDatabase(dbInfos.get(index));
                operationControlComponent.insert(userId, dbid, 1L);
                databaseDao.insertUserDB(dbid, userId);
            }
        }
        applicationDao.insertUserApp(userId, id);
        // The generated id is written back into appInfo before insertAppMonitor and insertRecord,
        // which both read appInfo.id.
        appInfo.id = id;
        appMonitoringDao.insertAppMonitor(appInfo);
        result.isSucceed = true;
        result.resultId = String.valueOf(id);
        String ip = IPUtil.getIP(appInfo.address);
        // The port is reserved whenever validation ran, or when an address was supplied. That is
        // exactly the set of cases in which addApp and insertApp go on to call
        // createMonitoringHosts.
        if (needCheck || StringUtils.isNotEmpty(appInfo.address)) {
            int port = allocatePort(ip);
            jmxPortsMapper.insertRecord(appInfo.id, ip, port);
        }
        return result;
    }
    
    /**
     * Clears every status row for the object and then inserts the failed status, so the failed
     * status replaces any installing or creating status rather than sitting beside it.
     */
    @Override
    @Transactional
    public void setStatusForFailed(long objectId) {
        objectStatusMapper.clearByTargetId(objectId);
        objectStatusMapper.insertIfAbsent(objectId, CreateObjectFailedStatus.INSTANCE);
    }
    
    /**
     * Same clear-then-insert step as setStatusForFailed, leaving the object in the creating state.
     */
    @Override
    @Transactional
    public void setStatusForCreating(long objectId) {
        objectStatusMapper.clearByTargetId(objectId);
        objectStatusMapper.insertIfAbsent(objectId, CreatingObjectStatus.INSTANCE);
    }
    
    /**
     * Picks the lowest free port at or above basePort among the ports already recorded for this
     * IP. No records gives 18390. Records [18390, 18391, 18393] give 18392, since the loop stops
     * below the maximum 18393. Records [18390] give 18391, one past the maximum. Records [18400]
     * give 18390, because gaps below the maximum are reused.
     */
    private int allocatePort(String ip) {
        List<Integer> records = jmxPortsMapper.selectPortsByIp(ip);
        if (records.isEmpty()) {
            return basePort;
        }
        // Sorting puts the largest recorded port at the end of the list, where max is read from.
        Collections.sort(records);
        int initial = basePort;
        int max = records.get(records.size() - 1);
        for (int port = initial; port < max; port++) {
            if (!records.contains(port)) {
                return port;
            }
        }
        return max + 1;
    }
    
    /**
     * Creates or reuses the two Zabbix hosts for an app and wires everything that depends on them.
     * The agent host carries the machine-level template. The app host carries the Tomcat template,
     * the port macro and an extra JMX interface. Then database monitors are added, the app-host id
     * is stored, and the app is registered with the iCloud-side Zabbix component and the trigger
     * overview. The app row and its JMX port record must already exist.
     */
    private void createMonitoringHosts(String appid, String ip) throws IOException {
        AppMonitoringInfo app = applicationDao.selectAppById(appid);
        boolean isIP;
        try {
            // An IPv4 literal resolves to itself, so the string compares equal. A hostname
            // resolves to a different address string, and an unresolvable name throws; both cases
            // are treated as DNS names.
            isIP = Inet4Address.getByName(ip).getHostAddress().equals(ip);
        } catch (UnknownHostException e) {
            isIP = false;
        }
        
        // Chosen once, so the agent and JMX interfaces both get the value as an ip or both get it
        // as a dns entry.
        Function<ZabbixHostInterface, Void> setIPMethod;
        if (isIP) {
            setIPMethod = hostInterface -> {
                hostInterface.setIp(ip);
                return null;
            };
        } else {
            setIPMethod = hostInterface -> {
                hostInterface.setDns(ip);
                return null;
            };
        }
        
        String hostname = IPUtil.getIPAndPort(app.address);
        String host = hostname.replace(':', '_');
        String hostTempName = hostPrefix + host.replace(".", "_");
        String appHostTempName = appHostPrefix + host.replace(".", "_").replace(":", "_") + "_" + appid;
        // 创建 host
        ZabbixHostInterface hostInterface = new ZabbixHostInterface();
        setIPMethod.apply(hostInterface);
        hostInterface.setPort(agentPort);
        hostInterface.setType(ZabbixHostInterfaceType.AGENT);
        // create jmx interface
        Integer jmxPort = jmxPortsMapper.selectPort(app.id);
        // Fails with IllegalStateException when saveApp or updateAppAddress did not reserve a JMX
        // port for this app.
        Preconditions.checkState(jmxPort != null, "jmxPort is null. appId:%s", app.id);
        ZabbixHostInterface jmxInterface = new ZabbixHostInterface();
        setIPMethod.apply(jmxInterface);
        jmxInterface.setPort(String.valueOf(jmxPort));
        jmxInterface.setType(ZabbixHostInterfaceType.JMX);
        
        AppMonitoringInfo monitoringInfo = appMonitoringDao.selectAppMonitor(appid);
        // Any system value other than windows, in any letter case, including null, selects the
        // Linux host template.
        String hostTemplateName = StringUtils.equalsIgnoreCase(monitoringInfo.system,
            "windows") ? windowsTemplateName : linuxTemplateName;
        ZabbixTemplate template = monitoringComponent.geTemplate(hostTemplateName);
        // An existing host with the same technical name is reused rather than created again, which
        // is how several apps at one address share a single agent host.
        String hostId = monitoringComponent.getHostId(hostTempName);
        String proxyId = null;
        // A proxy is used only when the platformType property names DOCKER and the app is bound to
        // a node; in every other case proxyId stays null.
        if (StringUtils.equalsIgnoreCase(PlatformType.DOCKER.name(), propertiesDao.selectProperty("platformType"))) {
            String nodeid = appNodeDao.getNodeId(appid);
            proxyId = StringUtils.isEmpty(nodeid) ? null : monitoringComponent.getZabbixProxyId(proxyName);
        }
        if (StringUtils.isEmpty(hostId)) {
            hostId = monitoringComponent.createHost(hostTempName,
                ZabbixHostStatus.MONITORED,
                hostGroupName,
                Lists.newArrayList(hostInterface),
                Lists.newArrayList(template),
                null,
                proxyId);
        }
        
        // The app-to-agent-host link is what removeApp counts to decide whether the shared agent
        // host can be deleted.
        appHostMapper.insertAppHost(appid, hostId);
        
        // host 对应 tomcat
        ZabbixTemplate tomcatTemplate = monitoringComponent.geTemplate(tomcatTemplateName);
        ZabbixUserMacro zabbixUserMacro = new ZabbixUserMacro();
        zabbixUserMacro.setMacro(portMacro);
        zabbixUserMacro.setValue(IPUtil.getPort(app.address));
        
        // The app host's name includes the app id, so this normally creates a new host; an
        // existing one is reused as it is, without updating its interfaces or macro.
        String appHostId = monitoringComponent.getHostId(appHostTempName);
        if (StringUtils.isEmpty(appHostId)) {
            appHostId = monitoringComponent.
                createHost(appHostTempName,
                    ZabbixHostStatus.MONITORED,
                    hostGroupName,
                    Lists.newArrayList(hostInterface, jmxInterface),
                    Lists.newArrayList(tomcatTemplate),
                    Lists.newArrayList(zabbixUserMacro),
                    proxyId);
        }
        
        //添加数据库监控
        for (int index = 0; index < app.dbs.size(); index++) {
            String dbHost = dataBaseMonitorComponent.addDataBaseMonitor(app.dbs.get(index));
            databaseDao.updateDatabaseHostId(String.valueOf(app.dbs.get(index).id), dbHost);
        }
        
        appMonitoringDao.updateAppHostid(Long.valueOf(appid), appHostId);
        
        // Registers the app with the iCloud-side Zabbix component, then the overview component.
        // Any type other than the exact string iServer is treated as a portal, both for the
        // resource type and for the availability trigger type.
        String userId = applicationDao.getUserIdByAppId(appid);
        boolean addIServer = app.type.equals("iServer");
        NodeInfo nodeInfo = new NodeInfo();
        nodeInfo.resourceType = addIServer ? "SERVER" : "PORTAL";
        ProductInfo productInfo = new ProductInfo();
        productInfo.name = app.type;
        productInfo.address = app.address;
        String newHostId = zabbixComponent.createHostsForICloud(nodeInfo,
            appid, IPUtil.getIP(app.address), IPUtil.getPort(app.address), productInfo);
        triggerGraphOverviewComponent.insert(newHostId, Long.valueOf(userId), Long.valueOf(appid),
            addIServer ? TriggerOverviewElement.TriggerType.ISERVER_AVAILABLE
                : TriggerOverviewElement.TriggerType.IPORTAL_AVAILABLE);
    }
    
    /**
     * Throws IllegalArgumentException through Preconditions in several cases. The address must
     * yield a non-blank IP. The name must not match any node name or existing app name, ignoring
     * case. No existing app may have the same ip and port. Each new database's ip and port must be
     * unused. The license limit for the app type must also not be reached.
     */
    private void validateNewApp(AppMonitoringInfo appInfo) {
        String ip = IPUtil.getIP(appInfo.address);
        Preconditions.checkArgument(StringUtils.isNotBlank(ip), "URL invalid or unreachable");
        String port = IPUtil.getPort(appInfo.address);
        QueryNodesRequest request = new QueryNodesRequest();
        request.userName = null;
        // pageSize -1 is the value this class passes whenever it wants every record instead of one
        // page.
        request.pageSize = -1;
        Page<NodeInfo> nodes = node.queryNodes(request);
        if (nodes != null && nodes.getList() != null) {
            for (NodeInfo nodeInfo : nodes.getList()) {
                Preconditions.checkArgument(!StringUtils.equalsIgnoreCase(nodeInfo.nodeName, appInfo.name),
                    "Name(%s) already exist", appInfo.name);
            }
        }
        
        boolean database = appInfo.dbs != null && appInfo.dbs.size() > 0;
        
        List<AppDBInfo> dbInfoList = Lists.newArrayList();
        
        // Passing null selects the apps without a request filter; the license, duplicate-name and
        // address checks all run against this list. When the page or its list is null, every one
        // of those checks is skipped.
        Page<ApplicationInfo> apps = applicationDao.selectApps(null);
        boolean ipPortExist = false;
        if (apps != null && apps.getList() != null) {
            
            checkLicenseLimit(apps, appInfo);
            
            for (ApplicationInfo info : apps.getList()) {
                Preconditions.checkArgument(!StringUtils.equalsIgnoreCase(info.name, appInfo.name),
                    "Name(%s) already exist", appInfo.name);
                // Once a match is found the flag stays true, but the loop keeps going so the
                // duplicate-name check still covers every app.
                if (!ipPortExist) {
                    ipPortExist = StringUtils.equalsIgnoreCase(IPUtil.getIP(info.address), ip)
                        && StringUtils.equalsIgnoreCase(IPUtil.getPort(info.address), port);
                }
                if (database && info.dbs != null) {
                    dbInfoList.addAll(info.dbs);
                }
            }
            Preconditions.checkArgument(!ipPortExist, "IP(%s) or Port(%s) already exist", ip, port);
            
            if (database) {
                for (AppDBInfo dbInfo : appInfo.dbs) {
                    Preconditions.checkArgument(!databaseDao.checkExist(dbInfo.ip, dbInfo.port),
                        "DataBase(ip:%s port:%s) already exist", dbInfo.ip, dbInfo.port);
                }
            }
        }
        
    }
    
    /**
     * Counts existing apps of the same type, ignoring case, and rejects the new app once the
     * licensed number is reached. Only iServer and iPortal are limited; other types keep -1 and
     * pass. For example, with addiServerNum 2 and two iServer apps, existNum 2 < 2 fails and the
     * localized limit message is thrown.
     */
    private void checkLicenseLimit(Page<ApplicationInfo> existedApps, AppMonitoringInfo appInfo) {
        Map<String, Integer> licLimit = capabilitiesComponent.getLicLimit();
        
        int appNumLimit = -1;
        if (StringUtils.equalsIgnoreCase(appInfo.type, "iServer")) {
            appNumLimit = (Integer) licLimit.get("addiServerNum");
        } else if (StringUtils.equalsIgnoreCase(appInfo.type, "iPortal")) {
            appNumLimit = (Integer) licLimit.get("addiPortalNum");
        }
        
        if (appNumLimit != -1) {
            int existNum = 0;
            for (ApplicationInfo application : existedApps.getList()) {
                if (StringUtils.equalsIgnoreCase(application.type, appInfo.type)) {
                    existNum++;
                }
            }
            
            Preconditions.checkArgument(existNum < appNumLimit,
                messageConveyor.format(MonitorMisi18nResource.LICENSE_LIMIT_ADD, appInfo.type, appNumLimit));
        }
    }
    
    /**
     * Succeeds only when the app row reports an installed agent; otherwise it returns a failed
     * result with an explanatory message and changes nothing.
     */
    @Override
    public MethodResult configAppMonitoring(String appid) throws IOException {
        MethodResult result = new MethodResult(true);
        if (!applicationDao.selectAppById(appid).hasAgent) {
            result.isSucceed = false;
            result.msg = "Agent is not installed yet.";
            return result;
        }
        return result;
    }
    
    @Override
    public BatchOperationResult removeApp(String[] appids) throws IOException {
        return removeApp(appids, true);
    }
    
    /**
     * Phase one runs per app inside Promise.call: it deletes the app host, the agent host when no
     * other app uses it, the database monitors, and the iCloud-side registration. An app whose
     * phase ends in an exception goes into failures with the message Non-existent. Phase two then
     * removes the table rows in bulk, but only for the ids that reached the end of phase one.
     */
    @Override
    public BatchOperationResult removeApp(String[] appids, boolean deleteVM) throws IOException {
        List<String> deleteids = Lists.newArrayList();
        List<String> dbids = Lists.newArrayList();
        BatchOperationResult result = new BatchOperationResult();
        List<OperationResult> successList = Lists.newArrayList();
        List<OperationResult> failList = Lists.newArrayList();
        List<ApplicationInfo> appInfos = applicationDao.selectAppsByIds(appids);
        
        for (ApplicationInfo appInfo : appInfos) {
            Promise.call(() -> {
                AppMonitoringInfo appMonitorInfo = applicationDao.selectAppById(String.valueOf(appInfo.id));
                if (appMonitorInfo != null) {
                    String appHostId = appMonitorInfo.hostid;
                    if (StringUtils.isNotEmpty(appHostId)) {
                        try {
                            // Host deletion errors are logged and ignored, so a host already
                            // missing from Zabbix does not block the rest of the cleanup.
                            monitoringComponent.deleteHost(appHostId);
                        } catch (Exception e) {
                            log.debug(e.getMessage(), e);
                        }
                    }
                    String agentHostId = appHostMapper.selectHostByAppId(String.valueOf(appInfo.id));
                    //附加判断 同一host是否有其他app
                    if (StringUtils.isNotBlank(agentHostId) &&
                        appHostMapper.selectHostIdCount(agentHostId) <= 1) {
                        try {
                            monitoringComponent.deleteHost(agentHostId);
                        } catch (Exception e) {
                            log.debug(e.getMessage(), e);
                        }
                    }
                    if (appMonitorInfo.dbs != null) {
                        for (int index = 0; index < appMonitorInfo.dbs.size(); index++) {
                            dbids.add(String.valueOf(appMonitorInfo.dbs.get(index).id));
                            dataBaseMonitorComponent.removeDataBaseMonitor(appMonitorInfo.dbs.get(index).hostid);
                        }
                    }
                }
                removeAppFromZabbix(appInfo);
                OperationResult opResult = new OperationResult();
                opResult.id = String.valueOf(appInfo.id);
                opResult.name = appInfo.name;
                successList.add(opResult);
                deleteids.add(opResult.id);
            }).fail(exception -> {
                OperationResult opResult = new OperationResult();
                opResult.id = String.valueOf(appInfo.id);
                opResult.msg = "Non-existent";
                failList.add(opResult);
            }).fail(debugExceptionLogger);
        }
        
        // Skipped entirely when no app succeeded, so a batch where every entry failed leaves all
        // rows in place.
        if (!deleteids.isEmpty()) {
            String[] ids = deleteids.toArray(new String[deleteids.size()]);
            appMonitoringDao.deleteAppMonitor(ids);
            alarmDao.deleteAlarmByAppids(ids);
            jmxPortsMapper.deleteByIds(deleteids);
            applicationDao.delete(ids);
            appHostMapper.deleteAppHost(ids);
            groupDao.deleteMembersByAppIds(deleteids);
            inspectComponent.deleteApps(deleteids);
            long[] targetIds = new long[deleteids.size()];
            for (int index = 0; index < deleteids.size(); index++) {
                targetIds[index] = Long.valueOf(deleteids.get(index));
            }
            objectStatusMapper.clearByTargetIds(targetIds);
            triggerGraphOverviewComponent.appRemoved(targetIds);
            operationControlComponent.targetRemoved(targetIds);
            
            List<String> nodeids = appNodeDao.getNodeIds(ids);
            if (CollectionUtils.isNotEmpty(nodeids)) {
                // Bound nodes are deleted only when deleteVM is true, but the app-node links are
                // removed either way.
                if (deleteVM) {
                    nodeComponent.delete(nodeids.toArray(new String[nodeids.size()]));
                }
                appNodeDao.deleteAppNode(ids);
            }
            
            // updateDatabaseAppId runs before removeDatabase because removeDatabase refuses any
            // database whose appid is still set.
            if (CollectionUtils.isNotEmpty(dbids)) {
                databaseDao.updateDatabaseAppId(deleteids.toArray(new String[0]));
                removeDatabase(dbids.toArray(new String[0]));
            }
        }
        result.isSucceed = true;
        result.success = successList;
        result.failures = failList;
        return result;
    }
    
    /**
     * Uses the same rule as createMonitoringHosts: the exact string iServer maps to SERVER and
     * every other type to PORTAL.
     */
    private void removeAppFromZabbix(ApplicationInfo appInfo) {
        NodeInfo nodeInfo = new NodeInfo();
        nodeInfo.resourceType = appInfo.type.equals("iServer") ? "SERVER" : "PORTAL";
        zabbixComponent.removeFromZabbixForICloud(nodeInfo, String.valueOf(appInfo.id));
    }
    
    /**
     * A user with a department id other than 0 sees the apps of every member of that department
     * and of all its descendant departments, gathered without paging, with total set to the list
     * size. A user with department id 0 gets the DAO's paged query for the request.
     */
    @Override
    public Page<ApplicationInfo> queryApp(QueryApplicationRequest param) {
        Page<ApplicationInfo> page = new Page<>();
        String userName = userDao.getUserNameById(String.valueOf(param.userId));
        int userDepartmentId = userDepartmentDao.getDepartmentId(userName);
        if (userDepartmentId != 0) {
            List<ApplicationInfo> list = getAppsByDepartment(userDepartmentId, param.type);
            Set<Integer> allSubDepartmentIds = getSubDepartmentIds(userDepartmentId);
            allSubDepartmentIds.forEach(id -> list.addAll(getAppsByDepartment(id, param.type)));
            page.setList(list);
            page.setTotal(list.size());
        } else {
            page = applicationDao.selectApps(param);
        }
        return page;
    }
    
    /**
     * Walks the department tree depth-first and returns the ids of every descendant, not including
     * departmentId itself. An empty set comes back for a leaf.
     */
    private Set<Integer> getSubDepartmentIds(int departmentId) {
        Set<Integer> subDepartmentIds = Sets.newHashSet();
        List<DepartmentInfo> childrenDepartments = departmentDao.selectChildrenDepartments(departmentId);
        for (DepartmentInfo department : childrenDepartments) {
            subDepartmentIds.add(department.id);
            if (departmentDao.selectChildrenDepartments(department.id).size() > 0) {
                Set<Integer> ids = getSubDepartmentIds(department.id);
                subDepartmentIds.addAll(ids);
            }
        }
        return subDepartmentIds;
    }
    
    /**
     * Runs one unpaged app query per member of the department. appType narrows the results only
     * when non-null.
     */
    private List<ApplicationInfo> getAppsByDepartment(int userDepartmentId, String appType) {
        QueryRequest queryRequest = new QueryRequest();
        queryRequest.pageSize = -1;
        Page<UserInfo> page = userDepartmentDao.selectMembersByDepartmentId(userDepartmentId, queryRequest);
        List<UserInfo> userInfoList = page.getList();
        List<ApplicationInfo> applicationInfoList = Lists.newArrayList();
        for (UserInfo userInfo : userInfoList) {
            QueryApplicationRequest param = new QueryApplicationRequest();
            param.pageSize = -1;
            param.userId = userInfo.id;
            if (appType != null) {
                param.type = appType;
            }
            Page<ApplicationInfo> appPage = applicationDao.selectApps(param);
            applicationInfoList.addAll(appPage.getList());
        }
        return applicationInfoList;
    }
    
    /**
     * Admins get every node. Non-admins with a department get the nodes owned by members of it and
     * of all descendant departments, collected into a set. Users with department id 0 get their
     * own nodes.
     */
    @Override
    public Page<NodeInfo> queryNode(boolean isAdmin, int userId) {
        QueryRequest param = new QueryRequest();
        param.pageSize = -1;
        if (isAdmin) {
            return nodeComponent.getAllNodes(null, param);
        } else {
            String userName = userDao.getUserNameById(String.valueOf(userId));
            int userDepartmentId = userDepartmentDao.getDepartmentId(userName);
            Page<NodeInfo> page = new Page<>();
            if (userDepartmentId != 0) {
                Set<NodeInfo> list = getNodesByDepartment(userDepartmentId);
                Set<Integer> allSubDepartmentIds = getSubDepartmentIds(userDepartmentId);
                allSubDepartmentIds.forEach(id -> list.addAll(getNodesByDepartment(id)));
                page.setList(Lists.newArrayList(list));
                page.setTotal(list.size());
            } else {
                page = nodeComponent.getAllNodes(userName, param);
            }
            
            return page;
        }
    }
    
    /**
     * Nodes are gathered per member name into a HashSet, so a node returned for more than one
     * member collapses into one entry as far as NodeInfo's equality allows.
     */
    private Set<NodeInfo> getNodesByDepartment(int userDepartmentId) {
        QueryRequest queryRequest = new QueryRequest();
        queryRequest.pageSize = -1;
        Page<UserInfo> page = userDepartmentDao.selectMembersByDepartmentId(userDepartmentId, queryRequest);
        List<UserInfo> userInfoList = page.getList();
        Set<NodeInfo> nodeInfoSet = Sets.newHashSet();
        for (UserInfo userInfo : userInfoList) {
            nodeInfoSet.addAll(nodeComponent.getAllNodes(userInfo.name, queryRequest).getList());
        }
        return nodeInfoSet;
    }
    
    @Override
    public Page<ApplicationInfo> queryAllApps(QueryApplicationRequest param) {
        Page<ApplicationInfo> page = applicationDao.selectAllApps(param);
        return page;
    }
    
    @Override
    public AppMonitoringInfo getAppById(String appId) {
        return applicationDao.selectAppById(appId);
    }
    
    /**
     * Host-level items come from the agent host linked to the app, and every other item comes from
     * the app host stored with the monitoring record.
     */
    @Override
    public List<ZabbixHistory> queryHistorybyDateRange(String appid, String itemName, long from,
        long till) throws IOException {
        String itemHostId;
        if (hostItemNames.contains(itemName)) {
            //主机监控
            itemHostId = appHostMapper.selectHostByAppId(appid);
        } else {
            //Tomcat监控
            AppMonitoringInfo info = appMonitoringDao.selectAppMonitor(appid);
            itemHostId = info.hostid;
        }
        return monitoringComponent.getHistoryDatasByDateRange(itemHostId, itemName, from, till);
    }
    
    @Override
    public List<ZabbixHistory> queryHistorybyDateRangeWithHostid(String hostid, String itemName, long from,
        long till) throws IOException {
        return monitoringComponent.getHistoryDatasByDateRange(hostid, itemName, from, till);
    }
    
    /**
     * Uses the same host choice as queryHistorybyDateRange, but returns only the item's last
     * value, wrapped in a ZabbixHistory.
     */
    @Override
    public ZabbixHistory queryCurrent(String appid, String itemName) throws IOException {
        String itemHostId;
        if (hostItemNames.contains(itemName)) {
            //主机监控
            itemHostId = appHostMapper.selectHostByAppId(appid);
        } else {
            //Tomcat监控
            AppMonitoringInfo info = appMonitoringDao.selectAppMonitor(appid);
            itemHostId = info.hostid;
        }
        ZabbixHistory history = new ZabbixHistory();
        history.setValue(monitoringComponent.getItemLastValue(itemHostId, itemName));
        return history;
    }
    
    @Override
    public ZabbixHistory queryCurrentWithHostId(String hostId, String itemName) throws IOException {
        ZabbixHistory history = new ZabbixHistory();
        history.setValue(monitoringComponent.getItemLastValue(hostId, itemName));
        return history;
    }
    
    /**
     * Fills the expression template for the alarm type with the host's technical name, the
     * threshold and the seconds, in that argument order. The template decides how they are used.
     */
    private String buildAlarmExpression(AlarmItem alarmItem) throws IOException {
        String hostId = resolveAlarmHostId(alarmItem);
        return String.format(AlarmExpressionMap.get(alarmItem.alarmType),
            hostId,
            alarmItem.alarmValue,
            alarmItem.seconds);
    }
    
    /**
     * Maps the app to a host id on the same rule as the item queries, then looks the host up,
     * because trigger expressions reference hosts by technical name, not by id.
     */
    private String resolveAlarmHostId(AlarmItem alarmItem) throws IOException {
        String hostId;
        if (hostAlarmTypes.contains(alarmItem.alarmType)) {
            //主机监控
            hostId = appHostMapper.selectHostByAppId(alarmItem.appid);
        } else {
            //Tomcat监控
            AppMonitoringInfo info = appMonitoringDao.selectAppMonitor(alarmItem.appid);
            hostId = info.hostid;
        }
        return monitoringComponent.getHost(hostId).getHost();
    }
    
    /**
     * Checks the request against all alarms, not just the caller's. It fails when the licensed
     * alarmNum is reached (-1 means unlimited). It also fails when an alarm with the same
     * description already exists, ignoring case.
     */
    private MethodResult checkAlarmLimit(AlarmItem alarmItem) {
        MethodResult result = new MethodResult();
        QueryRequestByUser queryRequestByUser = new QueryRequestByUser();
        queryRequestByUser.pageSize = -1;
        Page<AppAlarmInfo> alarmInfoPage = alarmDao.selectAlarm(queryRequestByUser);
        if (alarmInfoPage != null && alarmInfoPage.getList() != null) {
            Map<String, Integer> licLimit = capabilitiesComponent.getLicLimit();
            int alarmNumLimit = (Integer) licLimit.get("alarmNum");
            if (alarmNumLimit != -1 && alarmInfoPage.getList().size() >= alarmNumLimit) {
                result.isSucceed = false;
                result.msg = "Number limited";
                return result;
            }
            
            for (AppAlarmInfo info : alarmInfoPage.getList()) {
                if (StringUtils.equalsIgnoreCase(info.description,
                    alarmItem.description)) {
                    result.isSucceed = false;
                    result.msg = "Already exist";
                    return result;
                }
            }
        }
        result.isSucceed = true;
        return result;
    }
    
    /**
     * A DBStatus alarm creates one trigger and one alarm row per database of the app. Every other
     * type creates one trigger on the host chosen by resolveAlarmHostId. In both cases the new
     * alarm id goes into msg, and resultId is not set.
     */
    @Override
    public MethodResult addAlarm(AlarmItem alarmItem, UserId userId) throws IOException {
        
        MethodResult methodResult = checkAlarmLimit(alarmItem);
        if (!methodResult.isSucceed) {
            return methodResult;
        }
        
        // DB triggers reference each database's own monitor host and its ip and port, not the app
        // host, so the threshold and seconds are not used in the expression.
        if (AlarmType.DBStatus.equals(alarmItem.alarmType)) {
            String expression = AlarmExpressionMap.get(alarmItem.alarmType);
            List<Long> ids = Lists.newArrayList();
            AppMonitoringInfo appInfo = getAppById(alarmItem.appid);
            List<AppDBInfo> dbInfos = appInfo.dbs;
            if (dbInfos == null || dbInfos.size() == 0) {
                methodResult.isSucceed = false;
                methodResult.msg = "No DB";
                return methodResult;
            }
            
            Map<DBType, String> dbTypeMap = Maps.newLinkedHashMap();
            dbTypeMap.put(DBType.Mysql, "MySQL");
            dbTypeMap.put(DBType.Oracle, "Oracle");
            dbTypeMap.put(DBType.Mongo, "MongoDB");
            
            for (AppDBInfo dbInfo : dbInfos) {
                String hostId = monitoringComponent.getHost(dbInfo.hostid).getHost();
                String exp = String.format(expression, hostId, dbInfo.ip, dbInfo.port);
                // The request description is used as a format template. With a description of %s
                // down and a MySQL database, the stored description is MySQL down.
                String description = String.format(alarmItem.description, dbTypeMap.get(dbInfo.type));
                String triggerid = monitoringComponent.createTrigger(exp,
                    ZabbixTriggerPriority.NotClassified, ZabbixStatus.ENABLE, description);
                
                AppAlarmInfo appAlarmInfo = new AppAlarmInfo();
                appAlarmInfo.appid = alarmItem.appid;
                appAlarmInfo.triggerid = triggerid;
                appAlarmInfo.description = description;
                appAlarmInfo.enable = alarmItem.enable;
                appAlarmInfo.alarmType = alarmItem.alarmType;
                appAlarmInfo.alarmValue = alarmItem.alarmValue;
                appAlarmInfo.seconds = alarmItem.seconds;
                appAlarmInfo.silcenseTime = alarmItem.silcenseTime;
                long id = alarmDao.insertAlarm(appAlarmInfo);
                ids.add(id);
                operationControlComponent.insert(userId.value, id, 1L);
            }
            // Only the first created alarm id is returned, though every created id got its own
            // operation-control row.
            methodResult.msg = String.valueOf(ids.get(0));
            methodResult.isSucceed = true;
            return methodResult;
        }
        
        String expression = buildAlarmExpression(alarmItem);
        String triggerid = monitoringComponent.createTrigger(expression,
            ZabbixTriggerPriority.NotClassified, ZabbixStatus.ENABLE, alarmItem.description);
        
        AppAlarmInfo appAlarmInfo = new AppAlarmInfo();
        appAlarmInfo.appid = alarmItem.appid;
        appAlarmInfo.triggerid = triggerid;
        appAlarmInfo.description = alarmItem.description;
        appAlarmInfo.enable = alarmItem.enable;
        appAlarmInfo.alarmType = alarmItem.alarmType;
        appAlarmInfo.alarmValue = alarmItem.alarmValue;
        appAlarmInfo.seconds = alarmItem.seconds;
        appAlarmInfo.silcenseTime = alarmItem.silcenseTime;
        
        long id = alarmDao.insertAlarm(appAlarmInfo);
        operationControlComponent.insert(userId.value, id, 1L);
        methodResult.msg = String.valueOf(id);
        methodResult.isSucceed = true;
        return methodResult;
    }
    
    /**
     * For DBStatus only the trigger's enable state and the silence time change, and the expression
     * and description are left alone. Other types get their expression rebuilt from the new
     * values, and the trigger and the stored alarm are both rewritten.
     */
    @Override
    public void updateAlarm(String id, AlarmItem alarmItem) throws IOException {
        AppAlarmInfo appAlarmInfo = alarmDao.selectAlarmById(id);
        if (AlarmType.DBStatus.equals(alarmItem.alarmType)) {
            if (alarmItem.enable) {
                monitoringComponent.enableTrigger(appAlarmInfo.triggerid);
            } else {
                monitoringComponent.disableTrigger(appAlarmInfo.triggerid);
            }
            appAlarmInfo.enable = alarmItem.enable;
            appAlarmInfo.silcenseTime = alarmItem.silcenseTime;
            alarmDao.updateAlarm(appAlarmInfo);
            return;
        }
        
        String expression = buildAlarmExpression(alarmItem);
        ZabbixTrigger zabbixTrigger = monitoringComponent.getTrigger(appAlarmInfo.triggerid);
        zabbixTrigger.setDescription(alarmItem.description);
        zabbixTrigger.setExpression(expression);
        zabbixTrigger.setPriority(ZabbixTriggerPriority.NotClassified);
        // Trigger status follows the request's enable flag, so an update can also enable or
        // disable the alarm.
        zabbixTrigger.setStatus(ZabbixStatus.getZabbixStatus(alarmItem.enable));
        
        monitoringComponent.updateTrigger(zabbixTrigger);
        
        appAlarmInfo.enable = alarmItem.enable;
        appAlarmInfo.description = alarmItem.description;
        appAlarmInfo.alarmValue = alarmItem.alarmValue;
        appAlarmInfo.seconds = alarmItem.seconds;
        appAlarmInfo.silcenseTime = alarmItem.silcenseTime;
        alarmDao.updateAlarm(appAlarmInfo);
    }
    
    @Override
    public void enableAlarm(String id) throws IOException {
        AppAlarmInfo info = alarmDao.selectAlarmById(id);
        monitoringComponent.enableTrigger(info.triggerid);
        info.enable = true;
        alarmDao.updateAlarm(info);
    }
    
    @Override
    public void disableAlarm(String id) throws IOException {
        AppAlarmInfo info = alarmDao.selectAlarmById(id);
        monitoringComponent.disableTrigger(info.triggerid);
        info.enable = false;
        // Clearing the triggered flag here keeps a disabled alarm from still showing as triggered.
        alarmDao.resetTriggeredStatus(new String[] {info.triggerid});
        alarmDao.updateAlarm(info);
    }
    
    /**
     * Deletes each alarm's trigger inside Promise.call. Alarm rows are removed only for those
     * whose trigger deletion returned normally. Entries that ended in an exception are reported
     * with the message fail.
     */
    @Override
    public BatchOperationResult removeAlarm(String[] alarmIds) throws IOException {
        List<String> deletedIds = new ArrayList<>(Arrays.asList(alarmIds));
        List<String> failIds = Lists.newArrayList();
        BatchOperationResult result = new BatchOperationResult();
        List<OperationResult> successList = Lists.newArrayList();
        List<OperationResult> failList = Lists.newArrayList();
        List<AppAlarmInfo> appAlarmInfoList = alarmDao.selectAlarmByIds(alarmIds);
        for (AppAlarmInfo info : appAlarmInfoList) {
            Promise.call(() -> {
                monitoringComponent.deleteTrigger(info.triggerid);
                
                OperationResult opResult = new OperationResult();
                opResult.id = String.valueOf(info.id);
                opResult.name = info.description;
                successList.add(opResult);
                // Despite its name, failIds collects the ids whose trigger was deleted, and it is
                // this list that deleteAlarm receives.
                failIds.add(opResult.id);
            }).fail(exception -> {
                OperationResult opResult = new OperationResult();
                opResult.id = String.valueOf(info.id);
                opResult.msg = "fail";
                failList.add(opResult);
            }).fail(debugExceptionLogger);
            
        }
        deletedIds.removeAll(failIds);
        alarmDao.deleteAlarm(failIds.toArray(new String[failIds.size()]));
        
        // Operation-control rows are removed for every requested id, parsed with parseLong; a
        // non-numeric id throws NumberFormatException at this point.
        long[] ids = new long[alarmIds.length];
        for (int j = 0; j < alarmIds.length; j++) {
            ids[j] = Long.parseLong(alarmIds[j]);
        }
        operationControlComponent.targetRemoved(ids);
        result.isSucceed = true;
        result.success = successList;
        result.failures = failList;
        return result;
    }
    
    /**
     * Returns the collected notification contents for the user, or an empty list when the
     * collector returns null.
     */
    @Override
    public List<NotificationItemEntity> getProblemAlarm(int userId) throws IOException {
        NotificationEntity notificationEntity = notificationCollector.process(userId);
        if (notificationEntity != null) {
            return notificationEntity.contents;
        }
        return Lists.newArrayList();
    }
    
    @Override
    public Page<AlarmHistoryInfo> getAlarmHistoryInfo(QueryAlarmHistoryRequest queryRequest) {
        return alarmDao.selectAlarmHistory(queryRequest);
    }
    
    @Override
    public AppAlarmInfo getAlarm(String id) {
        return alarmDao.selectAlarmById(id);
    }
    
    @Override
    public Page<AppAlarmInfo> getAlarms(QueryRequestByUser queryRequestbyUser) throws IOException {
        return alarmDao.selectAlarm(queryRequestbyUser);
    }
    
    @Override
    public List<AppAlarmInfo> getTriggeredAlarms(String[] appids) {
        return alarmDao.selectTriggeredAlarms(appids);
    }
    
    @Override
    public List<AppIdHostIdEntry> getHostIds(String[] appIds) {
        return appMonitoringDao.queryHostIds(appIds);
    }
    
    @Override
    public List<DBIdHostIdEntity> getDBHostIds(String[] dbIds) {
        return databaseDao.selectHostIds(dbIds);
    }
    
    @Override
    public Page<AppDBInfo> getDatabases(QueryRequestByUser queryRequestbyUser) {
        return databaseDao.queryDatabases(queryRequestbyUser);
    }
    
    @Override
    public AppDBInfo getDatabaseById(String dbId) {
        return databaseDao.selectDatabaseById(dbId);
    }
    
    /**
     * Rejects a duplicate ip and port with IllegalArgumentException before inserting anything.
     * Then it writes the database row, the ownership rows and the Zabbix monitor, and stores the
     * monitor host id on the row. The result is the new id as a string.
     */
    @Override
    public String addDatabase(AppDBInfo dbInfo, int userId) throws IOException {
        if (databaseDao.checkExist(dbInfo.ip, dbInfo.port)) {
            throw new IllegalArgumentException(
                "DataBase(ip:" + dbInfo.ip + " port:" + dbInfo.port + ") already exist"
            );
        }
        long dbid = databaseDao.insertDatabase(dbInfo);
        operationControlComponent.insert(userId, dbid, 1L);
        databaseDao.insertUserDB(dbid, userId);
        String dbHost = dataBaseMonitorComponent.addDataBaseMonitor(dbInfo);
        databaseDao.updateDatabaseHostId(String.valueOf(dbid), dbHost);
        return String.valueOf(dbid);
    }
    
    /**
     * Refuses databases still linked to an app, reporting fail; app connected!. Others have their
     * monitor removed and are deleted. An id whose lookup or processing ends in an exception is
     * reported as fail.
     */
    @Override
    public BatchOperationResult removeDatabase(String[] dbIds) {
        List<String> deletedIds = new ArrayList<>(Arrays.asList(dbIds));
        List<String> failIds = Lists.newArrayList();
        BatchOperationResult result = new BatchOperationResult();
        List<OperationResult> successList = Lists.newArrayList();
        List<OperationResult> failList = Lists.newArrayList();
        for (String id : dbIds) {
            Promise.call(() -> {
                AppDBInfo appDBInfo = databaseDao.selectDatabaseById(id);
                if (StringUtils.isNotEmpty(appDBInfo.appid)) {
                    OperationResult opResult = new OperationResult();
                    opResult.id = String.valueOf(id);
                    opResult.msg = "fail; app connected!";
                    failList.add(opResult);
                } else {
                    // Monitor removal errors are dropped, so the row is still deleted when its
                    // Zabbix host is already gone.
                    try {
                        dataBaseMonitorComponent.removeDataBaseMonitor(appDBInfo.hostid);
                    } catch (Exception e) {
                        //no out put;
                    }
                    OperationResult opResult = new OperationResult();
                    opResult.id = String.valueOf(appDBInfo.id);
                    opResult.name = appDBInfo.ip + appDBInfo.port;
                    successList.add(opResult);
                    failIds.add(opResult.id);
                }
                
            }).fail(exception -> {
                OperationResult opResult = new OperationResult();
                opResult.id = String.valueOf(id);
                opResult.msg = "fail";
                failList.add(opResult);
            }).fail(debugExceptionLogger);
        }
        deletedIds.removeAll(failIds);
        databaseDao.deleteDatabases(failIds.toArray(new String[failIds.size()]));
        
        // Unlike removeAlarm, operation-control rows are removed only for the databases that were
        // actually deleted, since failIds here holds those ids.
        operationControlComponent.targetRemoved(failIds.stream().mapToLong(Long::parseLong).toArray());
        
        result.isSucceed = true;
        result.success = successList;
        result.failures = failList;
        return result;
    }
    
    /**
     * Version threshold from which installedAgent picks the NIO connector name; see
     * isNioVersionAtLeast.
     */
    private int[] nioVersion = {8, 0, 2};
    
    public void setNIOVersion(int[] version) {
        // The array is cloned, so later changes to the caller's array do not move the threshold.
        nioVersion = version.clone();
    }
    
    /**
     * Parses the agent's text report line by line. A line with iServer and Version gives the
     * version. A line with JAVA and HOME gives the Java home. A line with OS and Info appends the
     * bin/java path for Windows or other systems. It then marks the agent installed and pushes the
     * port, path, context path and connector macros to the app host. Last, it clears the app's
     * status rows.
     */
    @Override
    public void installedAgent(String appid, byte[] tomcatInfo, String tomcatPort) {
        AppEnvInfo info = new AppEnvInfo();
        try (BufferedReader reader = new BufferedReader(new StringReader(
            IOUtils.toString(tomcatInfo, Charsets.UTF_8.toString())))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("iServer") && line.contains("Version")) {
                    String[] version = line.split(":");
                    // Split on every colon; the version is the text after the first colon and
                    // before any second one.
                    info.version = version[1].trim();
                }
                if (line.contains("JAVA") && line.contains("HOME")) {
                    // The limit of 2 keeps colons in the path, so a Windows home such as C:\jdk
                    // survives whole.
                    String[] path = line.split(":", 2);
                    info.executablePath = path[1].trim();
                }
                if (line.contains("OS") && line.contains("Info")) {
                    String[] osType = line.split(":", 2);
                    if (StringUtils.containsIgnoreCase(osType[1], "Windows")) {
                        // The suffix is appended to whatever path has been read so far, so the
                        // JAVA HOME line must come before the OS Info line for the result to be a
                        // full executable path.
                        info.executablePath += "\\bin\\java.exe";
                    } else {
                        info.executablePath += "/bin/java";
                    }
                }
            }
        } catch (IOException e) {
            // A read failure is only logged; the agent is still marked installed and the macros
            // are sent with whatever fields were parsed.
            log.warn(e.getMessage(), e);
        }
        applicationDao.updateAppHasAgent(appid);
        AppMonitoringInfo appInfo = applicationDao.selectAppById(appid);
        // A missing app stops here, after the hasAgent update; no macros are sent and no status
        // rows are cleared.
        if (appInfo == null) {
            return;
        }
        // The port reported by the agent wins; the port taken from the stored address is used only
        // when none was reported.
        String port = StringUtils.isEmpty(tomcatPort) ? IPUtil.getPort(appInfo.address) : tomcatPort;
        // With the threshold 8.0.2 and port 8090, version 9.1.0 gives http-nio-8090, while version
        // 7.0 or a missing version gives http-apr-8090.
        String tomcatConnector = info.version != null && isNioVersionAtLeast(info.version)
            ? "http-nio-" + port : "http-apr-" + port;
        Map<String, String> macros = Maps.newHashMap();
        try {
            macros.put("{$PORT}", port);
            macros.put("{$PATH}", info.executablePath);
            macros.put("{$CONTEXTPATH}",
                appInfo.type.equals("iServer") ? "/iserver" : "/iportal");
            macros.put("{$TOMCATCONNECTOR}", tomcatConnector);
            monitoringComponent.updateHostMacros(appInfo.hostid, macros);
        } catch (IOException e) {
            log.warn("update macros failed." + "appid " + appid, e);
        }
        objectStatusMapper.clearByTargetId(Long.parseLong(appid));
    }
    
    /**
     * Splits on both dots and hyphens, so 8.0.2-beta becomes 8, 0, 2 and beta.
     */
    private static final Splitter versionSplitter = Splitter.on(CharMatcher.anyOf(".-"));
    
    /**
     * Compares numeric segments left to right against nioVersion; the first segment that differs
     * decides the result. Equal segments up to the shorter length count as at least. So 8.0.30 is
     * true (30 > 2), 7.9 is false and 8.0 is true. A non-numeric segment reached before a decision
     * throws NumberFormatException.
     */
    private boolean isNioVersionAtLeast(String version) {
        List<String> strs = versionSplitter.splitToList(version);
        
        int cnt = Math.min(nioVersion.length, strs.size());
        for (int i = 0; i < cnt; i++) {
            if (Integer.parseInt(strs.get(i)) < nioVersion[i]) {
                return false;
            } else if (Integer.parseInt(strs.get(i)) > nioVersion[i]) {
                return true;
            }
        }
        return true;
    }
    
    /**
     * Stores the new address, reserves a JMX port for the new ip and rebuilds the Zabbix hosts. If
     * createMonitoringHosts throws, the exception still propagates, but the app's JMX port records
     * are deleted first.
     */
    @Override
    public void updateAppAddress(String appid, String address, String ip) throws IOException {
        applicationDao.updateAppAddress(appid, address);
        int port = allocatePort(ip);
        jmxPortsMapper.insertRecord(Long.parseLong(appid), ip, port);
        // The flag is cleared only after createMonitoringHosts returns, so the finally block
        // undoes the port reservation on any exception, checked or unchecked.
        boolean rollback = true;
        try {
            createMonitoringHosts(appid, ip);
            rollback = false;
        } finally {
            if (rollback) {
                jmxPortsMapper.deleteByIds(Lists.newArrayList(appid));
            }
        }
    }
    
    /**
     * Returns an empty NodeInfo when the app is not bound to a node. Otherwise the node is copied
     * into NodeInfoForiMgr through a JSON round trip, then given FTP details where they apply.
     */
    @Override
    public NodeInfo getNodeInfo(String appid) {
        String nodeId = appNodeDao.getNodeId(appid);
        if (StringUtils.isEmpty(nodeId)) {
            return new NodeInfo();
        } else {
            NodeInfoForiMgr nodeInfo = JSON.parseObject(
                JSON.toJSONString(node.getNodeById(null, nodeId)), NodeInfoForiMgr.class);
            fillFtpInfo(nodeInfo, PropertiesHelper.getVirtualizationSetting());
            return nodeInfo;
        }
    }
    
    /**
     * Applies only to SERVER nodes on a Docker platform. It finds the node's container by id, then
     * the container named after it with -ftp appended. From that container it reads the
     * credentials out of the USER_NAME and USER_PWD environment entries, and the FTP address from
     * the host port bound to container port 21.
     */
    private void fillFtpInfo(NodeInfoForiMgr nodeInfo, VirtualizationSetting vmSetting) {
        if (vmSetting.type == PlatformType.DOCKER && nodeInfo.resourceType.equalsIgnoreCase("SERVER")) {
            DockerConfig config = (DockerConfig) vmSetting.config;
            String url = config.getProtocol() + "://" + config.getServerIP() + ":" + config.getServerPort();
            List<Container> all = powerfulDocker.getAllContainer(url);
            String name = null;
            // name stays null when no container id matches the node's uuid, and then no -ftp
            // container can match in the next loop.
            for (Container container : all) {
                if (container.getId().equalsIgnoreCase(nodeInfo.uuid)) {
                    name = container.getNames()[0];
                    break;
                }
            }
            for (Container container : all) {
                if (ArrayUtils.isNotEmpty(container.getNames()) && container.getNames().length > 0
                    && container.getNames()[0].equalsIgnoreCase(name + "-ftp")) {
                    InspectContainerResponse response = powerfulDocker.inspectContainer(url, container.getId());
                    String[] envs = response.getConfig().getEnv();
                    if (ArrayUtils.isNotEmpty(envs)) {
                        for (String env : envs) {
                            // The entry is split on every equals sign, so a value that contains
                            // one keeps only the text before it.
                            String[] array = env.split("=");
                            if (array.length > 1) {
                                if (array[0].equals("USER_NAME")) {
                                    nodeInfo.ftpUsername = array[1];
                                }
                                if (array[0].equals("USER_PWD")) {
                                    nodeInfo.ftpPassword = array[1];
                                }
                            }
                        }
                    }
                    nodeInfo.ftpAddress = "ftp://"
                        + nodeInfo.ip + ":" + ((Ports.Binding[]) response.getNetworkSettings().getPorts()
                        .getBindings().get(new ExposedPort(21)))[0].getHostPortSpec();
                    // A blank username or password from the environment falls back to the fixed
                    // default written here.
                    nodeInfo.ftpUsername = StringUtils.isBlank(nodeInfo.ftpUsername) ? "admin"
                        : nodeInfo.ftpUsername;
                    nodeInfo.ftpPassword = StringUtils.isBlank(nodeInfo.ftpPassword) ? "iserver"
                        : nodeInfo.ftpPassword;
                    break;
                }
            }
        }
    }
    
    /**
     * Starts from the Zabbix hosts visible to the user, or all hosts for the iCloud root, then
     * appends one synthetic host per visible app with the app id and address as its only entity.
     * App visibility follows the same department rule as queryApp.
     */
    @Override
    public List<ZabbixHost> getHosts(boolean isICloudRoot, int iCloudUserId) {
        List<ZabbixHost> result = null;
        if (isICloudRoot) {
            result = zabbixComponent.getHosts(null);
        } else {
            String iCloudUserName = userDao.getUserNameById(String.valueOf(iCloudUserId));
            result = zabbixComponent.getHosts(iCloudUserName);
        }
        QueryApplicationRequest param = new QueryApplicationRequest();
        param.pageSize = -1;
        param.userId = iCloudUserId;
        
        List<ApplicationInfo> apps = null;
        if (isICloudRoot) {
            apps = applicationDao.selectAllApps(param).getList();
        } else {
            String userName = userDao.getUserNameById(String.valueOf(iCloudUserId));
            int departmentId = userDepartmentDao.getDepartmentId(userName);
            if (departmentId != 0) {
                apps = this.getAppsByDepartment(departmentId, null);
            } else {
                apps = applicationDao.selectApps(param).getList();
            }
        }
        
        // Each synthetic entry is SERVER for the exact type iServer and PORTAL otherwise, matching
        // the rule used when the app was registered.
        for (ApplicationInfo appInfo : apps) {
            ZabbixHost apphost = new ZabbixHost();
            apphost.name = appInfo.name;
            apphost.resourceType = (appInfo.type.equals("iServer") ? "SERVER" : "PORTAL");
            apphost.hostEntities.add(new ZabbixHostEntity(String.valueOf(appInfo.id), appInfo.address));
            result.add(apphost);
        }
        return result;
    }
    
    /**
     * Converts each iCloud host group into the iMgr shape. Then, for hosts with no availability
     * value, it takes the first active trigger on a host with the same name. This happens only
     * when that name is all digits and so can be looked up as an app id. The trigger's description
     * then sets the host's availability.
     */
    @Override
    public List<ZabbixHostGroupInfoiMgr> getHostGroups(String[] groupids) {
        List<ZabbixHostGroupInfoiMgr> iMgrHostGroups = Lists.newArrayList();
        List<ZabbixHostGroupInfo> iCloudHostGroups = zabbixComponent.getHostGroups(groupids);
        List<ZabbixTriggerInfo> zabbixTriggerInfos = zabbixComponent.getActiveTriggers(null);
        for (ZabbixHostGroupInfo iCloudHostGroup : iCloudHostGroups) {
            String s = JSON.toJSONString(iCloudHostGroup);
            // The plain text replacement renames every occurrence of hosts in the JSON, values
            // included, so the host array lands in imgrHosts on parse.
            s = s.replace("hosts", "imgrHosts");
            ZabbixHostGroupInfoiMgr iMgrHostGroup = JSON.parseObject(s, ZabbixHostGroupInfoiMgr.class);
            iMgrHostGroups.add(iMgrHostGroup);
            ZabbixHostInfoForiMgr[] hosts = iMgrHostGroup.imgrHosts;
            if (ArrayUtils.isEmpty(hosts)) {
                continue;
            }
            for (ZabbixHostInfoForiMgr hostInfoForiMgr : hosts) {
                // Only hosts with a blank available value are filled in; the double negation means
                // blank.
                if (!StringUtils.isNotBlank(hostInfoForiMgr.available)) {
                    for (ZabbixTriggerInfo zabbixTriggerInfo : zabbixTriggerInfos) {
                        // Only the first host of each trigger is compared, and the inner loop
                        // stops at the first match.
                        if (hostInfoForiMgr.name.equals(zabbixTriggerInfo.hosts[0].name)
                            && NumberUtils.isDigits(hostInfoForiMgr.name)) {
                            ApplicationInfo appById = applicationDao
                                .justGetAppInfoByAppId(hostInfoForiMgr.name);
                            if (appById != null) {
                                hostInfoForiMgr.realName = appById.name;
                                hostInfoForiMgr.type = (appById.type.equals("iServer") ? "SERVER" :
                                    "PORTAL");
                            }
                            // A description containing either listed word marks the host available
                            // (1); any other matching trigger marks it unavailable (2).
                            if (zabbixTriggerInfo.description.contains("正常")
                                || zabbixTriggerInfo.description.contains("running")) {
                                hostInfoForiMgr.available = "1";
                            } else {
                                hostInfoForiMgr.available = "2";
                            }
                            break;
                        }
                    }
                }
            }
        }
        return iMgrHostGroups;
    }
    
    @Override
    public void sendTestEmail(String[] ids) {
        notificationSender.sendEmail(ids);
    }
    
    /**
     * Inserts the contact and records the creating user in the operation-control table; the new id
     * is returned as resultId.
     */
    @Override
    public MethodResult addContact(ContactInfo contactInfo, UserId userId) throws IOException {
        MethodResult result = new MethodResult();
        long id = contactsDao.insertContact(contactInfo);
        operationControlComponent.insert(userId.value, id, 1L);
        result.isSucceed = true;
        result.resultId = String.valueOf(id);
        return result;
    }
    
    @Override
    public Page<ContactInfo> getContactsByUserId(QueryRequest queryRequest, int userid) {
        return contactsDao.selectContactByUserId(queryRequest, userid);
    }
    
    @Override
    public Page<ContactInfo> getContacts(QueryRequest queryRequest) {
        return contactsDao.selectContact(queryRequest);
    }
    
    @Override
    public ContactInfo getContact(String id) {
        return contactsDao.selectContactById(id);
    }
    
    /**
     * A null or empty array does nothing. Otherwise the contacts and their operation-control rows
     * are removed, and every id must parse as a long.
     */
    @Override
    public void deletedContacts(String[] ids) {
        if (ArrayUtils.isNotEmpty(ids)) {
            contactsDao.deleteContacts(ids);
            long[] contactIds = new long[ids.length];
            for (int i = 0; i < ids.length; i++) {
                contactIds[i] = Long.parseLong(ids[i]);
            }
            operationControlComponent.targetRemoved(contactIds);
        }
    }
    
    @Override
    public void updateContact(ContactInfo contactInfo) {
        contactsDao.updateContact(contactInfo);
    }
    
    @Override
    public NodeComponent getNodeComponent() {
        return nodeComponent;
    }
    
}
