/* Stand-in for the maker's ambient data library: only the members this project calls. */
package com.telmerex.ambientdata.claimstore;

/**
 * Whether a claim may be changed or removed once it is in the claim store.
 */
public enum ClaimType {
    READ_ONLY,
    READ_WRITE
}
