package com.torrerio.imanager.monitor.database.impl;

import java.util.Timer;

public class MonitorDatabaseTaskManager {
    private Timer timer;

    private long delay = 1000l;

    private long period = 30000l;

    private MonitorDatabaseTask task;

    /**
     * 初始化任务管理器
     */
    public MonitorDatabaseTaskManager() {
        timer = new Timer("Timer-MonitorDatabaseTask");
    }

    /**
     * @param delay the delay to set
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    /**
     * @param period the period to set
     */
    public void setPeriod(long period) {
        this.period = period;
    }

    /**
     * @param task the task to set
     */
    public void setTask(MonitorDatabaseTask task) {
        this.task = task;
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    /**
     * 开始查询任务
     */
    public void start() {
        // The first run comes after delay ms, then one every period ms (defaults 1 s and 30 s). A
        // TimerTask can be scheduled only once, so a second start throws IllegalStateException.
        timer.schedule(task, delay, period);
    }

    /**
     * 停止任务
     */
    public void stop() {
        // A cancelled Timer cannot be started again.
        timer.cancel();
    }
}
