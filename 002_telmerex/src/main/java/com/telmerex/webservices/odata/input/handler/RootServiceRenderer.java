/*
 * Builds the root service document for the given base URL. It has one workspace titled "Default"
 * that holds a collection for each ODataInputElementType flagged as a collection, in enum
 * declaration order. Each collection uses the type's name as both its href and its title.
 * getRootMetadataContent only delegates to the metadata document factory.
 */
package com.telmerex.webservices.odata.input.handler;

import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.metadata.ODataMetaDataService;
import com.telmerex.webservices.odata.model.root.ODataService;

import java.util.ArrayList;
import java.util.Collection;

public class RootServiceRenderer
{

    public static ODataService getRootContent(String baseUrl)
    {
        ODataService oDataService = new ODataService();
        oDataService.setXmlBase(baseUrl);

        ODataService.ServiceWorkspace workspace = new ODataService.ServiceWorkspace();
        workspace.setWorkspaceTitle("Default");

        Collection<ODataService.ServiceCollection> collections = new ArrayList<ODataService.ServiceCollection>();
        for (ODataInputElementType inputType : ODataInputElementType.values())
        {
            if (inputType.isCollection())
            {
                ODataService.ServiceCollection collection = new ODataService.ServiceCollection();
                collection.setCollectionHref(inputType.getName());
                collection.setCollectionTitle(inputType.getName());
                collections.add(collection);
            }
        }
        workspace.setCollections(collections);
        oDataService.setWorkspace(workspace);
        return oDataService;
    }

    public static ODataMetaDataService getRootMetadataContent()
    {
        return ODataMetaDataService.constructMetaDataDocument();
    }
}
