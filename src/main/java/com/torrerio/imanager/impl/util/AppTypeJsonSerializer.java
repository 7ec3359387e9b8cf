/*
 * Reads an AppTypeInfo from JSON using one Jackson mapper, created at construction and reused for
 * every call.
 */
package com.torrerio.imanager.impl.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrerio.imanager.commontypes.AppTypeInfo;

import java.io.BufferedInputStream;
import java.io.IOException;

public class AppTypeJsonSerializer {

	
	private final ObjectMapper objectMapper;

	public AppTypeJsonSerializer() {
		objectMapper = createObjectMapper();
	}
	
	
	/**
	 * Consumes the stream and maps JSON fields onto AppTypeInfo. Malformed JSON or a mismatched
	 * structure surfaces as one of the declared exceptions.
	 */
	public AppTypeInfo fromJson(BufferedInputStream in) throws JsonParseException, JsonMappingException, IOException  {
		return objectMapper.readValue(in, AppTypeInfo.class);
	}
	
	private ObjectMapper createObjectMapper() {

		ObjectMapper objectMapper = new com.fasterxml.jackson.databind.ObjectMapper();

		
		return objectMapper;
	}
}
