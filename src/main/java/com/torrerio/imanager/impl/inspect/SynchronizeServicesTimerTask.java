/*
 * Timer task that calls InspectComponent.synchronizeServices on each run; inspectComponent must be
 * set before the task is scheduled.
 */
package com.torrerio.imanager.impl.inspect;

import com.torrerio.imanager.components.InspectComponent;

import java.io.IOException;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * 应用服务同步定时器任务
 */
public class SynchronizeServicesTimerTask extends TimerTask {

	private static Logger logger = Logger.getLogger(SynchronizeServicesTimerTask.class);
	private InspectComponent inspectComponent;

	public void setInspectComponent(InspectComponent inspectComponent) {
		this.inspectComponent = inspectComponent;
	}

	private void doSynchronizeServices() throws IOException {
		inspectComponent.synchronizeServices();
	}

	@Override
	public void run() {
		// Any exception is logged and swallowed, because an exception escaping run would stop the
		// Timer thread and every later run.
		try {
			doSynchronizeServices();
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
	}

}
