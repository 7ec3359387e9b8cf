/*
 * Holds table names as compile-time constants so the mapper annotations can concatenate them into
 * SQL. Java allows only constant expressions in annotation values.
 */
package com.torrerio.imanager.dao.mapper;

public final class TableNames {
    public static final String GraphOverviewTriggers = "GraphOverviewTriggers";
    public static final String OperationControl = "OperationControl";
    /**
     * Read by exists and by selectByUserId, while writes go to OperationControl.
     */
    public static final String AllOperationControl = "AllOperationControl";
    public static final String Groups = "groups";
    public static final String groupMembers = "groupMembers";
    public static final String apps = "apps";
    public static final String app_alarm = "app_alarm";
    public static final String PermissionInclude = "PermissionInclude";
    public static final String ObjectStatus = "ObjectStatus";
    public static final String alarm_info = "alarm_info";
    public static final String external_user = "external_user";
}
