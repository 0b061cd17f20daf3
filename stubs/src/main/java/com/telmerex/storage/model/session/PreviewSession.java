/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.model.session;

/**
 * A preview session, known by its token.
 */
public class PreviewSession {

    private final String id;

    public PreviewSession(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
