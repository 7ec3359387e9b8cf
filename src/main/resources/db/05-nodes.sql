-- Node provisioning: the transactions of the task executor (icloud/impl/TaskExecutorImpl), their steps and
-- timelines, and the IP pool of icloud/impl/NetworkImpl. MariaDB 10.11 (utf8mb4, InnoDB).
-- Loaded on every start after 02-icloud.sql: every statement must be safe to run again on a filled database.

-- A task run (TransactionIDs.transactionID). status is a TransactionStep.StepStatus: PENDING while the task runs;
-- currentStep is the transactionStepIndex of the @Step that runs or ran last; error is why the task failed.
-- While it runs, task is the serialized task as it was before the @Step at position (in the order of the steps)
-- began: a task that iManager stopped in goes on from there when it starts again.
CREATE TABLE IF NOT EXISTS transactions (
    id VARCHAR(64) NOT NULL,
    description VARCHAR(1024) NULL,
    taskType VARCHAR(255) NULL,
    status VARCHAR(32) NOT NULL,
    currentStep INT NOT NULL DEFAULT 0,
    error VARCHAR(2048) NULL,
    position INT NOT NULL DEFAULT 0,
    task LONGBLOB NULL,
    timelineId BIGINT NOT NULL,
    createTime BIGINT NOT NULL DEFAULT 0,
    updateTime BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_transactions_create (createTime)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- One row per step setting (stepIndex) and per task of the step (taskIndex): TransactionIDs.stepContentIds.
CREATE TABLE IF NOT EXISTS transaction_steps (
    id VARCHAR(64) NOT NULL,
    transactionId VARCHAR(64) NOT NULL,
    stepIndex INT NOT NULL,
    taskIndex INT NOT NULL,
    description VARCHAR(1024) NULL,
    status VARCHAR(32) NOT NULL,
    progress FLOAT NOT NULL DEFAULT 0,
    message VARCHAR(2048) NULL,
    updateTime BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_transaction_steps_transaction (transactionId, stepIndex, taskIndex),
    CONSTRAINT fk_transaction_steps_transaction FOREIGN KEY (transactionId) REFERENCES transactions (id)
        ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- Timelines (TransactionIDs.timelineId) and their entries, oldest first.
CREATE TABLE IF NOT EXISTS timelines (
    id BIGINT NOT NULL AUTO_INCREMENT,
    createTime BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS timeline_entries (
    id BIGINT NOT NULL AUTO_INCREMENT,
    timelineId BIGINT NOT NULL,
    messageKey VARCHAR(128) NULL,
    message VARCHAR(2048) NULL,
    createTime BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_timeline_entries_timeline (timelineId)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- Addresses the virtual machines of a platform without its own addresses may take (network.ips in
-- icloud.properties); status is an IPStatus, lockToken marks the addresses one lockAvailableIPs call took. On
-- Docker the engine gives the addresses and the pool stays empty.
CREATE TABLE IF NOT EXISTS ip_pool (
    ip VARCHAR(64) NOT NULL,
    netmask VARCHAR(64) NULL,
    gateway VARCHAR(64) NULL,
    status VARCHAR(32) NOT NULL,
    lockToken VARCHAR(64) NULL,
    PRIMARY KEY (ip),
    KEY idx_ip_pool_lock (lockToken)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
