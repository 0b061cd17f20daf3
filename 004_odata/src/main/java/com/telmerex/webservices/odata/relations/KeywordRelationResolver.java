package com.telmerex.webservices.odata.relations;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.Keyword;
import com.telmerex.storage.RelatedKeyword;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.TaxonomyItem;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.TaxonomyDAO;
import com.telmerex.util.TCMURI;
import com.telmerex.webservices.odata.DAOUtil;
import com.telmerex.webservices.odata.exceptions.ODataStorageException;
import com.telmerex.webservices.odata.input.handler.ODataEntityRelationElement;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class maintains the relations between Keywords and items.
 */
public class KeywordRelationResolver extends AbstractRelationResolver {

	private final Logger log = LoggerFactory.getLogger(KeywordRelationResolver.class);

	/**
	 * Inserts a new relatedKeyword object and attaches it to the ItemMeta, then the ItemMeta
	 * will be updated into the database
	 */
	@Override
	public void insertRelation(ODataEntityRelationElement entityFrom, ODataEntityRelationElement entityTo) throws StorageException, ODataStorageException {
		log.debug("Inserting relation from {} to {}", entityFrom.getIdInputElementType(), entityTo.getIdInputElementType());

		// PublicationId comes from the keyword (entityTo), but it is also used to look up the item
		// meta, so the keyword and the item must share a publication. A non-numeric identifier
		// throws NumberFormatException, which is not wrapped here.
		int publicationId = Integer.valueOf(entityTo.getIdInputElementType().getIdentifier("PublicationId"));
		int itemId = Integer.valueOf(entityFrom.getIdInputElementType().getIdentifier("ItemId"));

		// Ids of 0 or below are rejected before any storage access.
		if (publicationId > 0 && itemId > 0) {
			// Gets the correct ItemDAO.
			ItemDAO itemDAO = (ItemDAO) DAOUtil.getRightDAO(publicationId, StorageTypeMapping.ITEM_META);

			// Find the ItemMeta object with the itemId and publicationId
			ItemMeta itemMeta = itemDAO.findByPrimaryKey(publicationId, itemId);

			if (itemMeta != null) {
				log.trace("Found ItemMeta for publicationId: {} and itemId: {}", publicationId, itemId);
				// Get all existing keywords that are already attached to this
				// ItemMeta
				List<RelatedKeyword> keywords = itemMeta.getRelatedKeywords();

				// Check if the keyword that we want to add is already existing.
				// If NOT then we add the new keyword to the list, otherwise we
				// do nothing
				if (keywordExists(keywords, entityTo) == -1) {
					RelatedKeyword relatedKeyword = mapKeywordToRelatedKeyword(entityTo, itemMeta);

					// This is null when any keyword id is 0 or below. In that case nothing is
					// stored and no error is raised.
					if (relatedKeyword != null) {
						keywords.add(relatedKeyword);

						// Only if the ItemMeta has been changed (new keyword
						// added)
						// we store the ItemMeta, otherwise not.
						itemDAO.store(itemMeta);
					}
				}
			} else {
				throw new ODataStorageException("Couldn't insert relation. ItemMeta couldn't be retrieved!");
			}
		} else {
			throw new ODataStorageException("Couldn't insert relation. Identifier of the entities is not valid!");
		}

	}

	/**
	 * Checks if the entry is a keyword within the given list If YES then
	 * returns the index, otherwise returns -1
	 * 
	 * @param keywords
	 *            list of keywords of type RelatedKeyword
	 * @param keywordEntry
	 *            representation of the keyword
	 * @return isNotPresent -1 if the keyword not presented, otherwise the index
	 *         of the keyword
	 */
	private int keywordExists(List<RelatedKeyword> keywords, ODataEntityRelationElement keywordEntry) {
		// A match requires the publication, keyword and taxonomy ids to be equal. If any id in the
		// entry is 0 or below, this returns -1, as if the keyword were absent.
		int publicationId = Integer.valueOf(keywordEntry.getIdInputElementType().getIdentifier("PublicationId"));
		int id = Integer.valueOf(keywordEntry.getIdInputElementType().getIdentifier("Id"));
		int taxonomyId = Integer.valueOf(keywordEntry.getIdInputElementType().getIdentifier("TaxonomyId"));

		// Checks first if all identifiers values are not 0.
		if (publicationId > 0 && id > 0 && taxonomyId > 0) {
			for (Iterator<RelatedKeyword> iterator = keywords.iterator(); iterator.hasNext();) {
				RelatedKeyword relatedKeyword = iterator.next();

				// Check by comparing the publicationId, the keywordId and the
				// taxonomyId. If they are matching then the keyword exists
				// within the relatedKeywords in ItemMeta.
				if (relatedKeyword.getPublicationId() == publicationId && relatedKeyword.getKeywordId() == id && relatedKeyword.getTaxonomyId() == taxonomyId) {
					log.debug("The keyword {} is already related with this item.", keywordEntry.getIdInputElementType());
					// indexOf returns the position of the first equal element in the list.
					return keywords.indexOf(relatedKeyword);
				}
			}
		}
		return -1;
	}

	/**
	 * Maps a ODataEntityRelationElement object to the RelatedKeyword entity
	 * 
	 * @param keywordEntry
	 * @param itemMeta
	 * @return
	 * @throws StorageException
	 */
	private RelatedKeyword mapKeywordToRelatedKeyword(ODataEntityRelationElement keywordEntry, ItemMeta itemMeta) throws StorageException {

		// Builds a new related keyword for the item meta, or returns null if any id is not
		// positive. Looking up the keyword and category names is best effort.
		int publicationId = Integer.valueOf(keywordEntry.getIdInputElementType().getIdentifier("PublicationId"));
		int id = Integer.valueOf(keywordEntry.getIdInputElementType().getIdentifier("Id"));
		int taxonomyId = Integer.valueOf(keywordEntry.getIdInputElementType().getIdentifier("TaxonomyId"));

		RelatedKeyword relatedKeyword = null;
		// Checks first if all identifiers values are not 0.
		if (publicationId > 0 && id > 0 && taxonomyId > 0) {
			relatedKeyword = new RelatedKeyword();
			relatedKeyword.setKeywordId(id);
			relatedKeyword.setPublicationId(publicationId);
			relatedKeyword.setRelatedItem(itemMeta);
			relatedKeyword.setTaxonomyId(taxonomyId);
			// Tax facet type used for related keywords.
			relatedKeyword.setTaxFacetType(64);
			relatedKeyword.setItemId(itemMeta.getItemId());

			// Get the TaxonomyDAO to fetch the keyword by its id based on the
			// publicationId from the keywordEntry
			TaxonomyDAO taxonomyDAO = (TaxonomyDAO) DAOUtil.getRightDAO(publicationId, StorageTypeMapping.TAXONOMY);
			List<TaxonomyItem> keywords = taxonomyDAO.findTaxonomyKeyword(publicationId, id, 1024);
			log.trace("Trying to get keyword and category data if exists, otherwise setting empty string for keyword and category names!");
			// Any failure in the name lookup is caught below: an empty result, a non-Keyword item,
			// or an unparsable parent URI. Both names are then set to empty strings, and the
			// relation is still created.
			try {
				Keyword keyword = (Keyword) keywords.get(0);
				String parentId = keyword.getParent();
				// The category is the keyword's parent, and its item id from the TCM URI drives
				// the second lookup.
				TCMURI tcmuri = new TCMURI(parentId);
				int catId = tcmuri.getItemId();
				List<TaxonomyItem> categories = taxonomyDAO.findTaxonomyKeyword(publicationId, catId, 512);
				Keyword category = (Keyword) categories.get(0);
				relatedKeyword.setCategoryName(category.getName());
				relatedKeyword.setKeywordName(keyword.getName());
				log.debug("Got category name: {} and keyword name: {}", category.getName(), keyword.getName());
			} catch (Exception ex) {
				log.debug("Some Exception occurred while trying to retrieve keyword and category data!", ex);
				relatedKeyword.setCategoryName("");
				relatedKeyword.setKeywordName("");
			}

		}

		return relatedKeyword;
	}

	/**
	 * This will be ignored; keyword relations can only be inserted or removed.
	 */
	@Override
	public void updateRelation(ODataEntityRelationElement entityFrom, ODataEntityRelationElement entityTo) throws StorageException, ODataStorageException {
		// Keyword relations are only inserted or removed, so updates are ignored.
		log.warn("This relation will not be updated. Link relations could be only inserted or removed.");
	}

	/**
	 * Removes the keyword based on the given keywordEntry representation from
	 * the given relatedKeywordList.
	 */
	@Override
	public void removeRelation(final ODataEntityRelationElement entityFrom, final ODataEntityRelationElement entityTo) throws StorageException, ODataStorageException {
		log.debug("Removing relation from {} to {}", entityFrom.getIdInputElementType(), entityTo.getIdInputElementType());
		// Identifiers are taken in the same way as in insertRelation. PublicationId comes from the
		// keyword and also selects the item meta.
		int publicationId = Integer.valueOf(entityTo.getIdInputElementType().getIdentifier("PublicationId"));
		int itemId = Integer.valueOf(entityFrom.getIdInputElementType().getIdentifier("ItemId"));

		if (publicationId > 0 && itemId > 0) {
			// Gets the correct ItemDAO.
			ItemDAO itemDAO = (ItemDAO) DAOUtil.getRightDAO(publicationId, StorageTypeMapping.ITEM_META);

			// Find the ItemMeta object with the itemId and publicationId
			ItemMeta itemMeta = itemDAO.findByPrimaryKey(publicationId, itemId);

			if (itemMeta != null) {
				log.trace("Found ItemMeta for publicationId: {} and itemId: {}", publicationId, itemId);
				List<RelatedKeyword> keywords = itemMeta.getRelatedKeywords();
				int keywordIdx = keywordExists(keywords, entityTo);
				// Removing a keyword that is not related is not an error, and the item meta is
				// then not stored.
				if (keywordIdx > -1) {
					log.trace("Found the relatedKeyword we want to remove: " + entityTo.getIdInputElementType());
					// Removes by the index that keywordExists returned.
					keywords.remove(keywordIdx);
					itemDAO.store(itemMeta);
				} else {
					log.trace("The keyword to be removed was not found: " + entityTo.getIdInputElementType());
				}

			} else {
				throw new ODataStorageException("Couldn't remove relation. ItemMeta couldn't be retrieved!");
			}
		} else {
			throw new ODataStorageException("Couldn't remove relation. Identifier of the entities is not valid!");
		}
	}
}
