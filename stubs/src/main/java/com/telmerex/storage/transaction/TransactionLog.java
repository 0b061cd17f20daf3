/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.transaction;

/**
 * A storage transaction id with the source that started it.
 */
public class TransactionLog {

    private final String transactionId;
    private final TransactionSource transactionSource;

    public TransactionLog(String transactionId, TransactionSource transactionSource) {
        this.transactionId = transactionId;
        this.transactionSource = transactionSource;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public TransactionSource getTransactionSource() {
        return transactionSource;
    }
}
