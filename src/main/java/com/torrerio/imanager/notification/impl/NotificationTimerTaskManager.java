/*
 * Schedules the notification task on its own named Timer thread: start runs it after delay ms and
 * then every period ms, and stop cancels the timer.
 */
package com.torrerio.imanager.notification.impl;

import java.util.Timer;

public class NotificationTimerTaskManager {
    private Timer timer = new Timer("Timer-NotificationTimerTask");
    private long delay;
    private long period;
    private NotificationTimerTask task;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public void setTask(NotificationTimerTask task) {
        this.task = task;
    }

    public void start() {
        // Timer rejects a period of zero or less. After stop, or when the same task is scheduled
        // twice, schedule throws IllegalStateException.
        timer.schedule(task, delay, period);
    }

    public void stop() {
        timer.cancel();
    }

}
