/*
 * Builds the OData service root document: one workspace titled "Default" listing a collection
 * entry for each registered input type flagged as a collection. It also returns the metadata
 * document. Both static methods read from the extension manager singleton, so their results depend
 * on what it holds when they are called.
 */
package com.telmerex.webservices.odata;

import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.metadata.ODataMetaDataService;
import com.telmerex.webservices.odata.model.root.ODataService;

import java.util.ArrayList;
import java.util.Collection;

public class RootServiceExecutor {

    public static ODataService getRootContent() {
        ODataService root = new ODataService();
        //Ok - lets create a workspace
        ODataService.ServiceWorkspace workspace = new ODataService.ServiceWorkspace();
        workspace.setWorkspaceTitle("Default");
        Collection<ODataService.ServiceCollection> collection = new ArrayList<>();
        // Entries follow the order of the types the extension manager registered.
        for (ODataInputElementType type : ODataWebserviceExtensionManager.getInstance().getTypes()) {
            //We only want to produce these as items
            if (type.isCollection()) {
                ODataService.ServiceCollection item = new ODataService.ServiceCollection();
                // Href and title both take the type name, so a type named "Orders" gives href
                // "Orders" and title "Orders".
                item.setCollectionHref(type.getName());
                item.setCollectionTitle(type.getName());
                collection.add(item);
            }
        }
        workspace.setCollections(collection);
        root.setWorkspace(workspace);
        return root;
    }

    public static ODataMetaDataService getRootMetadataContent() {

        // Delegates entirely to the extension manager; nothing is assembled here.
        return ODataWebserviceExtensionManager.getInstance().getMetadataDocument();
    }

}
