/*
 * Declares a package-private contract that turns problem trigger IDs and their matching web
 * scenario status records into a list of notification items.
 */
package com.torrerio.imanager.notification.impl;

import com.torrerio.imanager.commontypes.WebScenarioWithStatusInfo;
import com.torrerio.imanager.notification.commontypes.NotificationItemEntity;

import java.util.List;

interface NotificationItemBuilder {

	List<NotificationItemEntity> buildNotificationItems(String[] problemTriggerIds, List<WebScenarioWithStatusInfo> webScenarioWithStatusInfoByTriggerIds);

}
