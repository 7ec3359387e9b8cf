/*
 * Schedules the synchronisation task on its own named Timer: start waits delay milliseconds, then
 * repeats every period milliseconds, and period must be positive or schedule throws.
 */
package com.torrerio.imanager.impl.inspect;

import java.util.Timer;

public class SynchronizeServicesTimerTaskManager {

	private Timer timer = new Timer("Timer-SynchronizeServicesTimerTask");
	private long delay;
	private long period;

	private SynchronizeServicesTimerTask task;

	public void setDelay(long delay) {
		this.delay = delay;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	public void setTask(SynchronizeServicesTimerTask task) {
		this.task = task;
	}

	void setTimer(Timer timer) {
		this.timer = timer;
	}

	public void start() {
		timer.schedule(this.task, this.delay, this.period);
	}

	/**
	 * After cancel the timer accepts no new schedules, so calling start again throws
	 * IllegalStateException.
	 */
	public void stop() {
		timer.cancel();
	}

}
