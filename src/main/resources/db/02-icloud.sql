-- iCloud schema (nodes, nginx groups, properties), MariaDB 10.11 (utf8mb4, InnoDB).
-- Loaded on every start after 01-accounts.sql: every statement must be safe to run again on a filled database.
-- The iCloud department DAOs use departments, department_members and department_managers of 01-accounts.sql.

-- ThresholdEntity of nodes (clusters) and of nginx locations; usages are stored multiplied by 100.
CREATE TABLE IF NOT EXISTS thresholds (
    id INT NOT NULL AUTO_INCREMENT,
    maxUsage FLOAT NOT NULL DEFAULT 0,
    minUsage FLOAT NOT NULL DEFAULT 0,
    maxCreateCount INT NOT NULL DEFAULT 0,
    metricType VARCHAR(32) NULL,
    thresholdStatus VARCHAR(32) NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- NodeInfo; parentId -1: a single node, 0: a built cluster, > 0: a member of cluster parentId.
-- NodeInfo.availabelTime is not stored: it is the time left of hireDays (0 for no limit), computed on reading.
CREATE TABLE IF NOT EXISTS nodes (
    id INT NOT NULL AUTO_INCREMENT,
    parentId INT NOT NULL DEFAULT -1,
    uuid VARCHAR(255) NULL,
    nodeName VARCHAR(255) NULL,
    hostName VARCHAR(255) NULL,
    resourceType VARCHAR(64) NULL,
    nodeSpec VARCHAR(64) NULL,
    nodeCount INT NOT NULL DEFAULT 0,
    cpu INT NOT NULL DEFAULT 0,
    memory INT NOT NULL DEFAULT 0,
    disk INT NOT NULL DEFAULT 0,
    ip VARCHAR(64) NULL,
    floatIp VARCHAR(64) NULL,
    gpuUUID VARCHAR(255) NULL,
    userName VARCHAR(255) NULL,
    password VARCHAR(255) NULL,
    description VARCHAR(2048) NULL,
    physicalMachineName VARCHAR(255) NULL,
    productPath VARCHAR(1024) NULL,
    operatingSystem VARCHAR(32) NULL,
    nodeSource VARCHAR(32) NULL,
    nodeStatus VARCHAR(32) NULL,
    clusterSource VARCHAR(32) NULL,
    hireDays INT NOT NULL DEFAULT 0,
    createTime BIGINT NOT NULL DEFAULT 0,
    updateTime BIGINT NOT NULL DEFAULT 0,
    thresholdId INT NULL,
    PRIMARY KEY (id),
    KEY idx_nodes_uuid (uuid),
    KEY idx_nodes_parent (parentId),
    KEY idx_nodes_user (userName),
    KEY idx_nodes_ip (ip)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- ProductInfo: the applications a node runs.
CREATE TABLE IF NOT EXISTS node_products (
    id INT NOT NULL AUTO_INCREMENT,
    nodeId INT NOT NULL,
    name VARCHAR(255) NULL,
    address VARCHAR(1024) NULL,
    productStatus VARCHAR(32) NULL,
    PRIMARY KEY (id),
    KEY idx_node_products_node (nodeId),
    CONSTRAINT fk_node_products_node FOREIGN KEY (nodeId) REFERENCES nodes (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- NodeAuthorizationInfo: the account iManager uses to get a token from the GIS server of a node.
CREATE TABLE IF NOT EXISTS node_authorizations (
    nodeId INT NOT NULL,
    userName VARCHAR(255) NULL,
    password VARCHAR(255) NULL,
    PRIMARY KEY (nodeId),
    CONSTRAINT fk_node_authorizations_node FOREIGN KEY (nodeId) REFERENCES nodes (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- NginxNodeInfo: where nginx is installed on an nginx node.
CREATE TABLE IF NOT EXISTS nginx_nodes (
    nodeId INT NOT NULL,
    path VARCHAR(1024) NULL,
    confpath VARCHAR(1024) NULL,
    PRIMARY KEY (nodeId),
    CONSTRAINT fk_nginx_nodes_node FOREIGN KEY (nodeId) REFERENCES nodes (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- NginxUrlInfo: a virtual server (server name and port) of an nginx node.
CREATE TABLE IF NOT EXISTS nginx_urls (
    id INT NOT NULL AUTO_INCREMENT,
    nodeId INT NOT NULL,
    serverName VARCHAR(255) NULL,
    port VARCHAR(16) NULL,
    PRIMARY KEY (id),
    KEY idx_nginx_urls_node (nodeId)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- Nodes that GeneralGroupNodeController created for a nginx location, and how many it holds.
CREATE TABLE IF NOT EXISTS general_group_node_counts (
    locationId VARCHAR(64) NOT NULL,
    nodeCount INT NOT NULL DEFAULT 0,
    PRIMARY KEY (locationId)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS general_group_nodes (
    locationId VARCHAR(64) NOT NULL,
    nodeUuid VARCHAR(255) NOT NULL,
    PRIMARY KEY (locationId, nodeUuid)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS properties (
    propertyKey VARCHAR(255) NOT NULL,
    propertyValue VARCHAR(1024) NULL,
    PRIMARY KEY (propertyKey)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- the virtualization platform iManager runs on (a PlatformType name)
INSERT IGNORE INTO properties (propertyKey, propertyValue) VALUES ('platformType', 'DOCKER');
