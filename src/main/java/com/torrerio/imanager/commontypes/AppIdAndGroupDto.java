/*
 * Plain pairing of an application id with its group's id and group name.
 */
package com.torrerio.imanager.commontypes;

public class AppIdAndGroupDto {
    public long appId;
    public long groupId;
    public String groupName;
}
