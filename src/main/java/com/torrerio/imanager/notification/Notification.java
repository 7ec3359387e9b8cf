/*
 * Contract for sending one notification entity; implementations choose the means.
 */
package com.torrerio.imanager.notification;

import com.torrerio.imanager.notification.commontypes.NotificationEntity;

public interface Notification {

    void send(NotificationEntity entity);
}
