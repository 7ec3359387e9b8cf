/*
 * Carries one URL recovered-alarm item: the URL, the expected status, and the start, end and
 * duration times as strings.
 */
package com.torrerio.imanager.notification.commontypes;

public class URLRecoveredAlarmItemEntity extends NotificationItemEntity {
	public String name;
	public String url;
	public String expectedStatus;
	public String startTime;
	public String endTime;
	public String durationTime;
}
