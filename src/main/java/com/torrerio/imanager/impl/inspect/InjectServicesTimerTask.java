/*
 * Timer task that calls InspectComponent.injectServices on each run; inspectComponent must be set
 * before the task is scheduled.
 */
package com.torrerio.imanager.impl.inspect;

import com.torrerio.imanager.components.InspectComponent;

import java.io.IOException;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * 服务注入定时器任务
 */
public class InjectServicesTimerTask extends TimerTask {

	private static Logger logger = Logger.getLogger(InjectServicesTimerTask.class);
	private InspectComponent inspectComponent;

	public void setInspectComponent(InspectComponent inspectComponent) {
		this.inspectComponent = inspectComponent;
	}

	private void doInjectServices() throws IOException {
		this.inspectComponent.injectServices();
	}

	@Override
	public void run() {
		// Catching every exception keeps a failed run from ending the Timer thread, which would
		// stop all later runs.
		try {
			doInjectServices();
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
	}
}
