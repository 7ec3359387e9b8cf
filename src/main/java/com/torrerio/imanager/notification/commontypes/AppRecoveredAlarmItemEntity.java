/*
 * Carries one application item of a recovered-alarm notification, with the alarm value and the
 * start, end and duration times held as strings.
 */
package com.torrerio.imanager.notification.commontypes;

public class AppRecoveredAlarmItemEntity extends NotificationItemEntity {
	public String appId;
	public String name;
	public String address;
	public String type;
	public String alarmValue;
	public String startTime;
	public String endTime;
	public String durationTime;
}
