/* Stand-in for the maker's util library: only the members this project calls. */
package com.telmerex.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Registry of JAXB contexts per type, and marshalling to a String.
 */
public final class JAXBUtil {

    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<Class<?>, JAXBContext>();

    private JAXBUtil() {
    }

    public static void registerContext(Class<?> type, JAXBContext context) {
        CONTEXTS.put(type, context);
    }

    /**
     * Marshals with the context registered for the object's class (or a superclass), else with a new
     * context for that class. Marshals to a stream, so a context that post-processes stream output
     * applies, and returns the bytes as UTF-8.
     */
    public static String marshalToString(Object object) throws JAXBException {
        Marshaller marshaller = contextFor(object.getClass()).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        marshaller.marshal(object, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JAXBContext contextFor(Class<?> type) throws JAXBException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            JAXBContext context = CONTEXTS.get(c);
            if (context != null) {
                return context;
            }
        }
        JAXBContext context = JAXBContext.newInstance(type);
        CONTEXTS.put(type, context);
        return context;
    }
}
