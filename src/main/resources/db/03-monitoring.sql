-- iManager schema, MariaDB 10.11 (utf8mb4, InnoDB): monitored services, databases, alarms, URL monitors, groups.
-- Loaded on every start after 01-accounts.sql and 02-icloud.sql: every statement must be safe to run again.
-- Ids of apps, databases, alarms, contacts, URL monitors, groups and overview triggers come from util/IdGenerator
-- (idtable); they are OperationControl targets. No foreign keys to apps: the DAOs delete the rows of an app in an
-- order that reads some link tables (app_nodes, app_web_scenarios, GraphOverviewTriggers) after the app is gone.

-- services (ApplicationMapper)

CREATE TABLE IF NOT EXISTS apps (
    id BIGINT NOT NULL,
    name VARCHAR(255) NULL,
    address VARCHAR(1024) NULL,
    type VARCHAR(64) NULL,
    PRIMARY KEY (id),
    KEY idx_apps_name (name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- owner of an app: the "by user" app queries and ApplicationMapper.selectUserIdByAppId
CREATE TABLE IF NOT EXISTS user_apps (
    appId BIGINT NOT NULL,
    userId INT NOT NULL,
    PRIMARY KEY (appId),
    KEY idx_user_apps_user (userId)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- AppMonitoringMapper: hostid = Zabbix host of the app (SM_APP_*, Tomcat/JMX template); os = AppMonitoringInfo.system
CREATE TABLE IF NOT EXISTS app_monitoring (
    appId BIGINT NOT NULL,
    hostid VARCHAR(64) NULL,
    os VARCHAR(64) NULL,
    hasAgent TINYINT(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (appId)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- AppHostMapper: Zabbix agent host (SM_HOST_*) of the machine an app runs on; several apps may share one host
CREATE TABLE IF NOT EXISTS app_hosts (
    appId BIGINT NOT NULL,
    hostId VARCHAR(64) NOT NULL,
    PRIMARY KEY (appId),
    KEY idx_app_hosts_host (hostId)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- AppNodeMapper: the iCloud node an app was created on (one node per app, one app per node)
CREATE TABLE IF NOT EXISTS app_nodes (
    appId BIGINT NOT NULL,
    nodeId VARCHAR(64) NOT NULL,
    PRIMARY KEY (appId),
    UNIQUE KEY uk_app_nodes_node (nodeId)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- JMXPortsMapper: JMX registry port allocated for an app on its machine (server port = port + 10000)
CREATE TABLE IF NOT EXISTS app_jmx_ports (
    appId BIGINT NOT NULL,
    ip VARCHAR(64) NOT NULL,
    port INT NOT NULL,
    PRIMARY KEY (appId),
    KEY idx_app_jmx_ports_ip (ip)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- ObjectStatusMapper: transient states of an object (ObjectStatus.value: INSTALLING_AGENT, CREATING, CREATE_FAILED)
CREATE TABLE IF NOT EXISTS ObjectStatus (
    targetId BIGINT NOT NULL,
    status VARCHAR(64) NOT NULL,
    PRIMARY KEY (targetId, status)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- databases (ApplicationDBMapper, DBMonitoringMapper); appid is NULL for a database not bound to an app

CREATE TABLE IF NOT EXISTS app_databases (
    id BIGINT NOT NULL,
    appid BIGINT NULL,
    ip VARCHAR(64) NULL,
    port VARCHAR(16) NULL,
    itemName VARCHAR(255) NULL,
    type VARCHAR(32) NULL,
    instance VARCHAR(255) NULL,
    user VARCHAR(255) NULL,
    passwd VARCHAR(255) NULL,
    hostid VARCHAR(64) NULL,
    PRIMARY KEY (id),
    KEY idx_app_databases_app (appid),
    KEY idx_app_databases_address (ip, port)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS user_databases (
    dbId BIGINT NOT NULL,
    userId INT NOT NULL,
    PRIMARY KEY (dbId),
    KEY idx_user_databases_user (userId)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS database_monitor_items (
    dbid BIGINT NOT NULL,
    itemName VARCHAR(255) NULL,
    type VARCHAR(64) NULL,
    KEY idx_database_monitor_items_db (dbid)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- alarms

-- AppAlarmMapper: alarm rules of an app (one Zabbix trigger each); alarmType = AlarmType name;
-- silcenseTime: milliseconds between two notifications of a trigger that stays in problem state (0 = notify once)
CREATE TABLE IF NOT EXISTS app_alarm (
    id BIGINT NOT NULL,
    appid BIGINT NULL,
    triggerid VARCHAR(64) NULL,
    description VARCHAR(1024) NULL,
    enable TINYINT(1) NOT NULL DEFAULT 0,
    alarmType VARCHAR(32) NULL,
    alarmValue FLOAT NULL,
    seconds INT NOT NULL DEFAULT 0,
    silcenseTime BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_app_alarm_app (appid),
    KEY idx_app_alarm_trigger (triggerid)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- AlarmInfoMapper, AlarmTriggerMapper: notification state of every alarm trigger (app alarms and URL monitors);
-- times are epoch milliseconds
CREATE TABLE IF NOT EXISTS alarm_info (
    id INT NOT NULL AUTO_INCREMENT,
    triggerid VARCHAR(64) NOT NULL,
    triggered TINYINT(1) NOT NULL DEFAULT 0,
    firstTriggerTime BIGINT NOT NULL DEFAULT 0,
    lastTriggerTime BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_alarm_info_trigger (triggerid)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- AlarmHistoryMapper: description is a JSON object; triggertime epoch milliseconds
CREATE TABLE IF NOT EXISTS alarm_history (
    id INT NOT NULL AUTO_INCREMENT,
    description TEXT NULL,
    triggertime BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_alarm_history_time (triggertime)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- ContactsMapper: alarm mail recipients; userId = the user who added the contact
CREATE TABLE IF NOT EXISTS contacts (
    id BIGINT NOT NULL,
    email VARCHAR(255) NULL,
    userId INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_contacts_user (userId)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- URL monitors (WebScenarioMapper); status is read from Zabbix, not stored

CREATE TABLE IF NOT EXISTS web_scenarios (
    id BIGINT NOT NULL,
    hostid VARCHAR(64) NULL,
    triggerid VARCHAR(64) NULL,
    name VARCHAR(255) NULL,
    url VARCHAR(2048) NULL,
    statusCode VARCHAR(255) NULL,
    createTime BIGINT NOT NULL DEFAULT 0,
    appId BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_web_scenarios_trigger (triggerid)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS user_web_scenarios (
    webScenarioId BIGINT NOT NULL,
    userId INT NOT NULL,
    PRIMARY KEY (webScenarioId),
    KEY idx_user_web_scenarios_user (userId)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- InspectMapper: URL monitors created for the services an iServer publishes, and the last sync's change counts

CREATE TABLE IF NOT EXISTS app_web_scenarios (
    appId BIGINT NOT NULL,
    webScenarioId BIGINT NOT NULL,
    PRIMARY KEY (appId, webScenarioId),
    KEY idx_app_web_scenarios_scenario (webScenarioId)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS app_inspect_changes (
    appId BIGINT NOT NULL,
    addedCount INT NOT NULL DEFAULT 0,
    removedCount INT NOT NULL DEFAULT 0,
    PRIMARY KEY (appId)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- groups (GroupMapper); `groups` is a reserved word in MySQL 8: always quote it

CREATE TABLE IF NOT EXISTS `groups` (
    id BIGINT NOT NULL,
    name VARCHAR(255) NULL,
    userId INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_groups_user (userId)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- memberType = GroupMemberType name (App: apps.id, Node: an iCloud node id)
CREATE TABLE IF NOT EXISTS groupMembers (
    groupId BIGINT NOT NULL,
    memberId BIGINT NOT NULL,
    memberType VARCHAR(16) NOT NULL,
    PRIMARY KEY (groupId, memberType, memberId),
    KEY idx_group_members_member (memberId)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- TriggerGraphOverviewDaoMapper (annotated): triggerId is an IdGenerator id (OperationControl target),
-- type = TriggerOverviewElement.TriggerType name
CREATE TABLE IF NOT EXISTS GraphOverviewTriggers (
    triggerId BIGINT NOT NULL,
    zabbixTriggerId VARCHAR(64) NULL,
    appId BIGINT NOT NULL,
    type VARCHAR(32) NULL,
    PRIMARY KEY (triggerId),
    KEY idx_graph_overview_triggers_app (appId)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
