/*
 * Defines the serializable desktop-node creation task, which adds no behaviour of its own and only
 * hands the request and app IDs to its superclass constructor.
 */
package com.torrerio.imanager.impl;

import com.torrerio.icloud.api.ProcessAllTransient;
import com.torrerio.icloud.commontypes.TaskInfo;

import java.io.Serializable;

@ProcessAllTransient
public class CreateDesktopTask extends CreateGeneralNodeTask implements Serializable {

	private static final long serialVersionUID = -2285167341993587420L;

	public CreateDesktopTask(TaskInfo paramTaskInfo, String[] appIds) {
		super(paramTaskInfo, appIds);
	}
}
