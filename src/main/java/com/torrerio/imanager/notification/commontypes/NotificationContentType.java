/*
 * Lists the kinds of content a notification can carry: alarm, recovered and test.
 */
package com.torrerio.imanager.notification.commontypes;

public enum NotificationContentType {
	ALARM, RECOVERED, TEST
}
