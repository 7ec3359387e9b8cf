/*
 * Supplies an empty model, so the test template must render without any variables; the entity is
 * ignored.
 */
package com.torrerio.imanager.notification.email;

import com.google.common.collect.Maps;
import com.torrerio.imanager.notification.commontypes.NotificationEntity;

import java.util.Map;

public class TestEmailContent extends AbstractEmailContent {

    @Override
    public Map<String, Object> getAttributes(NotificationEntity entity) {
        return Maps.newHashMap();
    }
}
