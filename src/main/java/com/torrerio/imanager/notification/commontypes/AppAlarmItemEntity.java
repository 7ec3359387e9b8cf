/*
 * Carries one application alarm item of a notification as public string fields.
 */
package com.torrerio.imanager.notification.commontypes;

public class AppAlarmItemEntity extends NotificationItemEntity {
	public String appId;
	public String name;
	public String address;
	public String type;
	public String suggest;
}
