-- Resource applications (icloud/impl/ApplicationImpl) and the data granted through them (icloud/impl/DataServiceImpl).
-- MariaDB 10.11 (utf8mb4, InnoDB). Loaded on every start: every statement must be safe to run again on a filled
-- database.

-- A user's application for nodes (resourceType: a template of WEB-INF/icloud-config/templates.json, CLUSTER) or for
-- data (DATASERVICE, applyContent). checkStatus is a CheckStatus: PENDINGREVIEW from its creation, UNCOMMITTED once
-- revoked, REJECTED (rejectReason) or COMPLETED once reviewed, FAILED when its nodes could not be asked for.
-- transactionId is the task that provisions the accepted nodes; timelineId its timeline of messages (timelines).
CREATE TABLE IF NOT EXISTS resource_applications (
    id INT NOT NULL AUTO_INCREMENT,
    userName VARCHAR(255) NOT NULL,
    password VARCHAR(255) NULL,
    nodeName VARCHAR(255) NULL,
    description VARCHAR(1024) NULL,
    resourceType VARCHAR(64) NOT NULL,
    nodeSpec VARCHAR(64) NULL,
    nodeCount INT NOT NULL DEFAULT 0,
    cpu INT NOT NULL DEFAULT 0,
    memory INT NOT NULL DEFAULT 0,
    disk INT NOT NULL DEFAULT 0,
    hireDays INT NOT NULL DEFAULT 0,
    applyContent TEXT NULL,
    checkStatus VARCHAR(32) NOT NULL,
    rejectReason VARCHAR(1024) NULL,
    transactionId VARCHAR(64) NULL,
    timelineId BIGINT NOT NULL,
    createTime BIGINT NOT NULL DEFAULT 0,
    updateTime BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_resource_applications_user (userName)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- Data granted to a user by an accepted DATASERVICE application; it goes with the user.
CREATE TABLE IF NOT EXISTS data_grants (
    id BIGINT NOT NULL AUTO_INCREMENT,
    userId INT NOT NULL,
    content TEXT NOT NULL,
    grantTime BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_data_grants_user (userId),
    CONSTRAINT fk_data_grants_user FOREIGN KEY (userId) REFERENCES users (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
