/*
 * Tells whether a group member is an app or a node.
 */
package com.torrerio.imanager.commontypes;

public enum GroupMemberType {
	App, Node
}
