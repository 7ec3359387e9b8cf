/*
 * Carries arrays of host ids and item names as query input.
 */
package com.torrerio.imanager.restcommontypes;

public class QueryZabbixItemsParameter {
	public String[] hostIds;
	public String[] itemNames;
}
