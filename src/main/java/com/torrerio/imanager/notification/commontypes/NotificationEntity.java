/*
 * Groups a notification's title, its content kind and its list of items.
 */
package com.torrerio.imanager.notification.commontypes;

import java.util.List;

public class NotificationEntity {
	public String title;
	public NotificationContentType type;
	public List<NotificationItemEntity> contents;
}
