/*
 * Contract that passes one notification entity onward; implementations decide where.
 */
package com.torrerio.imanager.notification;

import com.torrerio.imanager.notification.commontypes.NotificationEntity;

public interface NotificationDispatcher {

    void dispatch(NotificationEntity entity);
}
