/*
 * Fans each notification out to every Notification bean in the Spring context. When the context is
 * set, setApplicationContext collects all beans of that type in the order the context lists their
 * names. dispatch then calls send on each of them in that order.
 */
package com.torrerio.imanager.notification.impl;

import com.torrerio.imanager.notification.Notification;
import com.torrerio.imanager.notification.NotificationDispatcher;
import com.torrerio.imanager.notification.commontypes.NotificationEntity;

import java.util.List;

import org.apache.commons.compress.utils.Lists;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class NotificationDispatcherImpl implements NotificationDispatcher, ApplicationContextAware {
    /**
     * Starts empty, so dispatch before the context is injected reaches no channel.
     */
    private List<Notification> notifications = Lists.newArrayList();

    @Override
    public void dispatch(NotificationEntity entity) {
        // An exception thrown by one channel's send stops the loop, and later channels don't
        // receive the entity.
        notifications.forEach(notification -> {
            notification.send(entity);
        });
    }

    @Override
    public void setApplicationContext(ApplicationContext cpplicationContext) throws BeansException {
        // Each call appends, so a second call would register every bean again.
        for (String beanName : cpplicationContext.getBeanNamesForType(Notification.class)) {
            notifications.add(cpplicationContext.getBean(beanName, Notification.class));
        }

    }
}
