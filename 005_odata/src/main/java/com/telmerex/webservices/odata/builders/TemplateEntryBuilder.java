/*
 * Builds an OData Atom entry for one template's metadata, keyed by PublicationId and ItemId.
 * addEntity stores the TemplateMeta. buildContent wraps it as properties, buildLinks adds a self
 * link and a feed of component presentations, and buildMetaInfo takes the title, trustee and
 * modification date from it. Only buildContent checks for a stored template, so addEntity must run
 * before buildLinks and buildMetaInfo.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.TemplateMeta;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.TemplatePropertyWrapper;

import java.util.ArrayList;
import java.util.List;

public class TemplateEntryBuilder extends EntryBuilder
{
    /**
     * Relies on EntryBuilder's no-argument constructor for the base URL.
     */
    public TemplateEntryBuilder()
    {
    }

    public TemplateEntryBuilder(String baseURL)
    {
        super(baseURL);
    }

    /**
     * Null until addEntity stores a TemplateMeta.
     */
    private TemplateMeta templateMeta;

    /**
     * Checks the stored template first, so a missing entity surfaces as FeedBuildingException
     * instead of failing inside the wrapper.
     */
    protected void buildContent() throws FeedBuildingException
    {
        if ( templateMeta == null )
        {
            throw new FeedBuildingException("Template must be set prior to building the template entry content");
        }
        entry.setPropertyWrapper(new TemplatePropertyWrapper(templateMeta));
    }

    protected void buildLinks()
    {
        List<ODataLink> links = new ArrayList<ODataLink>();

        // For example, PublicationId 2 and ItemId 40 give Templates(PublicationId=2,ItemId=40).
        // The ComponentPresentations feed appends its own name to that path.
        links.add(constructLink("Template",
                               null,
                               String.format("Templates(PublicationId=%d,ItemId=%d)", templateMeta.getPublicationId(), templateMeta.getItemId()),
                               "edit",
                               null));
        links.add(constructLink("ComponentPresentations",
                               "application/atom+xml;type=feed",
                               String.format("Templates(PublicationId=%d,ItemId=%d)/ComponentPresentations", templateMeta.getPublicationId(), templateMeta.getItemId()),
                               "http://schemas.microsoft.com/ado/2007/08/dataservices/related/ComponentPresentations",
                               null));
        entry.setLinks(links);
    }

    protected void buildMetaInfo()
    {
        // The id reuses the self-link path after the base URL; String.valueOf returns that string
        // unchanged.
        entry.setId(String.valueOf(getBaseURL() + String.format("Templates(PublicationId=%d,ItemId=%d)", templateMeta.getPublicationId(), templateMeta.getItemId())));
        entry.setTitle(new ODataProperty(templateMeta.getTitle()));
        // The author is the template's trustee and the updated time is its stored modification
        // date, not the build time.
        entry.setAuthor(new ODataAuthor(templateMeta.getTrustee()));
        entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.Template"));
        entry.setUpdated(templateMeta.getModificationDate());
        entry.setEntryType(DefaultDataTypeBundle.TEMPLATES);
    }

    /**
     * Accepts only TemplateMeta. Null or any other type throws FeedBuildingException and leaves
     * the stored template unchanged.
     */
    public void addEntity(BaseEntity baseEntity) throws FeedBuildingException
    {
        if ( baseEntity == null )
        {
            throw new FeedBuildingException("Cannot use template entry builder with a null entity.");
        }
        if ( baseEntity instanceof TemplateMeta )
        {
            templateMeta = ((TemplateMeta)baseEntity);
        }
        else
        {
            throw new FeedBuildingException("Unsupported base entity for template entry builder.");
        }
    }

}
