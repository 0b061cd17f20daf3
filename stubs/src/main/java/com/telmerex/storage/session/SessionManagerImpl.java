/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.session;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.web.WebContext;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.session.model.PreviewSession;
import com.telmerex.storage.session.model.PreviewSessionItem;

import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the preview sessions in memory. A session is known by its token; it records what was
 * written through it (the data itself goes to the storage tables) and ends after being idle for the
 * SessionWrapper's Timeout attribute in seconds (default 1800).
 * <p>
 * The current session of a request is the one whose token is in the request's claim store under
 * {@link #PREVIEW_SESSION_ID_CLAIM}; outside the ambient data filter it is bound to the thread.
 */
public class SessionManagerImpl {

    /** Claim holding the token of the current request's preview session. */
    public static final URI PREVIEW_SESSION_ID_CLAIM = URI.create("taf:claim:contentdelivery:preview:session:id");

    private static final Logger LOG = LoggerFactory.getLogger(SessionManagerImpl.class);

    private static final String TIMEOUT = "/Configuration/Global/Storages/Wrappers/Wrapper[@Name='SessionWrapper']/@Timeout";

    private final ThreadLocal<String> currentToken = new ThreadLocal<String>();
    private final Map<String, Entry> sessions = new ConcurrentHashMap<String, Entry>();
    private final long timeoutMillis;

    SessionManagerImpl() {
        timeoutMillis = 1000L * ConfigurationHelper.getIntValue(StorageManagerFactory.getConfiguration(), TIMEOUT, 1800);
    }

    /**
     * @return the session of a known, live token, which becomes the current session; else null
     */
    public PreviewSession handleIncomingToken(String token) throws SessionHandlingException {
        Entry entry = token == null ? null : live(token);
        if (entry == null) {
            LOG.debug("Unknown or expired preview session token");
            return null;
        }
        bind(token);
        return entry.session;
    }

    /**
     * Starts a session, which becomes the current session.
     *
     * @return its token
     */
    public String createNewSession() throws SessionHandlingException {
        removeExpired();
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Entry(new PreviewSession(token)));
        bind(token);
        LOG.debug("Started a preview session");
        return token;
    }

    /**
     * @return the current request's session, or null
     */
    public PreviewSession getCurrentSession() {
        ClaimStore claimStore = WebContext.getCurrentClaimStore();
        Object token = claimStore != null ? claimStore.get(PREVIEW_SESSION_ID_CLAIM) : currentToken.get();
        Entry entry = token instanceof String ? live((String) token) : null;
        return entry == null ? null : entry.session;
    }

    /**
     * @return what the session recorded for the object; state NONE when nothing
     */
    public PreviewSessionItem getSessionItem(PreviewSession session, String objectKey) throws SessionHandlingException {
        PreviewSessionItem item = entry(session).items.get(objectKey);
        return item != null ? item : new PreviewSessionItem(SessionItemState.NONE.name(), false);
    }

    void updateItem(PreviewSession session, String objectKey, SessionItemState state, boolean existsInStorage)
            throws SessionHandlingException {
        PreviewSessionItem item = new PreviewSessionItem(state.name(), existsInStorage);
        entry(session).items.put(objectKey, item);
        LOG.debug("Preview session item {}: {}", objectKey, item);
    }

    private Entry entry(PreviewSession session) throws SessionHandlingException {
        Entry entry = session == null ? null : live(session.getId());
        if (entry == null) {
            throw new SessionHandlingException("The preview session is not active");
        }
        return entry;
    }

    private void bind(String token) {
        ClaimStore claimStore = WebContext.getCurrentClaimStore();
        if (claimStore != null) {
            claimStore.put(PREVIEW_SESSION_ID_CLAIM, token, false);
        } else {
            currentToken.set(token);
        }
    }

    private Entry live(String token) {
        Entry entry = sessions.get(token);
        if (entry == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (now - entry.lastAccess > timeoutMillis) {
            sessions.remove(token);
            return null;
        }
        entry.lastAccess = now;
        return entry;
    }

    private void removeExpired() {
        long now = System.currentTimeMillis();
        for (Iterator<Entry> it = sessions.values().iterator(); it.hasNext();) {
            if (now - it.next().lastAccess > timeoutMillis) {
                it.remove();
            }
        }
    }

    private static final class Entry {
        private final PreviewSession session;
        private final Map<String, PreviewSessionItem> items = new ConcurrentHashMap<String, PreviewSessionItem>();
        private volatile long lastAccess = System.currentTimeMillis();

        private Entry(PreviewSession session) {
            this.session = session;
        }
    }
}
