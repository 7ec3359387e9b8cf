/*
 * Serializable contract for application type configurations, exposing a map of user attributes.
 */
package com.torrerio.imanager.commontypes;

import java.io.Serializable;
import java.util.Map;

public interface AppTypeConfig extends Serializable{

	Map<String,Object> getUserAttribute();
}
