/*
 * Polls the container's running state on a background timer and caches it in a flag that callers
 * read without contacting Docker. start schedules one task (1 s delay, then every 2 s); stop
 * cancels the timer so a later start builds a new one.
 */
package com.torrerio.imanager.components.impl;

import java.util.Timer;
import java.util.TimerTask;

public class KeepAlivedStatusManager {
	// 定时器
	private Timer timer = null;
	// 延迟1秒
	private long delay = 1000;
	// 间隔两秒
	private long period = 2000;
	private KeepAlivedContainer keepAlivedContainer;;
	private boolean running;
	private boolean started;

	public boolean keepAlivedRunning() {
		return this.running;
	}

	public void setKeepAlivedContainer(KeepAlivedContainer keepAlivedContainer) {
		this.keepAlivedContainer = keepAlivedContainer;
	}

	public void start() {
		if (!started) {
			started = true;
			if (timer == null) {
				timer = new java.util.Timer("Timer-KeepAlivedStatusTask");
			}
			StatusTask task = new StatusTask();
			timer.schedule(task, delay, period);
		}
	}
	
	public void stop(){
		try{
			timer.cancel();
		}catch(Exception e){
			;
		}finally {
			timer = null;
			started = false;
		}
	}

	class StatusTask extends java.util.TimerTask {
		@Override
		public void run() {
			try {
				// Any exception during the check, such as an unreachable daemon, is recorded as
				// not running.
				running = keepAlivedContainer.keepAlivedRunning();
			} catch (Exception e) {
				running = false;
			}
		}
	}
}
