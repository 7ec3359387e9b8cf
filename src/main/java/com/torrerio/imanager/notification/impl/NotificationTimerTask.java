/*
 * Runs one notification round on each timer tick: every collector's process() is called in list
 * order, and any non-null entity goes to the dispatcher. An IOException from a collector is logged
 * at debug level and a runtime exception at warn level. Either way the remaining collectors still
 * run and the timer thread keeps going.
 */
package com.torrerio.imanager.notification.impl;

import com.torrerio.imanager.notification.NotificationCollector;
import com.torrerio.imanager.notification.NotificationDispatcher;
import com.torrerio.imanager.notification.commontypes.NotificationEntity;

import java.io.IOException;
import java.util.List;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class NotificationTimerTask extends TimerTask {
    private static Logger logger = Logger.getLogger(NotificationTimerTask.class);

    private NotificationDispatcher dispatcher;
    private List<NotificationCollector> collectors;

    public void setDispatcher(NotificationDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setCollectors(List<NotificationCollector> collectors) {
        this.collectors = collectors;
    }

    @Override
    public void run() {
        // The outer catch covers failures outside a single collector, such as a null collectors
        // list when setCollectors never ran.
        try {
            collectors.forEach(notificationCollector -> {
                try {
                    NotificationEntity entity = notificationCollector.process();
                    // null means nothing to report, which is what AlarmCollector.process returns
                    // when disabled or when no trigger qualifies.
                    if (entity != null) {
                        dispatcher.dispatch(entity);
                    }

                } catch (IOException e) {
                    logger.debug("NotificationCollector error:" + e.getMessage(), e);
                } catch (RuntimeException e) {
                    logger.warn("NotificationCollector error:" + e.getMessage(), e);
                }
            });
        } catch (Exception e) {
            logger.warn("NotificationTimerTask error:" + e.getMessage(), e);
        }
    }
}
