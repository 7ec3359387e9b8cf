/*
 * Turns JSON request bodies into the declared parameter type using fastjson, for JAX-RS resources.
 */
package com.torrerio.imanager.impl.web;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;

@Provider
@Consumes("application/json")
public class JsonDecoder implements MessageBodyReader<Object> {

	@Override
	public boolean isReadable(Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
		// String parameters are excluded, so they arrive as raw text; wildcard media types also
		// count as compatible.
		return aClass != String.class && MediaType.APPLICATION_JSON_TYPE.isCompatible(mediaType);
	}

	@Override
	public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
			throws IOException, WebApplicationException {
		// Reads the whole body as UTF-8 and parses it into the generic type, so a List<Foo>
		// parameter keeps its element type; any parse failure becomes 400 Bad Request.
		String json = IOUtils.toString(entityStream, "utf-8");
		try {
			return JSON.parseObject(json, genericType);
		} catch (RuntimeException e) {
			throw new BadRequestException(e);
		}
	}
}
