/*
 * Rewrites page and component presentation content with the deployer's content transformers, using
 * settings read once from the deployer configuration. The first transform call builds a single
 * lazily created instance. Its constructor finds the PageDeploy and ComponentPresentationDeploy
 * modules, records each one's Transformer class name and keeps the TCDLEngine settings in a
 * ConfigHolder. Each transform call derives an item URI and a target language.
 * getTransformedContent then runs the built-in TCDL transformer in memory, runs a configured
 * transformer class through temporary files, or returns the content unchanged, and the entity's
 * content is overwritten with the result.
 */
package com.telmerex.webservices.odata;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.deployer.Deployer;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.TCDLTransformer;
import com.telmerex.deployer.Transformer;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.PageContent;
import com.telmerex.storage.PageMeta;
import com.telmerex.tcdl.TCDLTransformerException;
import com.telmerex.util.FileUtils;
import com.telmerex.util.ReflectionUtil;
import com.telmerex.util.TelmerexReflectionException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransformerUtil {

    /**
     * Holds the transformer class names and TCDL settings read in the constructor; its fields are
     * final and do not change after construction.
     */
    private final ConfigHolder configHolder;

    /**
     * Created on the first call to getInstance and returned by every later call.
     */
    private static TransformerUtil instance;
    
    /**
     * A transformer name equal to this string selects the in-memory TCDLTransformer path instead
     * of loading a class by reflection.
     */
    private static final String DEFAULT_TCDL_TRANSFORMER = "com.telmerex.deployer.TCDLTransformer";

    private static final String CONFIG_TRANSFORMER = "Transformer";

    private static final Logger LOG = LoggerFactory.getLogger(TransformerUtil.class);

    /**
     * Missing configuration is not an error. If the deployer configuration cannot be read, both
     * content kinds fall back to the default TCDL transformer. A readable configuration without a
     * matching module or Transformer Class leaves that kind's name null, which later means no
     * transformation.
     */
    private TransformerUtil() {
        Configuration deployerConfiguration = null;

        String pageTransformerName = null;
        String cpTransformerName = null;

        // Any exception from reading the configuration is logged at debug level and leaves
        // deployerConfiguration null.
        try {
            // Get the deployer configuration element.
            deployerConfiguration = Deployer.getConfiguration();
        } catch (Exception e) {
            LOG.debug("Can\'t find configuration file: cd_deployer_conf.xml. Will proceed with default settings!");
        }
        
        if (deployerConfiguration != null) {

            // Get the processor configuration element.
            Configuration processorConfig = ConfigurationHelper.getConfiguration(deployerConfiguration, "/Deployer/Processors/Processor[@Action=\'Deploy\']");            
            if (processorConfig != null) {
                List<Configuration> modules = processorConfig.getChildrenByName("Module");
                
                Configuration pageModuleConfig = null;
                Configuration cpModuleConfig = null;
                // Only modules of the Deploy processor are scanned; if several modules share a
                // Type, the last one in the list wins.
                for(Configuration module : modules) {
                    if (module.hasAttribute("Type")) {
                        try {
                            // A module whose Type attribute cannot be read is skipped and logged
                            // at trace level.
                            final String type = module.getAttribute("Type", null);
                            
                            if (type != null) {
                                if ("PageDeploy".equals(type)) {
                                    pageModuleConfig = module;
                                } else if ("ComponentPresentationDeploy".equals(type)) {
                                    cpModuleConfig = module;
                                }
                            }
                        } catch (ConfigurationException e) {
                            LOG.trace("Could not get the type of a module", e);
                        }
                    }
                }
                
                // For pages, the Class attribute of the module's Transformer child becomes
                // pageTransformerName; on a read error the name stays null.
                if (pageModuleConfig != null) {
                    Configuration transformConfig = pageModuleConfig.getChild(CONFIG_TRANSFORMER);
                    if (transformConfig.hasAttribute("Class")) {
                        //Try to get the Transformer class for pages
                        try {
                            pageTransformerName = transformConfig.getAttribute("Class");
                        } catch (ConfigurationException e) {
                            LOG.debug("Could not get TCDL Transformer class for pages because of: " + e.getMessage() + ". Will not use any.");
                            LOG.trace("", e);
                        }
                    } else {
                        LOG.debug("PageDeploy module does not have any TCDL Transformer defined!");
                    }
                } else {
                    LOG.debug("PageDeploy module is not defined. Will not use any TCDL Transformer for pages!");
                }    

                // Component presentations are handled the same way and fill cpTransformerName.
                if (cpModuleConfig != null) {
                    Configuration transformConfig = cpModuleConfig.getChild(CONFIG_TRANSFORMER);
                    if (transformConfig.hasAttribute("Class")) {
                        //Try to get the Transformer class for component presentations
                        try {
                            cpTransformerName = transformConfig.getAttribute("Class");
                        } catch (ConfigurationException e) {
                            LOG.debug("Could not get TCDL Transformer class for component presentations because of: " + e.getMessage() + ". Will not use any.");
                            LOG.trace("", e);
                        }
                    } else {
                        LOG.debug("ComponentPresentationDeploy module does not have any TCDL Transformer defined!");
                    }
                } else {
                    LOG.debug("ComponentPresentationDeploy module is not defined. Will not use any TCDL Transformer for component presentations!");
                } 
            }
        } else {
            // With no deployer configuration at all, pages and component presentations both use
            // the default TCDL transformer.
            pageTransformerName = DEFAULT_TCDL_TRANSFORMER;
            cpTransformerName = DEFAULT_TCDL_TRANSFORMER;
        }        

        //This is for getting the settings for the TCDLTransformer
        Configuration tcdlConfig = ConfigurationHelper.getConfiguration(deployerConfiguration, "/Deployer/TCDLEngine");
        // An empty TCDLEngine element replaces a missing one, so tcdlConfig is never null when it
        // is stored and later passed to transformers.
        if (tcdlConfig == null) {
            //Create a dummy configuration element (in case it does not exist)
            tcdlConfig = new Configuration("TCDLEngine");
        }

        this.configHolder = new ConfigHolder(pageTransformerName, cpTransformerName, tcdlConfig);
    }
    
    /**
     * Construction reads the deployer configuration, so that cost falls on the first transform
     * call only.
     */
    private static TransformerUtil getInstance() {
        if (instance == null) {
            instance = new TransformerUtil();
        }
        
        return instance;
    }    

    
    public static void transformPageContent(PageContent entity, PageMeta pageMeta) throws TCDLTransformerException, ConfigurationException {
        // The target language is derived from the page file extension
        String extension = pageMeta.getFileName().substring(pageMeta.getFileName().lastIndexOf(".") + 1);
        String language;
        // Matching ignores case: index.aspx gives dotnet and INDEX.JSP gives jsp. A file name
        // without a dot makes lastIndexOf return -1, so the whole name becomes the extension and
        // the language is none.
        if("aspx".equalsIgnoreCase(extension)) {
            language ="dotnet";
        } else if("jsp".equalsIgnoreCase(extension)) {
            language = "jsp";
        } else {
            language = "none";
        }
        
        String itemURI = getPageURI(pageMeta.getPublicationId(), pageMeta.getItemId());
        // Reading the shared instance here triggers configuration loading on the first call.
        ConfigHolder configHolder = getInstance().configHolder;
        String transformedPageContent = getTransformedContent(entity.getContent(), extension, itemURI, language, configHolder.pageTransformerName, configHolder.tcdlConfig);
        entity.setContent(transformedPageContent);
    }
    
    public static void transformComponentPresentation(ComponentPresentation entity, ComponentPresentationMeta componentPresentationMeta) throws TCDLTransformerException, ConfigurationException {
        // The output format serves as the extension both for language detection and as the suffix
        // of any temporary file.
        String extension = componentPresentationMeta.getOutputFormat();
        String itemURI = getComponentURI(componentPresentationMeta.getPublicationId(), componentPresentationMeta.getComponentId());
        String dynamicComponentLanguage = getDynamicComponentLanguage(extension);
        
        ConfigHolder configHolder = getInstance().configHolder; 
        // Component presentations use the component transformer name and pages use the page one;
        // both share the same TCDL settings.
        String transformedCPContent = getTransformedContent(entity.getContent(), extension, itemURI, dynamicComponentLanguage, configHolder.cpTransformerName, configHolder.tcdlConfig);
        entity.setContent(transformedCPContent); 
    }    
    
    /**
     * Picks one of three paths from transformerName: the default name runs TCDLTransformer in
     * memory, another non-null name loads that class and runs it over temporary files, and null
     * returns initialContent unchanged.
     */
    private static String getTransformedContent(String initialContent, String extension, String itemURI, String dynamicLanguage, String transformerName, Configuration tcdlConfig) throws ConfigurationException, TCDLTransformerException {
        String transformedPageContent = null;

        if (DEFAULT_TCDL_TRANSFORMER.equals(transformerName)) {
            // Create the TCDLTransformer
            TCDLTransformer transformer = createTCDLTransformer(tcdlConfig, dynamicLanguage);
            // The built-in transformer writes straight into a StringWriter, so no files are
            // involved on this path.
            StringWriter sw = new StringWriter();
            transformer.transform(itemURI, initialContent, sw);
            transformedPageContent = sw.getBuffer().toString();
        } else if (transformerName != null) {
            // Create the transformer
            Transformer transformer = createTransformer(transformerName, tcdlConfig, dynamicLanguage);
            // A class that cannot be loaded makes createTransformer return null, and the content
            // is then returned unchanged.
            if (transformer != null) {
                File tempContent = null;
                File targetDirectory = null;
                try {
                    //Write the content to a temporary file.
                    tempContent = File.createTempFile("content", extension);
                    tempContent.deleteOnExit();
                    FileUtils.writeFile(tempContent, initialContent);

                    //Create a temporary folder to be given as target
                    targetDirectory = File.createTempFile("content", extension + ".dir");
                    targetDirectory.delete();
                    targetDirectory.mkdir();
                    targetDirectory.deleteOnExit();

                    //Transform the content
                    transformer.transform(itemURI, tempContent, null, targetDirectory);

                    //Read the result from the target directory.
                    File transformedFile = new File(targetDirectory, tempContent.getName());
                    targetDirectory.deleteOnExit();
                    // The result is read from the file in the target directory that has the same
                    // name as the input file.
                    transformedPageContent = FileUtils.readFile(transformedFile);

                    //Cleanup
                    FileUtils.removeFile(transformedFile);
                    FileUtils.removeFile(tempContent);
                    FileUtils.removeFolder(targetDirectory);
                } catch (IOException e) {
                    // IO and processing failures are logged and rethrown as
                    // TCDLTransformerException, one of the types the public methods declare.
                    LOG.error("The input data could not be transformed: " + e.getMessage(), e);
                    throw new TCDLTransformerException("The input data could not be transformed: " + e.getMessage(), e);
                } catch (ProcessingException e) {
                    LOG.error("The input data could not be transformed: " + e.getMessage(), e);
                    throw new TCDLTransformerException("The input data could not be transformed: " + e.getMessage(), e);
                } finally {
                    //Remove whatever temporary files are still present
                    if (tempContent != null) {
                        // The finally block deletes the input file and any files left in the
                        // target directory before the directory itself, because File.delete does
                        // not remove a non-empty directory. It also runs after the explicit
                        // cleanup above has succeeded.
                        tempContent.delete();
                    }
                    if (targetDirectory != null) {
                        File[] leftovers = targetDirectory.listFiles();
                        if (leftovers != null) {
                            for (File leftover : leftovers) {
                                leftover.delete();
                            }
                        }
                        targetDirectory.delete();
                    }
                }
            } else {
                transformedPageContent = initialContent;
            }
        } else {
            // A null transformer name, which comes from a missing module or a missing Transformer
            // Class, means no transformation.
            transformedPageContent = initialContent;
        }

        return transformedPageContent;
    }    
    
    /**
     * Creates a Transformer of the given class and configures it.
     * 
     * @param transformerClassName The class name of the transformer
     * @param tcdlConfig The TCDL configuration
     * @param dynamicComponentLanguage The target language
     * @return A Transformer or null if the class could not be loaded
     * @throws ConfigurationException
     */
    private static Transformer createTransformer(String transformerClassName, Configuration tcdlConfig, String dynamicComponentLanguage) throws ConfigurationException {
        try {
            // The class is loaded and instantiated by name through ReflectionUtil and is cast to
            // Transformer.
            Transformer transformer = (Transformer)ReflectionUtil.loadClassInstance(transformerClassName, Transformer.class, null);
            configure(transformer, tcdlConfig, dynamicComponentLanguage);
            return transformer;
        } catch (TelmerexReflectionException e) {
            LOG.debug("Could not load TCDL Transformer class because of: " + e.getMessage());
            LOG.trace("Could not load TCDL Transformer class because of: " + e.getMessage(), e);
            return null;
        }
    }
    /**
     * Creates a TCDLTransformer and configures it.
     * 
     * @param tcdlConfig The TCDL configuration
     * @param dynamicComponentLanguage The target language
     * @return a TCDLTransformer that is created
     * @throws ConfigurationException
     */
    private static TCDLTransformer createTCDLTransformer(Configuration tcdlConfig, String dynamicComponentLanguage) throws ConfigurationException {     
        TCDLTransformer transformer = new TCDLTransformer();        
        configure(transformer, tcdlConfig, dynamicComponentLanguage);        
        return transformer;
    }    
    
    /**
     * Sets the needed configuration to a transformer.
     * 
     * @param transformer The transformer
     * @param tcdlConfig The TCDL configuration
     * @throws ConfigurationException
     */
    private static void configure(Transformer transformer, Configuration tcdlConfig, String dynamicComponentLanguage) throws ConfigurationException {
        if (transformer != null) {
            // Any Configurable transformer, whether built-in or loaded by name, receives the
            // TCDLEngine settings.
            if (transformer instanceof Configurable) {
                ((Configurable)transformer).configure(tcdlConfig);
            }
        }        

        // A TCDLTransformer, or any subclass of it, also gets the target language plus the JSP
        // style set to tags and the .NET style set to controls.
        if (transformer != null && transformer instanceof TCDLTransformer) {
            //Set the transformer parameters
            TCDLTransformer tcdlTransformer = (TCDLTransformer) transformer;
            tcdlTransformer.setProperty("tcdl.target.language", dynamicComponentLanguage);
            tcdlTransformer.setProperty("tcdl.jsp.style", "tags");
            tcdlTransformer.setProperty("tcdl.dotnet.style", "controls");
        }
    }    
    
    /**
     * Get the TCDL conditional language used for transforming the DCP content
     * 
     * @param outputFormat Each DCP has an output format
     * @return the target language
     */
    private static String getDynamicComponentLanguage(String outputFormat) {
        // The language stays none unless the lowercased format starts with a recognised prefix:
        // JSP gives jsp, aspx or ascx give dotnet, REL gives rel, and html stays none.
        String language = "none";
        String dcpLanguage = outputFormat.toLowerCase();
        if (dcpLanguage != null && dcpLanguage.length() > 0) {
            if (dcpLanguage.startsWith("jsp")) {
                language = "jsp";
            } else if (dcpLanguage.startsWith("ascx") || dcpLanguage.startsWith("aspx")) {
                language = "dotnet";
            } else if (dcpLanguage.startsWith("rel")) {
                language = "rel";
            }
        }
                
        return language;
    }
    
    /**
     * Get the component URI.
     * 
     * @param publicationId
     * @param componentId
     * @return a String with the component URI
     */
    private static String getComponentURI(int publicationId, int componentId) {
        // Publication 3 and component 45 give "tcm:3-45-16".
        return "tcm:" + publicationId + "-" + componentId + "-16";
    }

    /**
     * Get the page URI.
     * 
     * @param publicationId
     * @param pageId
     * @return a String with the URI
     */
    private static String getPageURI(int publicationId, int pageId) {        
        // Publication 3 and page 210 give "tcm:3-210-64".
        return "tcm:" + publicationId + "-" + pageId + "-64";
    }    
    
    /**
     * Immutable result of reading the configuration; a null transformer name means that content
     * kind is passed through unchanged.
     */
    private static class ConfigHolder {
        private final String pageTransformerName;
        private final String cpTransformerName;
        private final Configuration tcdlConfig;
        
        public ConfigHolder(String pageTransformerName, String cpTransformerName, Configuration tcdlConfig) {
            this.pageTransformerName = pageTransformerName;
            this.cpTransformerName = cpTransformerName;
            this.tcdlConfig = tcdlConfig;
        }        
        
    }
}
