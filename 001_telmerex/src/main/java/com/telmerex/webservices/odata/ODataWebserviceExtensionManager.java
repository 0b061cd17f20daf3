/*
 * Finds every WebserviceExtension through ServiceLoader and files each one in a map keyed first by
 * extension type and then by extension name. The steps run once, when the singleton is built, and
 * in this order: register the extensions; gather input-type definitions and property wrapper
 * classes from the ResourceResolver extensions; build one shared JAXB context for those wrappers
 * plus the built-in OData model classes; then build the metadata document from the resource
 * bundles and service operations. After start-up the public methods only read these maps. The
 * typed getters cast the looked-up extension to the interface tied to its type and return null
 * when the type or name is unknown.
 */
package com.telmerex.webservices.odata;

import com.telmerex.util.JAXBUtil;
import com.telmerex.webservices.extension.ODataResourceBundleRegistrationService;
import com.telmerex.webservices.extension.ODataServiceOperation;
import com.telmerex.webservices.extension.ODataWritableEntryService;
import com.telmerex.webservices.extension.ODataWritableStreamEntryService;
import com.telmerex.webservices.extension.WebserviceExtension;
import com.telmerex.webservices.extension.WebserviceExtensionType;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;
import com.telmerex.webservices.odata.model.metadata.ODataMetaDataService;
import com.telmerex.webservices.odata.model.metadata.ODataMetaDataServiceFactory;
import com.telmerex.webservices.odata.model.root.ODataService;
import com.telmerex.webservices.odata.xml.WrappedContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager class for Extensions on this service
 */
@SuppressWarnings("rawtypes")
public class ODataWebserviceExtensionManager {

  private static final Logger LOG = LoggerFactory.getLogger(ODataWebserviceExtensionManager.class);

  /**
   * Built eagerly when the class is initialized, so the whole start-up sequence in the constructor
   * runs once, on first use of the class.
   */
  private static ODataWebserviceExtensionManager INSTANCE = new ODataWebserviceExtensionManager();

  /**
   * Inner maps are created only for types that have at least one extension, so every lookup must
   * check the outer key first. When two extensions share a type and a name, the first one
   * ServiceLoader yields is kept.
   */
  private final Map<WebserviceExtensionType, Map<String, WebserviceExtension>> extensionPoints = new HashMap<WebserviceExtensionType, Map<String, WebserviceExtension>>();

  /**
   * Input-type definitions keyed by name. It is filled only from ResourceResolver extensions and
   * stays empty when there are none.
   */
  private Map<String, ODataInputElementType> registrationEntries = new HashMap<String, ODataInputElementType>();

  /**
   * Built last during start-up because it reads the resource bundles and service operations from
   * the extension map.
   */
  private ODataMetaDataService serviceDocument;

  private ODataWebserviceExtensionManager() {
    initalizeExtensions();
  }

  /**
   * 
   * @return the instance of the extension manager
   */
  public static ODataWebserviceExtensionManager getInstance() {
    return INSTANCE;
  }

  /**
   * Initialize all Extensions registered in meta-inf/services
   */
  private void initalizeExtensions() {
    LOG.info("Initializing webservice extensions");

    // ServiceLoader reads the META-INF/services provider files visible to the current thread's
    // context class loader.
    for (final WebserviceExtension extension : ServiceLoader.load(WebserviceExtension.class)) {

      LOG.info("Detected a Webservice extension: {}", extension.getClass());
      if (!this.extensionPoints.containsKey(extension.getExtensionType())) {
        this.extensionPoints.put(extension.getExtensionType(), new HashMap<String, WebserviceExtension>());
      }
      final Map<String, WebserviceExtension> extensionTypes = this.extensionPoints.get(extension.getExtensionType());

      // Duplicate check. For example, if two WritableService extensions both report the name
      // "asset", the second is only logged as a warning and never reachable by lookup.
      if (!extensionTypes.containsKey(extension.getExtensionName())) {
        extensionTypes.put(extension.getExtensionName(), extension);
        LOG.info("Registered webservice extension: {} of type: {}", extension.getExtensionName(),
                extension.getExtensionType());
      } else {
        LOG.warn("Extension: {} of type: {} could not be registered, existing extension already present",
                extension.getExtensionName(), extension.getExtensionType());
      }

    }
    // Wrapper classes are collected while the input-type map is filled. They must exist before the
    // JAXB context is built in the next step.
    List<Class<?>> supportedTypes = this.loadResources();
    this.intializeDataTypes(supportedTypes);
    this.serviceDocument = ODataMetaDataServiceFactory.constructMetaDataDocument(this.getResourceBundles(),
            this.getServiceOperations());

    LOG.debug("Finished loading webservice extensions");
  }

  /**
   * Returns the property wrapper classes of every ResourceResolver extension, concatenated and
   * duplicates kept, or an immutable empty list when none is registered. Each extension of that
   * type is cast to ODataResourceBundleRegistrationService, so one that does not implement it
   * fails start-up with a ClassCastException.
   */
  private List<Class<?>> loadResources() {
    if (this.extensionPoints.containsKey(WebserviceExtensionType.ResourceResolver)) {
      final Collection<WebserviceExtension> extensions = this.extensionPoints
              .get(WebserviceExtensionType.ResourceResolver).values();
      this.registrationEntries = new HashMap<String, ODataInputElementType>();

      List<Class<?>> wrappers = new ArrayList<Class<?>>();
      for (WebserviceExtension extension : extensions) {
        ODataResourceBundleRegistrationService registrationService = (ODataResourceBundleRegistrationService) extension;

        this.loadResourceMapping(registrationService);
        wrappers.addAll(registrationService.getPropertyWrappers());
      }
      return wrappers;
    }
    return Collections.emptyList();
  }

  @SuppressWarnings("boxing")
  private void loadResourceMapping(final ODataResourceBundleRegistrationService registrationService) {
    // A later entry with the same name replaces an earlier one. Across several extensions, which
    // one wins depends on HashMap iteration order.
    for (final ODataInputElementType registrationEntry : registrationService.getRegistrationEntries()) {

      LOG.debug("Registering OData inputType: {} for area: {}", registrationEntry.getName(),
              registrationEntry.getFunctionalName());
      this.registrationEntries.put(registrationEntry.getName(), registrationEntry);
    }
  }

  @SuppressWarnings("unchecked")
  private void intializeDataTypes(List<Class<?>> extensionSupportedTypes) {
    // Copies the list because the caller may pass the immutable Collections.emptyList(), which
    // would throw on add.
    List<Class<?>> supportedTypes = new ArrayList<>(extensionSupportedTypes);
    supportedTypes.add(ODataFeed.class);
    supportedTypes.add(ODataEntry.class);
    supportedTypes.add(ODataErrorResponse.class);
    supportedTypes.add(ODataService.class);
    supportedTypes.add(ODataMetaDataService.class);
    try {
      // One context covers all classes, and every class in the list, built-in or from an
      // extension, is registered against this same WrappedContext instance.
      JAXBContext context = new WrappedContext(JAXBContext.newInstance(supportedTypes.toArray(new Class[supportedTypes
              .size()])));
      for (final Class<?> supportedType : supportedTypes) {
        LOG.debug("Registering XML data type: {}", supportedType);
        JAXBUtil.registerContext(supportedType, context);
      }
    } catch (JAXBException e) {
      // On failure nothing is registered, but start-up still goes on and the metadata document is
      // built.
      LOG.error("Unable to initialize JAXB Data Types", e);
    }
  }

  /**
   * Null when either the type has no extensions or no extension of that type has this name.
   */
  private WebserviceExtension getExtension(final WebserviceExtensionType extensionType, final String inputType) {
    if (this.extensionPoints.containsKey(extensionType)) {
      final Map<String, WebserviceExtension> extensionTypes = this.extensionPoints.get(extensionType);
      return extensionTypes.get(inputType);

    }
    return null;
  }

  /**
   * Checks whether an extension is registered for both the extension type and the inputtype
   * 
   * @param extensionType
   * @param inputType
   * @return true if the extension is available
   */
  public boolean isExtensionPresent(final WebserviceExtensionType extensionType, final String inputType) {
    if (this.extensionPoints.containsKey(extensionType)) {
      return this.extensionPoints.get(extensionType).containsKey(inputType);
    }
    return false;
  }

  /**
   * Gets the extension for a writable type
   * 
   * @param inputType
   * @return the extension or null if it is not available
   */
  public ODataWritableEntryService getWritableEntryService(final String inputType) {
    // A WritableService extension that does not implement ODataWritableEntryService fails here
    // with a ClassCastException.
    return (ODataWritableEntryService) this.getExtension(WebserviceExtensionType.WritableService, inputType);
  }

  /**
   * Gets the extension for an asset stream type
   * 
   * @param inputType
   * @return the extension or null if it is not available
   */
  public ODataWritableStreamEntryService getStreamService(final String inputType) {
    return (ODataWritableStreamEntryService) this.getExtension(WebserviceExtensionType.WritableStreamService,
            inputType);
  }

  /**
   * Get an Extension that can execute a service opperation
   * 
   * @param resourcePath
   * @return the extension or null if it is not available
   */
  public ODataServiceOperation getServiceOperation(final String resourcePath) {
    // The resource path is used directly as the extension name key.
    return (ODataServiceOperation) this.getExtension(WebserviceExtensionType.ServiceOperation, resourcePath);
  }

  /**
   * Returns the live inner map, not a copy. The callers here only iterate its values.
   */
  private Map<String, WebserviceExtension> getExtensions(final WebserviceExtensionType type) {
    if (this.extensionPoints.containsKey(type)) {
      return this.extensionPoints.get(type);
    }
    return Collections.emptyMap();
  }

  /**
   * @return All the registered resource bundles
   */
  public List<ODataResourceBundleRegistrationService> getResourceBundles() {
    // This local list holds the extension objects themselves, not the input-type map field of the
    // same name.
    final List<ODataResourceBundleRegistrationService> registrationEntries = new ArrayList<ODataResourceBundleRegistrationService>();
    for (final WebserviceExtension extension : this.getExtensions(WebserviceExtensionType.ResourceResolver).values()) {
      registrationEntries.add((ODataResourceBundleRegistrationService) extension);
    }
    return registrationEntries;
  }

  /**
   * @return All the registered service Operations
   */
  public List<ODataServiceOperation> getServiceOperations() {
    final List<ODataServiceOperation> serviceOperations = new ArrayList<ODataServiceOperation>();
    for (final WebserviceExtension extension : this.getExtensions(WebserviceExtensionType.ServiceOperation).values()) {
      serviceOperations.add((ODataServiceOperation) extension);
    }
    return serviceOperations;
  }

  /**
   * Get an OData InputType by name
   * 
   * @param resourceName
   * @return the input type or null if it is not available
   */
  public ODataInputElementType getType(final String resourceName) {
    // Null when the name is unknown or no ResourceResolver extension exists.
    return this.registrationEntries.get(resourceName);
  }

  /**
   * @return The InputType definitions of all registered ResourceResolvers
   */
  public List<ODataInputElementType> getTypes() {
    // Returns a copy, so callers may change the list without touching the map. Order follows
    // HashMap iteration.
    return new ArrayList<ODataInputElementType>(this.registrationEntries.values());
  }

  /**
   * @return The full document describing all functionality
   */
  public ODataMetaDataService getMetadataDocument() {
    return this.serviceDocument;
  }

}
