/*
 * Three database kinds, MySQL, Oracle and Mongo, as enum constants.
 */
package com.torrerio.imanager.commontypes;

public enum DBType {
	Mysql, Oracle, Mongo
}
