package com.telmerex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to load service extension points from the services directory.
 */
public class ServiceExtensionLoader
{
    /**
     * The classloader to use for accessing resources.
     */
    private final ClassLoader classLoader;

    /**
     * Location of the service configuration file in the jars.
     */
    private static final String JAR_LOCATION = "META-INF/services/";

    private static final Logger LOG = LoggerFactory.getLogger(ServiceExtensionLoader.class);

    /**
     * Creates a new ServiceExtensionLoader with a default classloader used to search for classes.
     */
    private ServiceExtensionLoader()
    {
        // The context class loader of the calling thread is captured per load call, so extensions
        // are looked up from whichever loader that thread has when load runs.
        this.classLoader = Thread.currentThread().getContextClassLoader();
    }

    /**
     * Loads all implementation of a given clazz.
     *
     * @param clazz Class
     * @return all implementation of the given type.
     * @throws ServiceExtensionException When extensions can't be loaded.
     */
    public static <S> List<S> load(Class<S> clazz) throws ServiceExtensionException
    {
        // Logs before the null check, so a null class is logged as "null" and then rejected.
        LOG.debug("Loading extension points for {}.", clazz);
        ServiceExtensionLoader loader = new ServiceExtensionLoader();

        if (clazz != null)
        {
            return loader.loadServices(clazz);
        }
        else
        {
            throw new ServiceExtensionException("Can not load extension points for null class!!!");
        }
    }

    /**
     * Loads all the extension points of a given clazz type.
     *
     * @param clazz Class.
     * @return List of all the extension points of a given clazz type.
     * @throws ServiceExtensionException When extensions can not be loaded.
     */
    private <S> List<S> loadServices(Class<S> clazz) throws ServiceExtensionException
    {
        // Calculate full class name;
        String fullClassName = clazz.getName();

        // Load the services from JAR files.
        String definitionFile = JAR_LOCATION + fullClassName;

        // getResources finds every file with this name across all jars and directories on the
        // class loader, not just the first one.
        try
        {
            List<S> allExtensions = new ArrayList<S>();
            // Shared across all definition files so a class listed in several jars is instantiated
            // once. The first file to list it wins.
            List<String> loadedExtensionClassNames = new ArrayList<String>();
            Enumeration<URL> extensionFiles = classLoader.getResources(definitionFile);
            while (extensionFiles.hasMoreElements())
            {
                URL extensionFile = extensionFiles.nextElement();
                // Any failure in any file aborts the whole load. Extensions already created from
                // earlier files are dropped, not returned.
                allExtensions.addAll(parseFile(extensionFile, clazz, loadedExtensionClassNames));
            }
            return allExtensions;
        }
        catch (IOException ioe)
        {
            throw new ServiceExtensionException("Error locating configuration files", ioe);
        }
    }

    /**
     * Parse a service extension configuration file and load the given class definitions.
     *
     * @param extensionFile            The URL to the service extension configuration files
     * @param clazz                    The class definition to load.
     * @param loadedExtensionClassNames The names of services that are loaded so far. These will not be loaded twice.
     * @return List of classes to load.
     * @throws ServiceExtensionException If the extension definition file could not be parsed or which class can not be loaded.
     */
    private <S> List<S> parseFile(URL extensionFile, Class<S> clazz, List<String> loadedExtensionClassNames) throws ServiceExtensionException
    {
        LOG.debug("Loading extension points from config file: {}.", extensionFile);
        List<S> fileExtensions = new ArrayList<S>();

        // Need to explicitly declare the file and stream else they can't be closed in the finally.
        InputStream extensionStream = null;
        BufferedReader fileReader = null;
        try
        {
            extensionStream = extensionFile.openStream();
            // Definition files are read as UTF-8 whatever the platform default is.
            fileReader = new BufferedReader(new InputStreamReader(extensionStream, "utf-8"));

            // Read all the lines of the file and process.
            String currentLine = fileReader.readLine();

            while (currentLine != null)
            {
                // Text from '#' onwards is ignored, blank lines are skipped, and the rest is trimmed.
                // For example, "  com.acme.Ext " loads com.acme.Ext.
                int commentStart = currentLine.indexOf('#');
                if (commentStart >= 0)
                {
                    currentLine = currentLine.substring(0, commentStart);
                }
                if (StringUtils.isNotEmpty(currentLine.trim()))
                {
                    // Trim all white spaces
                    String className = currentLine.trim();
                    if (!loadedExtensionClassNames.contains(className))
                    {
                        // Load the class from the class loader.
                        try
                        {
                            // The listed class needs an accessible no-argument constructor and is
                            // initialised on load. A class that is not a subtype of clazz fails
                            // with ClassCastException, which is not wrapped.
                            S extensionInstance = clazz.cast(Class.forName(className, true, classLoader).newInstance());
                            fileExtensions.add(extensionInstance);

                            // Mark the className as loaded so that it can be filtered out.
                            loadedExtensionClassNames.add(className);

                        }
                        catch (ClassNotFoundException e)
                        {
                            throw new ServiceExtensionException("Extension class " + className + " defined in " + extensionFile + " could not be found.", e);
                        }
                        catch (InstantiationException e)
                        {
                            throw new ServiceExtensionException("Extension class " + className + " defined in " + extensionFile + " could not be instantiated.", e);
                        }
                        catch (IllegalAccessException e)
                        {
                            throw new ServiceExtensionException("Extension class " + className + " defined in " + extensionFile + " could not be instantiated.", e);
                        }
                    }
                }
                currentLine = fileReader.readLine();

            }
        }
        catch (IOException e)
        {
            throw new ServiceExtensionException("Error reading configuration file", e);
        }
        finally
        {
            // Try closing the file and stream
            try
            {
                // Runs on every path, including when a listed class fails to load, so the
                // definition file is always released.
                if (extensionStream != null)
                {
                    extensionStream.close();
                }
                if (fileReader != null)
                {
                    fileReader.close();
                }
            }
            catch (IOException ioe)
            {
                throw new ServiceExtensionException("Error closing configuration file", ioe);
            }
        }
        return fileExtensions;
    }
}
