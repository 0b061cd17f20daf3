/*
 * Narrows KeywordsResolver to relation lookups that yield one keyword each. Direct entry and
 * collection requests return a fixed error. resolveRelation builds a single namespaced entry
 * either from a custom meta's publication and item ids or from a keyword's parent URI. The parent
 * lookup parses that URI with TCMURI and queries Keyword by publication, taxonomy, id and item
 * type. Any other related type goes to the inherited generateRelationError.
 */
package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.storage.Keyword;
import com.telmerex.util.TCMURI;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.wrappers.CustomMetaPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.KeywordPropertyWrapper;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeywordResolver extends KeywordsResolver {

  private static final Logger LOG = LoggerFactory.getLogger(KeywordResolver.class);
  
  /**
   * Shared by both the entry and the collection override, so either kind of direct request gets
   * the same message.
   */
  private static final String RESOLVE_ERROR = "Keyword is not a valid Collection, "
          + "use Keywords(Id=integer,TaxonomyId=integer,PublicationId=integer)";
  
    /**
     * Constructor for KeywordResolver.
     *
     * @param oDataInputElement ODataInputElement
     * @see com.telmerex.webservices.odata.input.resolver.KeywordsResolver#KeywordsResolver(ODataInputElement)
     */
    public KeywordResolver(final ODataInputElement oDataInputElement) {
      super(oDataInputElement);
    }
    
   /**
    * Keywords(id=i,taxonomyId=j,publicationId=k).
    *
    * @return ODatabase
    * @see com.telmerex.webservices.odata.input.resolver.KeywordsResolver#resolveEntry()
    */
    @Override
    protected ODataBase resolveEntry() {
        LOG.debug("Resolve entry on Keyword relation is not supported");
        return new ODataErrorResponse("", RESOLVE_ERROR);
    }

    /**
     * /odata/Keywords.
     * 
     * @return ODataBase
     * @see com.telmerex.webservices.odata.input.resolver.KeywordsResolver#resolveCollection()
     */
    @Override
    protected ODataBase resolveCollection() {
        LOG.debug("Resolve collection on Component relation is not supported");
        return new ODataErrorResponse("", RESOLVE_ERROR);
    }

    /**
     * Getting related collection.
     * 
     * @param relatedEntry ODataEntry
     * @return ODataBase
     * @throws FeedBuildingException FeedBuildingException
     * @throws JPQLExecutionException JPQLExecutionException
     * 
     * @see com.telmerex.webservices.odata.input.resolver.KeywordsResolver
     *     #resolveRelation(com.telmerex.webservices.odata.model.ODataEntry)
     */
    @Override
    protected ODataBase resolveRelation(final ODataEntry relatedEntry) 
            throws FeedBuildingException, JPQLExecutionException {
        
        // The custom meta's item id is used as the keyword id in the inherited two-argument
        // getKeyword, which filters on publication and id only, with no taxonomy.
        if (relatedEntry.getEntryType() == ODataInputElementType.CUSTOMMETAS) {
            CustomMetaPropertyWrapper properties = (CustomMetaPropertyWrapper) relatedEntry.getPropertyWrapper();
            final int publicationId = parseIdentifier(properties.getPublicationId().getValue());
            final int itemId = parseIdentifier(properties.getItemId().getValue());
            return buildEntry(getKeyword(publicationId, itemId), true);
        }
        // For a keyword relation this class returns the single parent keyword, where the parent
        // class returns the child keyword list for the same type.
        if (relatedEntry.getEntryType() == ODataInputElementType.KEYWORDS) {
            final KeywordPropertyWrapper keyword = (KeywordPropertyWrapper) relatedEntry.getPropertyWrapper();
            // The parent is referenced by a URI string. The child's taxonomy id is used for the
            // parent lookup.
            final String parentUri = keyword.getParent().getValue();
            return buildEntry(loadParentKeyword(parentUri, keyword.getTaxonomyId().getValue()), true);
        }
        
        // Any related type other than CUSTOMMETAS or KEYWORDS produces the base class's relation
        // error.
        return generateRelationError(relatedEntry);
    }
    
    /**
     * Load the parent keyword for a given keyword uri.
     * @param parentKeywordUri The uri.
     * @param taxonomyId The taxonomy id
     * @return The keyword.
     * @throws JPQLExecutionException JPQLExecutionException
     */
    private Keyword loadParentKeyword(final String parentKeywordUri, final String taxonomyId)
            throws JPQLExecutionException {
        try {
            // Throws ParseException when the URI string cannot be parsed, which is handled below.
            final TCMURI parsedKeywordUri = new TCMURI(parentKeywordUri);
            final JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(Keyword.class);
            jpqlExecutor.addParam("publicationId", parsedKeywordUri.getPublicationId());
            // Integer.valueOf throws NumberFormatException on a non-numeric taxonomy id; that
            // exception is not caught here and propagates to the caller.
            jpqlExecutor.addParam("taxonomyId", Integer.valueOf(taxonomyId));
            jpqlExecutor.addParam("id", parsedKeywordUri.getItemId());
            jpqlExecutor.addParam("itemType", parsedKeywordUri.getItemType());
            return (Keyword) jpqlExecutor.execute();
        } catch (ParseException e) {
            // A malformed parent URI yields null instead of an exception, and that null is passed
            // on to buildEntry in resolveRelation.
            return null;
        }
    }
    
}
