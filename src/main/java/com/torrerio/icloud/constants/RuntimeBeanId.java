/*
 * Bean names, all prefixed "rt_", for four kinds of task beans; the private constructor keeps the
 * class from being instantiated.
 */
package com.torrerio.icloud.constants;

public final class RuntimeBeanId {

	public static final String CREATE_SERVER_TASK = "rt_createServerTask";

	public static final String CREATE_DESKTOP_TASK = "rt_createDesktopTask";

	public static final String CREATE_CLUSTER_TASK = "rt_createClusterTask";

	public static final String UPDATE_ISERVER_TASK = "rt_updateIServerTask";

	private RuntimeBeanId() {
	}
}
