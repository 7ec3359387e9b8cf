/*
 * JAX-RS body writer that serialises response entities to JSON text with FastJsonUtils and writes
 * that text as UTF-8. The runtime asks isWriteable first and then calls writeTo, which sets the
 * Content-Type header before writing any bytes.
 */
package com.torrerio.imanager.impl.web;

import com.torrerio.icloud.impl.utils.FastJsonUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

@Provider
@Produces("application/json")
public class JsonEncoder implements MessageBodyWriter {

	private FastJsonUtils jsonUtils;

	public JsonEncoder() {
		jsonUtils = new FastJsonUtils();
	}

	@Override
	public long getSize(Object object, Class aClass, Type type,
			Annotation[] annotations, MediaType mediaType) {
		// Returning -1 tells the runtime the body length is not known in advance.
		return -1;
	}

	@Override
	public boolean isWriteable(Class aClass, Type type, Annotation[] annotations, MediaType mediaType) {
		// MediaType.equals also compares parameters, so only a bare application/json matches;
		// application/json;charset=UTF-8 does not.
		if(MediaType.APPLICATION_JSON_TYPE.equals(mediaType)){
			return true;
		}
		return false;
	}

	@Override
	public void writeTo(Object entity, Class type, Type genericType,
                        Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap httpHeaders, OutputStream entityStream)
			throws IOException,WebApplicationException {

		// A null entity yields an empty body, and the Content-Type header is left unchanged.
		if (entity == null)
			return;
		
		// The charset is appended to the negotiated type, so application/json becomes
		// application/json;charset=UTF-8, matching the writer's encoding below.
		httpHeaders.putSingle("Content-Type", mediaType.toString()+";charset=UTF-8");
		
		Writer writer = new BufferedWriter(new OutputStreamWriter(entityStream, "utf-8"));

		String s = jsonUtils.toJson(entity);
		writer.write(s, 0, s.length());
		// Closing flushes the buffered text, which would otherwise stay unwritten; it also closes
		// the underlying entity stream.
		writer.close();
	}
}
