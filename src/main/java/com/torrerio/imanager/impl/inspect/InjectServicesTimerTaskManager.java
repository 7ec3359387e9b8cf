/*
 * Runs the injected task on a dedicated named Timer: start waits delay milliseconds, then repeats
 * with fixed-delay scheduling every period milliseconds.
 */
package com.torrerio.imanager.impl.inspect;

import java.util.Timer;

/**
 * 服务注入巡检管理
 */
public class InjectServicesTimerTaskManager {
	private Timer timer = new Timer("Timer-InjectServicesTimerTask");
	private long delay;
	private long period;

	private InjectServicesTimerTask task;

	public void setDelay(long delay) {
		this.delay = delay;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	public void setTask(InjectServicesTimerTask task) {
		this.task = task;
	}

	void setTimer(Timer timer) {
		this.timer = timer;
	}

	public void start() {
		this.timer.schedule(this.task, this.delay, this.period);
	}

	/**
	 * cancel ends the timer for good, so calling start again afterwards throws
	 * IllegalStateException.
	 */
	public void stop() {
		this.timer.cancel();
	}
}
