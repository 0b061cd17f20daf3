/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.services;

import com.telmerex.storage.transaction.TransactionLog;

/**
 * The storage transaction of the current thread.
 */
public final class LocalThreadTransaction {

    private static final ThreadLocal<TransactionLog> CURRENT = new ThreadLocal<TransactionLog>();

    private LocalThreadTransaction() {
    }

    /**
     * @return the current thread's transaction, or null
     */
    public static TransactionLog get() {
        return CURRENT.get();
    }

    /**
     * @param transactionLog the transaction; null clears it
     */
    public static void set(TransactionLog transactionLog) {
        if (transactionLog == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(transactionLog);
        }
    }

    /**
     * @return the id of the current thread's transaction, or null
     */
    public static String getTransactionId() {
        TransactionLog transactionLog = CURRENT.get();
        return transactionLog == null ? null : transactionLog.getTransactionId();
    }
}
