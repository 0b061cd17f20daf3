/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.session.model;

/**
 * A preview session, known by its token.
 */
public class PreviewSession extends com.telmerex.storage.model.session.PreviewSession {

    public PreviewSession(String id) {
        super(id);
    }
}
