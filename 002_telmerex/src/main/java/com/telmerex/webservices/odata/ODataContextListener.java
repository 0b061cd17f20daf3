package com.telmerex.webservices.odata;

import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.webservices.odata.input.handler.ODataWebserviceHandler;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ODataContextListener is a component that gets notified when the servlet context gets initialized/shutdown. From this point we can perform code for opening or closing resources used by the System Facades throughout the
 * servlet lifecycle. The requirement of the mechanism is the implementation o a ServletContextListener interface.
 */
public class ODataContextListener implements ServletContextListener
{
    /* Web Services logger */
    private static final Logger LOG = LoggerFactory.getLogger(ODataContextListener.class);

    /**
     * The initialisation code runs when the context is initialized.
     *
     * @param sce the servlet context event
     */
    public void contextInitialized(ServletContextEvent sce)
    {
        // At this point the context has been initialized.
        // The context itself can be accessed with sce.getServletContext()

        LOG.debug("Initializing ODATA context.");
        // Runs once when the web application starts, before any filter or servlet serves a
        // request.
        ODataWebserviceHandler.ensureInitialized();
    }

    /**
     * The finalisation code runs when the context is destroyed.
     *
     * @param sce the servlet context event
     */
    public void contextDestroyed(ServletContextEvent sce)
    {
        // Closes the resources used by the system facades
        LOG.debug("OData servlet Context was destroyed, shutting down StorageManagerFactory");
        // Runs once at shutdown, after all servlets and filters have been destroyed, so no request
        // should still be using storage.
        StorageManagerFactory.closeStorageManagerFactory();
    }

}
