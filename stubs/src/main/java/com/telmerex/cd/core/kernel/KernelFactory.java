/* Stand-in for the maker's core library: only the members this project calls. */
package com.telmerex.cd.core.kernel;

import com.telmerex.cd.core.exceptions.TelmerexLifecycleException;
import com.telmerex.storage.StorageManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the content delivery kernel of this web application; unregistering it shuts down the
 * storage layer.
 */
public final class KernelFactory {

    private static final Logger LOG = LoggerFactory.getLogger(KernelFactory.class);

    private static final KernelFactory INSTANCE = new KernelFactory();

    private KernelFactory() {
    }

    public static KernelFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Shuts down the storage layer (closes the StorageManagerFactory).
     */
    public synchronized void unregisterKernel() throws TelmerexLifecycleException {
        LOG.debug("Unregistering kernel: closing the StorageManagerFactory");
        try {
            StorageManagerFactory.closeStorageManagerFactory();
        } catch (RuntimeException e) {
            throw new TelmerexLifecycleException("Could not shut down the storage layer: " + e.getMessage(), e);
        }
    }
}
