/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.session;

/**
 * Access to the preview session manager.
 */
public final class SessionManagerFactory {

    private static final SessionManagerImpl SESSION_MANAGER = new SessionManagerImpl();

    private SessionManagerFactory() {
    }

    public static SessionManagerImpl getSessionManager() {
        return SESSION_MANAGER;
    }
}
