/*
 * Produces a notification entity, either overall or for one user id, and may throw IOException.
 */
package com.torrerio.imanager.notification;

import com.torrerio.imanager.notification.commontypes.NotificationEntity;

import java.io.IOException;

public interface NotificationCollector {

    NotificationEntity process() throws IOException;

    NotificationEntity process(int userId) throws IOException;
}
