/*
 * Prints notification entities to standard output when enabled. It prints the title and the type,
 * then passes each content item to printEntity, which prints the item's description and then the
 * fields of whichever of the four item types it matches. Sending is off by default, so send prints
 * nothing until setEnable(true) is called.
 */
package com.torrerio.imanager.notification.impl;

import com.torrerio.imanager.notification.Notification;
import com.torrerio.imanager.notification.commontypes.AppAlarmItemEntity;
import com.torrerio.imanager.notification.commontypes.AppRecoveredAlarmItemEntity;
import com.torrerio.imanager.notification.commontypes.NotificationEntity;
import com.torrerio.imanager.notification.commontypes.NotificationItemEntity;
import com.torrerio.imanager.notification.commontypes.URLAlarmItemEntity;
import com.torrerio.imanager.notification.commontypes.URLRecoveredAlarmItemEntity;

public class ConsoleNotification implements Notification {
	/**
	 * Defaults to false, so a bean that is never configured stays silent.
	 */
	private boolean enable = false;

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	public void send(NotificationEntity entity) {
		// When disabled, the entity is never touched. When enabled, the entity, its type and its
		// contents must all be non-null.
		if (enable) {
			System.out.println("title:" + entity.title);
			System.out.println("type:" + entity.type.toString());
			System.out.println("contents:");
			entity.contents.forEach(entity1 -> {
				printEntity(entity1);
			});
		}
	}

	/**
	 * Types are tested with instanceof in a fixed order, so only the first matching branch prints.
	 * Item types not listed here print only their description line.
	 */
	private void printEntity(NotificationItemEntity entity) {
		// Printed for every item, whatever its type.
		System.out.println("description:" + entity.description);
		if (entity instanceof AppAlarmItemEntity) {
			// Current application alarms print their identity fields and the suggestion.
			AppAlarmItemEntity entity1 = (AppAlarmItemEntity) entity;
			System.out.println("appId:" + entity1.appId);
			System.out.println("name:" + entity1.name);
			System.out.println("address:" + entity1.address);
			System.out.println("type:" + entity1.type);
			System.out.println("suggest:" + entity1.suggest);
			System.out.println("description:" + entity1.description);
		} else if (entity instanceof AppRecoveredAlarmItemEntity) {
			AppRecoveredAlarmItemEntity entity1 = (AppRecoveredAlarmItemEntity) entity;
			System.out.println("appId:" + entity1.appId);
			System.out.println("name:" + entity1.name);
			System.out.println("address:" + entity1.address);
			System.out.println("type:" + entity1.type);
			System.out.println("alarmValue:" + entity1.alarmValue);
			System.out.println("startTime:" + entity1.startTime);
			System.out.println("endTime:" + entity1.endTime);
			System.out.println("durationTime:" + entity1.durationTime);
			System.out.println("description:" + entity1.description);
		} else if (entity instanceof URLAlarmItemEntity) {
			URLAlarmItemEntity entity1 = (URLAlarmItemEntity) entity;
			System.out.println("name:" + entity1.name);
			System.out.println("address:" + entity1.address);
			System.out.println("expectedStatus:" + entity1.expectedStatus);
			System.out.println("actualStatus:" + entity1.actualStatus);
			System.out.println("suggest:" + entity1.suggest);
			System.out.println("description:" + entity1.description);
		} else if (entity instanceof URLRecoveredAlarmItemEntity) {
			URLRecoveredAlarmItemEntity entity1 = (URLRecoveredAlarmItemEntity) entity;
			System.out.println("description:" + entity1.name);
			System.out.println("description:" + entity1.url);
			System.out.println("expectedStatus:" + entity1.expectedStatus);
			System.out.println("startTime:" + entity1.startTime);
			System.out.println("endTime:" + entity1.endTime);
			System.out.println("durationTime:" + entity1.durationTime);
			System.out.println("description:" + entity1.description);
		}
	}
}
