-- iManager schema, MariaDB 10.11 (utf8mb4, InnoDB).
-- Loaded on every start: every statement must be safe to run again on a filled database.

-- accounts

CREATE TABLE IF NOT EXISTS users (
    id INT NOT NULL AUTO_INCREMENT,
    username VARCHAR(255) NOT NULL,
    password VARCHAR(255) NOT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_users_username (username)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS user_roles (
    userId INT NOT NULL,
    role VARCHAR(64) NOT NULL,
    PRIMARY KEY (userId, role),
    CONSTRAINT fk_user_roles_user FOREIGN KEY (userId) REFERENCES users (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS user_permissions (
    userId INT NOT NULL,
    expression VARCHAR(255) NOT NULL,
    PRIMARY KEY (userId, expression),
    CONSTRAINT fk_user_permissions_user FOREIGN KEY (userId) REFERENCES users (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS external_user (
    externalId VARCHAR(255) NOT NULL,
    internalId INT NOT NULL,
    PRIMARY KEY (externalId),
    KEY idx_external_user_internal (internalId),
    CONSTRAINT fk_external_user_user FOREIGN KEY (internalId) REFERENCES users (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS departments (
    id INT NOT NULL AUTO_INCREMENT,
    depName VARCHAR(255) NOT NULL,
    parentId INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_departments_parent (parentId)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS department_members (
    departmentId INT NOT NULL,
    userId INT NOT NULL,
    PRIMARY KEY (departmentId, userId),
    KEY idx_department_members_user (userId),
    CONSTRAINT fk_department_members_department FOREIGN KEY (departmentId) REFERENCES departments (id) ON DELETE CASCADE,
    CONSTRAINT fk_department_members_user FOREIGN KEY (userId) REFERENCES users (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS department_managers (
    departmentId INT NOT NULL,
    userId INT NOT NULL,
    PRIMARY KEY (departmentId, userId),
    KEY idx_department_managers_user (userId),
    CONSTRAINT fk_department_managers_department FOREIGN KEY (departmentId) REFERENCES departments (id) ON DELETE CASCADE,
    CONSTRAINT fk_department_managers_user FOREIGN KEY (userId) REFERENCES users (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS projects (
    id INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(255) NOT NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- AppMapper's AppInfo rows; the `apps` table belongs to ApplicationMapper and takes IdGenerator ids.
CREATE TABLE IF NOT EXISTS app_instances (
    id INT NOT NULL AUTO_INCREMENT,
    type VARCHAR(64) NULL,
    name VARCHAR(255) NULL,
    address VARCHAR(255) NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS project_admins (
    projectId INT NOT NULL,
    userId INT NOT NULL,
    PRIMARY KEY (projectId, userId),
    KEY idx_project_admins_user (userId),
    CONSTRAINT fk_project_admins_project FOREIGN KEY (projectId) REFERENCES projects (id) ON DELETE CASCADE,
    CONSTRAINT fk_project_admins_user FOREIGN KEY (userId) REFERENCES users (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS project_exclude_admins (
    projectId INT NOT NULL,
    userId INT NOT NULL,
    PRIMARY KEY (projectId, userId),
    KEY idx_project_exclude_admins_user (userId),
    CONSTRAINT fk_project_exclude_admins_project FOREIGN KEY (projectId) REFERENCES projects (id) ON DELETE CASCADE,
    CONSTRAINT fk_project_exclude_admins_user FOREIGN KEY (userId) REFERENCES users (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS project_apps (
    projectId INT NOT NULL,
    appId INT NOT NULL,
    PRIMARY KEY (projectId, appId),
    KEY idx_project_apps_app (appId),
    CONSTRAINT fk_project_apps_project FOREIGN KEY (projectId) REFERENCES projects (id) ON DELETE CASCADE,
    CONSTRAINT fk_project_apps_app FOREIGN KEY (appId) REFERENCES app_instances (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS project_departments (
    projectId INT NOT NULL,
    departmentId INT NOT NULL,
    PRIMARY KEY (projectId, departmentId),
    KEY idx_project_departments_department (departmentId),
    CONSTRAINT fk_project_departments_project FOREIGN KEY (projectId) REFERENCES projects (id) ON DELETE CASCADE,
    CONSTRAINT fk_project_departments_department FOREIGN KEY (departmentId) REFERENCES departments (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- Single-row counter behind util/IdGenerator: ids of monitored objects (OperationControl targets).
CREATE TABLE IF NOT EXISTS idtable (
    id TINYINT NOT NULL,
    currentValue BIGINT NOT NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

INSERT IGNORE INTO idtable (id, currentValue) VALUES (1, 1);

-- subjectId: users.id; targetId: an IdGenerator id; permission: bitmask, 1 = view (Shiro "objects:<targetId>:view").
CREATE TABLE IF NOT EXISTS OperationControl (
    subjectId BIGINT NOT NULL,
    targetId BIGINT NOT NULL,
    permission BIGINT NOT NULL,
    KEY idx_operation_control_subject (subjectId, targetId),
    KEY idx_operation_control_target (targetId)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- including (a department manager) holds every OperationControl permission of included (a member).
CREATE TABLE IF NOT EXISTS PermissionInclude (
    including BIGINT NOT NULL,
    included BIGINT NOT NULL,
    KEY idx_permission_include_including (including),
    KEY idx_permission_include_included (included)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- One row per (subjectId, targetId): own permissions plus those of the included subjects.
CREATE OR REPLACE VIEW AllOperationControl AS
SELECT t.subjectId AS subjectId, t.targetId AS targetId, BIT_OR(t.permission) AS permission
FROM (
    SELECT oc.subjectId, oc.targetId, oc.permission
    FROM OperationControl oc
    UNION ALL
    SELECT pi.including, oc.targetId, oc.permission
    FROM PermissionInclude pi
    JOIN OperationControl oc ON oc.subjectId = pi.included
) t
GROUP BY t.subjectId, t.targetId;

-- Initial administrator admin/admin (Shiro DefaultPasswordService hash): the user only into an empty users table,
-- its role and permission only while no user has any.
INSERT INTO users (id, username, password)
SELECT 1, 'admin', '$shiro1$SHA-256$500000$Lci01FL5JNdCNPf44WrbVw==$r1Qasi5cAL5g2UNgU/UfoJQqxMhWeKVcAhw6MfuQ9WQ='
FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM users);

INSERT IGNORE INTO user_roles (userId, role)
SELECT u.id, 'ADMIN' FROM users u
WHERE u.id = 1 AND u.username = 'admin' AND NOT EXISTS (SELECT 1 FROM user_roles);

INSERT IGNORE INTO user_permissions (userId, expression)
SELECT u.id, '*' FROM users u
WHERE u.id = 1 AND u.username = 'admin' AND NOT EXISTS (SELECT 1 FROM user_permissions);
