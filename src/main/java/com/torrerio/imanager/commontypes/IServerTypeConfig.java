/*
 * App-type configuration subtype that adds no fields; JSON deserialization skips unknown
 * properties instead of failing.
 */
package com.torrerio.imanager.commontypes;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IServerTypeConfig extends AbstractAppTypeConfig {
	private static final long serialVersionUID = 5310262960837265405L;
}
