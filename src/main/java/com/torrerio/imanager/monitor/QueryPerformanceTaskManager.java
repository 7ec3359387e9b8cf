package com.torrerio.imanager.monitor;

import java.util.Timer;

/**
 * 
 * <p>
 * <b>QueryPerformanceTaskManager</b>
 * </p>
 * <p>
 * 查询性能数据的任务管理器
 * </p>
 */
public class QueryPerformanceTaskManager {

    private Timer timer;

    private long delay = 1000l;

    private long period = 30000l;

    private QueryRealTimePerformanceTask task;

    public QueryPerformanceTaskManager() {
        timer = new Timer("Timer-QueryRealTimePerformanceTask");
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

    public void setTask(QueryRealTimePerformanceTask task) {
        this.task = task;
    }

    /**
     * The task receives the same period it is scheduled with. The first run comes after delay ms,
     * then one every period ms (defaults 1 s and 30 s).
     */
    public void start() {
        task.setQueryPeriod(period);
        timer.schedule(task, delay, period);
    }

    /**
     * A cancelled Timer cannot schedule again, so calling start after stop throws
     * IllegalStateException.
     */
    public void stop() {
        timer.cancel();
    }
}
