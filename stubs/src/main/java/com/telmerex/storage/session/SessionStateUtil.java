/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.session;

import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.session.model.PreviewSession;

/**
 * Records in a preview session what was done with a stored object.
 */
public final class SessionStateUtil {

    private SessionStateUtil() {
    }

    /**
     * @throws SessionHandlingException when the session is not active
     */
    public static void updateSessionState(PreviewSession session, String objectKey, SessionItemState state, boolean existsInStorage)
            throws SessionHandlingException {
        SessionManagerFactory.getSessionManager().updateItem(session, objectKey, state, existsInStorage);
    }
}
