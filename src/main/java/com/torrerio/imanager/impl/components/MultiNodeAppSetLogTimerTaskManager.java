/*
 * Owns one named Timer that runs the log task with fixed-delay scheduling, by default first after
 * 5000 ms and then 3000 ms after each run; set task, delay and period before start, and a
 * cancelled Timer cannot be started again.
 */
package com.torrerio.imanager.impl.components;

import java.util.Timer;

/**
 * 应用集合(集群)日志采集定时任务管理器
 *
 */
public class MultiNodeAppSetLogTimerTaskManager {

    private Timer timer = new Timer("Timer-MultiNodeAppSetLogTimerTask");
    private long delay = 5000;
    private long period = 3000;
    private MultiNodeAppSetLogTimerTask task;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public void setTask(MultiNodeAppSetLogTimerTask task) {
        this.task = task;
    }

    public void start() {
        this.timer.schedule(task, delay, period);
    }

    public void stop() {
        this.timer.cancel();
    }

}
