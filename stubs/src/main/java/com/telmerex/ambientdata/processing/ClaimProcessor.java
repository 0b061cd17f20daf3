/* Stand-in for the maker's ambient data library: only the members this project calls. */
package com.telmerex.ambientdata.processing;

import com.telmerex.ambientdata.AmbientDataException;
import com.telmerex.ambientdata.claimstore.ClaimStore;

/**
 * A class named in cd_ambient_conf.xml (ClaimProcessors/ClaimProcessor/@Class), created once with its
 * public no-arg constructor and called by the ambient data filter.
 */
public interface ClaimProcessor {

    /**
     * Called once for a new HTTP session, before {@link #onRequestStart(ClaimStore)}.
     */
    void onSessionStart(ClaimStore claimStore) throws AmbientDataException;

    /**
     * Called before the request is served, after the web claims are filled.
     */
    void onRequestStart(ClaimStore claimStore) throws AmbientDataException;

    /**
     * Called after the request is served.
     */
    void onRequestEnd(ClaimStore claimStore) throws AmbientDataException;
}
