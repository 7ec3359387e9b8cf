-- iManager schema, MariaDB 10.11 (utf8mb4, InnoDB): nginx load balancing, app sets, high availability.
-- Loaded on every start after 01..03: every statement must be safe to run again on a filled database.

-- nginx

-- NginxLocationMapper: id from IdGenerator (an OperationControl target); nginxurlid: the nginx url (icloud NginxUrlDao);
-- thresholdId: thresholds.id; owner: user name; strategy: NginxStrategy name.
CREATE TABLE IF NOT EXISTS nginx_locations (
    id BIGINT NOT NULL,
    nginxurlid INT NOT NULL,
    thresholdId INT NOT NULL DEFAULT 0,
    host VARCHAR(255) NULL,
    protocol VARCHAR(16) NULL,
    contextPath VARCHAR(255) COLLATE utf8mb4_bin NULL,
    strategy VARCHAR(32) NULL,
    name VARCHAR(255) NULL,
    owner VARCHAR(255) NULL,
    PRIMARY KEY (id),
    KEY idx_nginx_locations_url (nginxurlid, contextPath),
    KEY idx_nginx_locations_owner (owner),
    KEY idx_nginx_locations_threshold (thresholdId)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- A location's threshold goes with it: NginxLocationDaoImpl deletes it (a trigger of earlier schemas did).
DROP TRIGGER IF EXISTS trg_nginx_locations_delete_threshold;

-- NginxServerMapper: the apps (productId = application id) behind a location, with their weight.
CREATE TABLE IF NOT EXISTS nginx_servers (
    id INT NOT NULL AUTO_INCREMENT,
    locationid BIGINT NOT NULL,
    productId INT NOT NULL,
    weight VARCHAR(32) NULL,
    PRIMARY KEY (id),
    KEY idx_nginx_servers_location (locationid),
    KEY idx_nginx_servers_product (productId),
    CONSTRAINT fk_nginx_servers_location FOREIGN KEY (locationid) REFERENCES nginx_locations (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- The "NinxLocationRelates" and "NginxCreatedNodes" namespaces clear a deleted location's rows of
-- general_group_node_counts and general_group_nodes (02-icloud.sql).

-- BuiltInNodeMapper: ids of built-in nginx nodes (the nginx container beside iManager).
CREATE TABLE IF NOT EXISTS builtin_nodes (
    nodeId INT NOT NULL,
    PRIMARY KEY (nodeId)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- high availability

-- KeepAlivedMapper: one row per iManager (iManagerID.txt).
CREATE TABLE IF NOT EXISTS keepalived (
    iManagerID VARCHAR(64) NOT NULL,
    virtualIP VARCHAR(64) NULL,
    interfaceName VARCHAR(64) NULL,
    isMaster TINYINT(1) NOT NULL DEFAULT 0,
    enable TINYINT(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (iManagerID)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- KeepAlivedMapper: backup iManagers (base address of their web app) of a master.
CREATE TABLE IF NOT EXISTS keepalived_backup_nodes (
    id INT NOT NULL AUTO_INCREMENT,
    iManagerID VARCHAR(64) NOT NULL,
    address VARCHAR(255) NOT NULL,
    PRIMARY KEY (id),
    KEY idx_keepalived_backup_nodes_imanager (iManagerID)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- app sets

-- AppSetMapper: id from IdGenerator (an OperationControl target); incrementStep numbers the sets, appSetName is
-- <appSetBaseName><incrementStep>, showName the name the user gave.
CREATE TABLE IF NOT EXISTS appsets (
    id BIGINT NOT NULL,
    incrementStep INT NOT NULL AUTO_INCREMENT,
    appSetName VARCHAR(255) NULL,
    showName VARCHAR(255) NULL,
    appSetType VARCHAR(64) NULL,
    appSetAddress VARCHAR(1024) NULL,
    multiNode TINYINT(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_appsets_increment_step (incrementStep),
    KEY idx_appsets_type (appSetType, multiNode)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- AppSetMapper: owner of an app set.
CREATE TABLE IF NOT EXISTS user_appsets (
    userId INT NOT NULL,
    appsetId BIGINT NOT NULL,
    PRIMARY KEY (userId, appsetId),
    KEY idx_user_appsets_appset (appsetId),
    CONSTRAINT fk_user_appsets_user FOREIGN KEY (userId) REFERENCES users (id) ON DELETE CASCADE,
    CONSTRAINT fk_user_appsets_appset FOREIGN KEY (appsetId) REFERENCES appsets (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- AppSetScaleThresholdMapper: auto-scaling of one service of an app set; metricType: MetricType name.
CREATE TABLE IF NOT EXISTS appset_scale_thresholds (
    id INT NOT NULL AUTO_INCREMENT,
    appSetId BIGINT NOT NULL,
    serviceName VARCHAR(255) NOT NULL,
    metricType VARCHAR(32) NULL,
    maxReplicateNum INT NOT NULL DEFAULT 2,
    maxThreshold INT NOT NULL DEFAULT 60,
    minThreshold INT NOT NULL DEFAULT 20,
    enable TINYINT(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_appset_scale_thresholds_service (appSetId, serviceName),
    CONSTRAINT fk_appset_scale_thresholds_appset FOREIGN KEY (appSetId) REFERENCES appsets (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- FTPMapper: FTP access of one service of an app set.
CREATE TABLE IF NOT EXISTS appset_ftp (
    appsetId BIGINT NOT NULL,
    serviceName VARCHAR(255) NOT NULL,
    address VARCHAR(255) NULL,
    userName VARCHAR(255) NULL,
    password VARCHAR(255) NULL,
    PRIMARY KEY (appsetId, serviceName),
    CONSTRAINT fk_appset_ftp_appset FOREIGN KEY (appsetId) REFERENCES appsets (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- RegistryMapper: the docker registry (host:port) of multi-node app sets; a single row.
CREATE TABLE IF NOT EXISTS registry (
    id TINYINT NOT NULL DEFAULT 1,
    address VARCHAR(255) NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- SwarmModeMapper: the docker swarm manager; a single row.
CREATE TABLE IF NOT EXISTS swarm_mode (
    id TINYINT NOT NULL DEFAULT 1,
    ip VARCHAR(255) NULL,
    port INT NOT NULL DEFAULT 2375,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- SwarmModeNodeMapper: docker engine port of a swarm node (id = swarm node id).
CREATE TABLE IF NOT EXISTS swarm_mode_node_ports (
    id VARCHAR(128) NOT NULL,
    port INT NOT NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
