/*
 * Base for one notification item; its public fields, with subclass fields included, become
 * template variables.
 */
package com.torrerio.imanager.notification.commontypes;

/** 通知消息项，比如一个告警信息 */
public abstract class NotificationItemEntity {
	public String description;
	public String descriptionKey;
}
