/*
 * Runs an AppSetScaleTimerTask on a dedicated Timer after delay milliseconds and then every period
 * milliseconds, using 60000 when period is blank.
 */
package com.torrerio.imanager.impl.components;

import java.util.Timer;

import org.apache.commons.lang3.StringUtils;

public class AppSetScaleTimerTaskManager {
    private Timer timer = new Timer("Timer-AppSetScaleTimerTask");
    private long delay = 5000;
    private String period;
    private AppSetScaleTimerTask task;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setTask(AppSetScaleTimerTask task) {
        this.task = task;
    }

    public void start() {
        period = StringUtils.isNotBlank(period) ? period : "60000"; // 1分钟
        // Fixed-delay schedule. A non-numeric period throws NumberFormatException, and after stop
        // the Timer cannot schedule again.
        timer.schedule(task, delay, Long.valueOf(this.period));
    }

    public void stop() {
        timer.cancel();
    }
}
