/*
 * Carries one URL alarm item, with expected and actual status as strings and an int appId.
 */
package com.torrerio.imanager.notification.commontypes;

public class URLAlarmItemEntity extends NotificationItemEntity {
	public int appId;
	public String name;
	public String address;
	public String expectedStatus;
	public String actualStatus;
	public String suggest;
}
