/*
 * Builds the OData service document from the types registered with
 * ODataWebserviceExtensionManager, listing each collection type under a single workspace. It also
 * returns the metadata document held by that same manager. Both methods are static and keep no
 * state, so callers use them without creating an instance.
 */
package com.telmerex.webservices.odata.input.handler;

import com.telmerex.webservices.odata.ODataWebserviceExtensionManager;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.metadata.ODataMetaDataService;
import com.telmerex.webservices.odata.model.root.ODataService;
import com.telmerex.webservices.odata.model.root.ODataService.ServiceCollection;
import com.telmerex.webservices.odata.model.root.ODataService.ServiceWorkspace;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Renders content for ATOM services.
 *
 */
public class RootServiceRenderer {
    
    /**
     * Instantiates a new root service renderer.
     */
    public RootServiceRenderer(){}
    
    /**
     * Gets the service content.
     *
     * @param baseUrl the base url
     * @return the root content
     */
    public static ODataService getRootContent(String baseUrl){
        ODataService oDataService = new ODataService();
        oDataService.setXmlBase(baseUrl);
        
        ServiceWorkspace workspace = new ServiceWorkspace();
        workspace.setWorkspaceTitle("Default");
        
        // If no registered type is a collection, the workspace still gets this empty list rather
        // than null.
        Collection<ServiceCollection> collections = new ArrayList<ODataService.ServiceCollection>();
        // Only types whose isCollection() returns true become entries, and the rest are skipped.
        for(ODataInputElementType inputType : ODataWebserviceExtensionManager.getInstance().getTypes()){
            if(inputType.isCollection()) {
                ServiceCollection collection = new ServiceCollection();
                // The type name serves as both href and title, so a type named Orders yields href
                // Orders and title Orders.
                collection.setCollectionHref(inputType.getName());
                collection.setCollectionTitle(inputType.getName());
                collections.add(collection);
            }                
        }
        
        workspace.setCollections(collections);
        oDataService.setWorkspace(workspace);
        
        return oDataService;
    }
    
    /**
     * Gets the metadata information.
     *
     * @return the metadata content
     */
    public static ODataMetaDataService getRootMetadataContent(){
        // Nothing is cached here, so each call returns whatever document the manager holds at that
        // moment.
        return ODataWebserviceExtensionManager.getInstance().getMetadataDocument();
    }
}
