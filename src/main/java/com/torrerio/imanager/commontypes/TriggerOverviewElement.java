/*
 * Defines a tree node for the trigger overview: a target name, a type string, an array of trigger
 * entries and a list of child nodes.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;

/**
 * 概览树中元素结构定义。
 */
public class TriggerOverviewElement {
	public static final String TYPE_GROUP = "GROUP";
	public static final String TYPE_NODE = "NODE";

	public String targetName;
	/**
	 * TYPE_GROUP and TYPE_NODE are the values declared for this field, but nothing here restricts
	 * it to them.
	 */
	public String type;
	public TriggerInfo[] triggers;
	public List<TriggerOverviewElement> children;


	public static class TriggerInfo {
		public String description;
		public Status status;
		public String url;

		public enum Status {
			OK, PROBLEM, NA
		}
	}


	public enum TriggerType {
		ISERVER_AVAILABLE, IPORTAL_AVAILABLE, CPU,AppStatus,DBStatus,
		OSMEM,AppMEM,AvgProcessingTime
	}
}
