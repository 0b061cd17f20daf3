/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.transaction;

/**
 * Who started a storage transaction.
 */
public enum TransactionSource {
    WEBSERVICE, DEPLOYER
}
