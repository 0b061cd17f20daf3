/*
 * Builds an OData Atom entry for one template from its TemplateMeta, keyed by publication id and
 * item id. addEntity stores the meta, and buildContent checks it and wraps it as properties.
 * buildMetaInfo takes the title, the trustee as author and the modification date from the meta,
 * and buildLinks adds an edit link and a ComponentPresentations feed. buildMetaInfo and buildLinks
 * read the meta without a null check, so addEntity must succeed before them.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.TemplateMeta;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.TemplatePropertyWrapper;

import java.util.ArrayList;
import java.util.List;

public class TemplateEntryBuilder extends EntryBuilder {

    /**
     * Null until addEntity succeeds.
     */
    private TemplateMeta templateMeta;

    public TemplateEntryBuilder() {
        super();
    }

    public TemplateEntryBuilder(String baseURL) {
        super(baseURL);
    }

    @Override
    protected void buildContent() throws FeedBuildingException {
        if (this.templateMeta != null) {
            this.entry.setPropertyWrapper(new TemplatePropertyWrapper(this.templateMeta));
        } else {
            throw new FeedBuildingException("Template must be set prior to building the template entry content");
        }
    }

    @Override
    protected void buildLinks() {
        List<ODataLink> links = new ArrayList<ODataLink>();

        // The publication id comes first: for template 15 in publication 2 the href is
        // Templates(PublicationId=2,ItemId=15), the same key order the entry id uses.
        links.add(constructLink("Template", null, String.format("Templates(PublicationId=%d,ItemId=%d)", this.templateMeta.getPublicationId(), this.templateMeta.getItemId()), "edit", null));
        // Component presentations form a collection, so this link uses type=feed.
        links.add(constructLink("ComponentPresentations", "application/atom+xml;type=feed", String.format("Templates(PublicationId=%d,ItemId=%d)/ComponentPresentations", this.templateMeta.getPublicationId(), this.templateMeta.getItemId()), "http://schemas.microsoft.com/ado/2007/08/dataservices/related/ComponentPresentations", null));

        this.entry.setLinks(links);
    }

    @Override
    protected void buildMetaInfo() {
        this.entry.setId(String.valueOf(this.getBaseURL() + String.format("Templates(PublicationId=%d,ItemId=%d)", this.templateMeta.getPublicationId(), this.templateMeta.getItemId())));
        this.entry.setTitle(new ODataProperty(this.templateMeta.getTitle()));
        this.entry.setAuthor(new ODataAuthor(this.templateMeta.getTrustee()));
        this.entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.Template"));
        // The updated date is the stored modification date, not the build time.
        this.entry.setUpdated(this.templateMeta.getModificationDate());
        
        this.entry.setEntryType(ODataInputElementType.TEMPLATES);
    }

    @Override
    public void addEntity(BaseEntity entity) throws FeedBuildingException {
        // Null is rejected before the type test so each case gets its own message, and a failed
        // call leaves the earlier value in place.
        if (entity == null) {
            throw new FeedBuildingException("Cannot use template entry builder with a null entity.");
        }

        if (entity instanceof TemplateMeta) {
            this.templateMeta = (TemplateMeta) entity;
        } else {
            throw new FeedBuildingException("Unsupported base entity for template entry builder.");
        }
    }
}
