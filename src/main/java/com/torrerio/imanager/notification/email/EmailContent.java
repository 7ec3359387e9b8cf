/*
 * Contract for turning a notification into email body text.
 */
package com.torrerio.imanager.notification.email;

import com.torrerio.imanager.notification.commontypes.NotificationEntity;

public interface EmailContent {

    String getContent(NotificationEntity entity);
}
