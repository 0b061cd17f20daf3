/*
 * Ties the OData web application's lifetime to its shared services. On startup it creates the
 * extension manager singleton. On shutdown it unregisters the kernel obtained from KernelFactory,
 * and it logs a lifecycle failure instead of rethrowing it, so the container's shutdown carries
 * on.
 */
package com.telmerex.webservices.odata;

import com.telmerex.cd.core.exceptions.TelmerexLifecycleException;
import com.telmerex.cd.core.kernel.KernelFactory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ODataContextListener implements ServletContextListener {
    private static final Logger LOG = LoggerFactory.getLogger(ODataContextListener.class);
    
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        LOG.debug("Initializing ODATA context." );
        // Triggers creation of the extension manager singleton
        ODataWebserviceExtensionManager.getInstance();
    }

    public void contextDestroyed(ServletContextEvent sce)
    {
    	LOG.debug("OData servlet Context was destroyed, shutting down StorageManagerFactory");
        try
        {
            KernelFactory.getInstance().unregisterKernel();
        }
        catch (TelmerexLifecycleException e)
        {
            LOG.error("Unable to destroy context", e);
        }
    }
}
