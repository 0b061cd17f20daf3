/*
 * Maintains the LinkInfo records that tie a page to the components placed on it, always reading
 * and writing a page's whole list of links at once. Insert reads the publication, page, component
 * and template ids from the two relation elements and requires both the PageMeta and the
 * TemplateMeta to exist. It then appends a new LinkInfo after the highest existing position and
 * hands the full list to storeByPage. Remove loads the same list, takes out one link with the
 * given component id, marks it REMOVED in the current preview session and stores what remains.
 * Update only logs a warning.
 */
package com.telmerex.webservices.odata.relations;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.TemplateMeta;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.LinkInfoDAO;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.persistence.session.SessionItemStateUtil;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.storage.session.SessionStateUtil;
import com.telmerex.storage.session.model.PreviewSession;
import com.telmerex.webservices.odata.DAOUtil;
import com.telmerex.webservices.odata.exceptions.ODataStorageException;
import com.telmerex.webservices.odata.input.handler.ODataEntityRelationElement;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class maintains the LinkInfo relations between pages and components.
 */
public class LinkRelationResolver extends AbstractRelationResolver {

    private static final Logger LOG = LoggerFactory.getLogger(LinkRelationResolver.class);

    /**
     * Inserts a new LinkInfo to a PageMeta based on the given Entities.
     */
    @Override
    public void insertRelation(ODataEntityRelationElement entityFrom, ODataEntityRelationElement entityTo) throws StorageException, ODataStorageException {

        // A non-numeric or null identifier makes Integer.valueOf throw NumberFormatException,
        // which the catch below turns into an ODataStorageException.
        try {
            int publicationId = Integer.valueOf(entityTo.getIdInputElementType().getIdentifier("PublicationId"));
            int pageId = Integer.valueOf(entityFrom.getIdInputElementType().getIdentifier("ItemId"));
            int componentId = Integer.valueOf(entityTo.getIdInputElementType().getIdentifier("ComponentId"));
            int templateId = Integer.valueOf(entityTo.getIdInputElementType().getIdentifier("TemplateId"));

            LinkInfoDAO linkInfoDAO = (LinkInfoDAO) DAOUtil.getRightDAO(publicationId, StorageTypeMapping.LINK_INFO);
            // All lookups use the publication id from the target element, so the page, the
            // template and the new link all belong to that one publication.
            ItemDAO pageMetaDAO = (ItemDAO) DAOUtil.getRightDAO(publicationId, StorageTypeMapping.PAGE_META);
            ItemDAO templateMetaDAO = (ItemDAO) DAOUtil.getRightDAO(publicationId, StorageTypeMapping.ITEM_META);
            PageMeta pageMeta = (PageMeta) pageMetaDAO.findByPrimaryKey(publicationId, pageId);
            TemplateMeta templateMeta = (TemplateMeta) templateMetaDAO.findByPrimaryKey(publicationId, templateId);

            // When both records are missing, the message names PageMeta, because the page is
            // tested first.
            if (pageMeta == null || templateMeta == null) {
                throw new ODataStorageException("Can't store relation if the " + (pageMeta == null ? "PageMeta" : "TemplateMeta") + " is not found!");
            }
            // All links of the page are loaded, and the new link is appended after the highest
            // existing position. For example, with links at positions 0 to 2 it gets ComponentPosition 3.
            List<LinkInfo> detachedLinkInfos = linkInfoDAO.findByPage(publicationId, pageId);
            LinkInfo linkInfo = new LinkInfo();
            linkInfo.setPublicationId(publicationId);
            linkInfo.setPageId(pageId);
            linkInfo.setComponentId(componentId);
            linkInfo.setTemplateId(templateId);
            // The template priority and the page URL are copied onto the link when it is inserted.
            linkInfo.setTemplatePriority(templateMeta.getPriority());
            linkInfo.setUrl(pageMeta.getUrl());
            // Starting from the list size keeps the new position past the end even when positions
            // have gaps: positions 0 and 5 give max(2, 6) = 6, and a page with no links gives 0.
            int nextPosition = detachedLinkInfos.size();
            for (LinkInfo existing : detachedLinkInfos) {
                nextPosition = Math.max(nextPosition, existing.getComponentPosition() + 1);
            }
            linkInfo.setComponentPosition(nextPosition);
            // storeByPage receives the complete list of the page's links, not just the new one.
            detachedLinkInfos.add(linkInfo);
            linkInfoDAO.storeByPage(publicationId, pageId, pageMeta.getUrl(), detachedLinkInfos);
        } catch (NumberFormatException e) {
            // The parse failure is kept as the cause.
            throw new ODataStorageException(e);
        }
    }

    /**
     * This will be ignored; link relations can only be inserted or removed.
     */
    @Override
    public void updateRelation(ODataEntityRelationElement entityFrom, ODataEntityRelationElement entityTo) throws StorageException, ODataStorageException {

        LOG.warn("This relation will not be updated. Link relations could be only inserted or removed.");

    }

    /**
     * Removes the LinkInfo based on component id and publication id, for
     * deleting a relation. The link information is marked as removed in the
     * session and the remaining links of the page are stored again.
     */
    @Override
    public void removeRelation(ODataEntityRelationElement entityFrom, ODataEntityRelationElement entityTo) throws StorageException, ODataStorageException {

        // These parses sit outside any try, so a bad identifier leaves this method as an unwrapped
        // NumberFormatException.
        int publicationId = Integer.valueOf(entityTo.getIdInputElementType().getIdentifier("PublicationId"));
        int pageId = Integer.valueOf(entityFrom.getIdInputElementType().getIdentifier("ItemId"));
        int componentId = Integer.valueOf(entityTo.getIdInputElementType().getIdentifier("ComponentId"));
        PreviewSession session = SessionManagerFactory.getSessionManager().getCurrentSession();
        // Without a current preview session the method returns without changing anything or
        // raising an error, even for invalid ids.
        if (session != null) {
            // Every id must be positive; a zero or negative id raises an ODataStorageException,
            // but only when a session exists.
            if (publicationId > 0 && pageId > 0 && componentId > 0) {
                LinkInfoDAO linkInfoDAO = (LinkInfoDAO) DAOUtil.getRightDAO(publicationId, StorageTypeMapping.LINK_INFO);
                List<LinkInfo> detachedLinkInfos = linkInfoDAO.findByPage(publicationId, pageId);

                // The descending sort by ComponentPosition makes the search meet the
                // highest-placed link first, so if a page holds the same component several times,
                // the one at the largest position is removed: with the component at positions 0
                // and 4 and another component at 2, the link at 4 goes.
                Collections.sort(detachedLinkInfos, new Comparator<LinkInfo>() {
                    public int compare(LinkInfo o1, LinkInfo o2) {
                        return Integer.compare(o2.getComponentPosition(), o1.getComponentPosition());
                    }
                });

                boolean linkFound = false;
                // The linkFound flag ends the loop after the first match, and itLI.remove() takes
                // that link out of the list that is stored later.
                for (Iterator<LinkInfo> itLI = detachedLinkInfos.iterator(); itLI.hasNext() && linkFound == false;) {
                    LinkInfo li = itLI.next();
                    if (li.getComponentId() == componentId) {
                        try {
                            String linkObjectKey = SessionItemStateUtil.buildObjectKey(li);
                            // A failure to mark the session state is only logged; the link is
                            // still dropped from the list and the list is still stored.
                            SessionStateUtil.updateSessionState(session, linkObjectKey, SessionItemState.REMOVED, false);
                        } catch (SessionHandlingException e) {
                            LOG.error("", e);
                        }
                        linkFound = true;
                        itLI.remove();
                    }
                }

                // When no link has the component id, nothing is stored and no error is raised.
                if (linkFound) {
                    LOG.debug("Found LinkInfo record and it will be removed, from: {}, to: {}", entityFrom, entityTo);
                    ItemDAO pageMetaDAO = (ItemDAO) DAOUtil.getRightDAO(publicationId, StorageTypeMapping.PAGE_META);
                    PageMeta pageMeta = (PageMeta) pageMetaDAO.findByPrimaryKey(publicationId, pageId);
                    // The remaining links are stored in the descending order set above, and this
                    // method does not change their positions.
                    linkInfoDAO.storeByPage(publicationId, pageId, pageMeta.getUrl(), detachedLinkInfos);
                    LOG.debug("After storing LinkInfos!");
                }
            } else {
                throw new ODataStorageException("Can't remove relation. Identifiers are not valid!");
            }
        }
    }
}
