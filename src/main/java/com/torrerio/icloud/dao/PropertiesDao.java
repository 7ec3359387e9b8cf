/*
 * Reads one property value by its key.
 */
package com.torrerio.icloud.dao;

public interface PropertiesDao {

	String selectProperty(String key);
}
