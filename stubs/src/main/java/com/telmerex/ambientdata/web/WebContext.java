/* Stand-in for the maker's ambient data library: only the members this project calls. */
package com.telmerex.ambientdata.web;

import com.telmerex.ambientdata.claimstore.ClaimStore;

/**
 * The claim store of the request the current thread serves.
 */
public final class WebContext {

    private static final ThreadLocal<ClaimStore> CURRENT_CLAIM_STORE = new ThreadLocal<ClaimStore>();

    private WebContext() {
    }

    /**
     * @return the current request's claim store, or null outside the ambient data filter
     */
    public static ClaimStore getCurrentClaimStore() {
        return CURRENT_CLAIM_STORE.get();
    }

    /**
     * Binds the claim store to the current thread; null clears it.
     */
    public static void setCurrentClaimStore(ClaimStore claimStore) {
        if (claimStore == null) {
            CURRENT_CLAIM_STORE.remove();
        } else {
            CURRENT_CLAIM_STORE.set(claimStore);
        }
    }
}
