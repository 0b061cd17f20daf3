/* Stand-in for the maker's ambient data library: only the members this project calls. */
package com.telmerex.ambientdata.claimstore;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The claims of one request, keyed by URI. A READ_ONLY claim cannot be overwritten or removed:
 * such a write is refused and logged.
 */
public class ClaimStore {

    private static final Logger LOG = LoggerFactory.getLogger(ClaimStore.class);

    private final Map<URI, Object> claims = new HashMap<URI, Object>();
    private final Map<URI, ClaimType> claimTypes = new HashMap<URI, ClaimType>();

    /**
     * @return the claim value, or null when absent
     */
    public synchronized Object get(URI claim) {
        return claims.get(claim);
    }

    /**
     * @return the claim value, or null when absent or not of the given type
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(URI claim, Class<T> type) {
        Object value = claims.get(claim);
        return type.isInstance(value) ? (T) value : null;
    }

    public synchronized boolean contains(URI claim) {
        return claims.containsKey(claim);
    }

    /**
     * Puts a writable claim.
     */
    public void put(URI claim, Object value) {
        put(claim, value, ClaimType.READ_WRITE);
    }

    public void put(URI claim, Object value, boolean readOnly) {
        put(claim, value, readOnly ? ClaimType.READ_ONLY : ClaimType.READ_WRITE);
    }

    /**
     * Puts a claim; a null value removes it.
     */
    public synchronized void put(URI claim, Object value, ClaimType claimType) {
        if (isReadOnly(claim)) {
            return;
        }
        if (value == null) {
            claims.remove(claim);
            claimTypes.remove(claim);
        } else {
            claims.put(claim, value);
            claimTypes.put(claim, claimType);
        }
    }

    public synchronized void remove(URI claim) {
        if (isReadOnly(claim)) {
            return;
        }
        claims.remove(claim);
        claimTypes.remove(claim);
    }

    private boolean isReadOnly(URI claim) {
        if (claimTypes.get(claim) == ClaimType.READ_ONLY) {
            LOG.warn("Claim {} is read-only; the change is ignored", claim);
            return true;
        }
        return false;
    }
}
