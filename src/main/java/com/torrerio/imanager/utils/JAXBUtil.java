/*
 * Reads an XML file into an object of the given class with JAXB and builds a new context on every
 * call. Unmarshalling by declared type also accepts classes without a root element annotation.
 */
package com.torrerio.imanager.utils;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

public class JAXBUtil {

    public static <T> T XML2JavaBean(File file, Class<T> clazz) throws JAXBException {
        JAXBContext context = JAXBContext.newInstance(clazz);
        return context.createUnmarshaller().unmarshal(new StreamSource(file), clazz).getValue();
    }
}
