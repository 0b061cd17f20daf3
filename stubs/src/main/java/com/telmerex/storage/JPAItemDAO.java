/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * Item metadata with its custom meta values and related keywords, and binary metadata.
 */
final class JPAItemDAO extends JPABaseDAO implements ItemDAO {

    JPAItemDAO(String storageId, String transactionId) {
        super(storageId, transactionId);
    }

    @Override
    public ItemMeta findByPrimaryKey(final int publicationId, final int itemId) throws StorageException {
        return execute(em -> load(em, publicationId, itemId));
    }

    @Override
    public ItemMeta findByPrimaryKey(int publicationId, int itemId, ItemTypeSelector selector) throws StorageException {
        ItemMeta item = findByPrimaryKey(publicationId, itemId);
        Class<? extends ItemMeta> kind = selector == ItemTypeSelector.PAGE ? PageMeta.class
                : selector == ItemTypeSelector.COMPONENT ? ComponentMeta.class : TemplateMeta.class;
        return kind.isInstance(item) ? item : null;
    }

    @Override
    public ItemMeta findByPrimaryKey(int publicationId, int itemId, ItemTypeSelector selector, boolean loadRelations)
            throws StorageException {
        return findByPrimaryKey(publicationId, itemId, selector);
    }

    @Override
    public BinaryMeta findBinaryByPrimaryKey(final int publicationId, final int binaryId) throws StorageException {
        return execute(em -> em.find(BinaryMeta.class, new ItemMeta.Key(publicationId, binaryId)));
    }

    @Override
    public void store(final ItemMeta item) throws StorageException {
        execute(em -> {
            upsert(em, item, new ItemMeta.Key(item.getPublicationId(), item.getItemId()));
            storeCustomMetaValues(em, item);
            storeRelatedKeywords(em, item);
            return null;
        });
    }

    @Override
    public void store(final BinaryMeta binaryMeta) throws StorageException {
        execute(em -> {
            upsert(em, binaryMeta, new ItemMeta.Key(binaryMeta.getPublicationId(), binaryMeta.getItemId()));
            return null;
        });
    }

    @Override
    public void remove(final int publicationId, final int itemId) throws StorageException {
        execute(em -> {
            ItemMeta item = em.find(ItemMeta.class, new ItemMeta.Key(publicationId, itemId));
            if (item != null) {
                delete(em, CustomMetaValue.class, "publicationId", publicationId, "itemId", itemId, "itemType", item.itemType());
                delete(em, RelatedKeyword.class, "publicationId", publicationId, "itemId", itemId);
                em.remove(item);
            }
            return null;
        });
    }

    @Override
    public void removeBinary(final int publicationId, final int binaryId) throws StorageException {
        execute(em -> delete(em, BinaryMeta.class, "publicationId", publicationId, "itemId", binaryId));
    }

    private static ItemMeta load(EntityManager em, int publicationId, int itemId) {
        ItemMeta item = em.find(ItemMeta.class, new ItemMeta.Key(publicationId, itemId));
        if (item != null) {
            item.getCustomMetaValues().addAll(em.createQuery("SELECT c FROM " + CustomMetaValue.class.getName()
                    + " c WHERE c.publicationId=:publicationId AND c.itemId=:itemId AND c.itemType=:itemType"
                    + " ORDER BY c.customMetaValueId", CustomMetaValue.class)
                    .setParameter("publicationId", publicationId).setParameter("itemId", itemId)
                    .setParameter("itemType", item.itemType()).getResultList());
            item.getRelatedKeywords().addAll(em.createQuery("SELECT r FROM " + RelatedKeyword.class.getName()
                    + " r WHERE r.publicationId=:publicationId AND r.itemId=:itemId ORDER BY r.relationId", RelatedKeyword.class)
                    .setParameter("publicationId", publicationId).setParameter("itemId", itemId).getResultList());
        }
        return item;
    }

    /*
     * Makes the stored values of the item equal to its list (when the list was loaded or touched).
     */
    private static void storeCustomMetaValues(EntityManager em, ItemMeta item) {
        List<CustomMetaValue> values = item.customMetaValuesOrNull();
        if (values == null) {
            return;
        }
        List<Integer> kept = new ArrayList<Integer>();
        for (CustomMetaValue value : values) {
            value.setPublicationId(item.getPublicationId());
            value.setItemId(item.getItemId());
            value.setItemType(item.itemType());
            CustomMetaValue stored = value.getCustomMetaValueId() == 0 ? null
                    : em.find(CustomMetaValue.class, value.getCustomMetaValueId());
            if (stored != null && stored.getPublicationId() == item.getPublicationId() && stored.getItemId() == item.getItemId()) {
                em.merge(value);
            } else {
                value.setCustomMetaValueId(0);
                em.persist(value);
            }
            kept.add(value.getCustomMetaValueId());
        }
        deleteOthers(em, CustomMetaValue.class, "customMetaValueId", kept, item, item.itemType());
    }

    private static void storeRelatedKeywords(EntityManager em, ItemMeta item) {
        List<RelatedKeyword> relations = item.relatedKeywordsOrNull();
        if (relations == null) {
            return;
        }
        List<Integer> kept = new ArrayList<Integer>();
        for (RelatedKeyword relation : relations) {
            relation.setPublicationId(item.getPublicationId());
            relation.setItemId(item.getItemId());
            RelatedKeyword stored = relation.getRelationId() == 0 ? null : em.find(RelatedKeyword.class, relation.getRelationId());
            if (stored != null && stored.getPublicationId() == item.getPublicationId() && stored.getItemId() == item.getItemId()) {
                em.merge(relation);
            } else {
                relation.setRelationId(0);
                em.persist(relation);
            }
            kept.add(relation.getRelationId());
        }
        deleteOthers(em, RelatedKeyword.class, "relationId", kept, item, null);
    }

    private static void deleteOthers(EntityManager em, Class<?> entity, String idAttribute, List<Integer> kept, ItemMeta item,
            Integer itemType) {
        StringBuilder jpql = new StringBuilder("DELETE FROM ").append(entity.getName())
                .append(" e WHERE e.publicationId=:publicationId AND e.itemId=:itemId");
        if (itemType != null) {
            jpql.append(" AND e.itemType=:itemType");
        }
        if (!kept.isEmpty()) {
            jpql.append(" AND e.").append(idAttribute).append(" NOT IN (:kept)");
        }
        javax.persistence.Query query = em.createQuery(jpql.toString()).setParameter("publicationId", item.getPublicationId())
                .setParameter("itemId", item.getItemId());
        if (itemType != null) {
            query.setParameter("itemType", itemType);
        }
        if (!kept.isEmpty()) {
            query.setParameter("kept", kept);
        }
        query.executeUpdate();
    }
}
