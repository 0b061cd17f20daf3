package com.telmerex.webservices.odata;

import com.telmerex.util.JAXBUtil;
import com.telmerex.util.ServiceExtensionException;
import com.telmerex.util.ServiceExtensionLoader;
import com.telmerex.webservices.extension.ODataEntryRegistrationService;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;
import com.telmerex.webservices.odata.model.metadata.ODataMetaDataService;
import com.telmerex.webservices.odata.model.root.ODataService;
import com.telmerex.webservices.odata.xml.WrappedContext;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the set of classes to be used within the ORM.
 * This is used by the JAX-RS provider mechanism.
 */
@Provider
public class JAXBContextResolver implements ContextResolver<JAXBContext> {
    private static final Logger log = LoggerFactory
            .getLogger(JAXBContextResolver.class);

    /**
     * Initialises the ORM with the required types for marshalling.
     * This has to be manually performed to avoid unwanted parts of the data models getting loaded into the web process
     *
     * @throws javax.xml.bind.JAXBException Thrown if/when the context can't be initialised.
     */
    public static void initializeODataJAXBContext() throws JAXBException {
        // This is a local list that is rebuilt on each call. The five default types come first,
        // then each distinct property wrapper in the order the extensions are found.
        List<Class<?>> SUPPORTED_TYPES = new ArrayList<Class<?>>();

        // Register default types that are understood by this ORM;
        log.info("Adding default JAXB types.");
        SUPPORTED_TYPES.add(ODataFeed.class);
        SUPPORTED_TYPES.add(ODataEntry.class);
        SUPPORTED_TYPES.add(ODataErrorResponse.class);
        SUPPORTED_TYPES.add(ODataService.class);
        SUPPORTED_TYPES.add(ODataMetaDataService.class);

        // Query and add the defined types from the extension point
        try {
            // If any extension fails to load, no extension types are registered and the context is
            // built from the five defaults only.
            List<ODataEntryRegistrationService> entryServices = ServiceExtensionLoader
                    .load(ODataEntryRegistrationService.class);
            for (ODataEntryRegistrationService entryService : entryServices) {
                // Add the right class to use.
                log.info("Adding {} JAXB type.", entryService.getResolverName());
                // Registration happens per service, even when several services share a property
                // wrapper.
                ODataInputElementType.registerType(
                        entryService.getResolverName(),
                        entryService.getResolverClass(),
                        entryService.isResolverForCollection(),
                        entryService.getFunctionalName());
                // Ensure this type is included in the list of supported types.
                if (SUPPORTED_TYPES.contains(entryService.getPropertyWrapper()) == false) {
                    SUPPORTED_TYPES.add(entryService.getPropertyWrapper());
                }
            }
        } catch (ServiceExtensionException e) {
            // Not rethrown to prevent the application being unusuable.
            log.error("An error occurred while loading extension.", e);
        }

        // Create a JAXB Context using all the loaded and defined wrappers and
        // register the types for wrapping into JAXB data types.
        // This handler contains the output of the ORM as XML per entry/item
        // returned to the web service for output.
        JAXBContext context = new WrappedContext(
                JAXBContext.newInstance(SUPPORTED_TYPES
                        .toArray(new Class[SUPPORTED_TYPES.size()])));
        // Every supported type maps to the same wrapped context, so getContext returns that
        // context for any of them.
        for (Class<?> supportedType : SUPPORTED_TYPES) {
            JAXBUtil.registerContext(supportedType, context);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * javax.ws.rs.ext.ContextResolver#getContext(java.lang.Class)
     */
    public JAXBContext getContext(Class<?> objectType) {
        try {
            // JAX-RS treats a null result from a ContextResolver as no context for that type from
            // this provider. A JAXBException is only logged.
            return JAXBUtil.getContext(objectType);
        } catch (JAXBException e) {
            log.error("", e);
            return null;
        }
    }
}
