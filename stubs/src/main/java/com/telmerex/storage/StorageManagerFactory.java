/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.querying.generators.dao.JPAQueryDAO;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.storage.dao.BaseDAO;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point of the storage: hands out DAOs and runs transactions by id. The storage is one JPA
 * (Hibernate) database configured in cd_storage_conf.xml (found on the classpath):
 *
 * <pre>
 * &lt;Configuration&gt;
 *   &lt;Global&gt;
 *     &lt;Storages&gt;
 *       &lt;Wrappers&gt;&lt;Wrapper Name="SessionWrapper"/&gt;&lt;/Wrappers&gt;   (enables writes through preview sessions)
 *       &lt;Storage Id="defaultdb" Url="jdbc:h2:..." User="sa" Password="" [Driver="org.h2.Driver"]&gt;
 *         &lt;Property Name="hibernate.show_sql" Value="true"/&gt;   (optional Hibernate settings)
 *       &lt;/Storage&gt;
 *     &lt;/Storages&gt;
 *   &lt;/Global&gt;
 * &lt;/Configuration&gt;
 * </pre>
 *
 * The database is opened, and missing tables created, when the first DAO is requested.
 */
public final class StorageManagerFactory {

    private static final Logger LOG = LoggerFactory.getLogger(StorageManagerFactory.class);

    private static final String CONFIGURATION_FILE = "cd_storage_conf.xml";
    private static final String STORAGE = "/Configuration/Global/Storages/Storage";
    private static final String DEFAULT_URL = "jdbc:h2:file:./target/odata-db;AUTO_SERVER=TRUE";

    private static final Class<?>[] ENTITIES = {Publication.class, ItemMeta.class, PageMeta.class, ComponentMeta.class,
        TemplateMeta.class, Schema.class, StructureGroup.class, Keyword.class, RelatedKeyword.class,
        CustomMetaValue.class, BinaryMeta.class, BinaryVariant.class, BinaryContent.class, PageContent.class,
        ComponentPresentation.class, ComponentPresentationMeta.class, LinkInfo.class};

    private static final Map<String, EntityManager> TRANSACTIONS = new ConcurrentHashMap<String, EntityManager>();

    private static Configuration configuration;
    private static boolean configurationRead;
    private static EntityManagerFactory entityManagerFactory;

    private StorageManagerFactory() {
    }

    /**
     * @return the root of cd_storage_conf.xml, or null when it cannot be read
     */
    public static synchronized Configuration getConfiguration() {
        if (!configurationRead) {
            try {
                configuration = new XMLConfigurationReader().readConfiguration(CONFIGURATION_FILE);
            } catch (ConfigurationException e) {
                LOG.error("Cannot read the storage configuration {}; using the defaults: {}", CONFIGURATION_FILE, e.getMessage());
            }
            configurationRead = true;
        }
        return configuration;
    }

    public static BaseDAO getDefaultDAO(StorageTypeMapping typeMapping) throws StorageException {
        return createDAO(typeMapping, null);
    }

    /**
     * @param typeMapping the name of a {@link StorageTypeMapping} constant (any case)
     */
    public static BaseDAO getDefaultDAO(String typeMapping) throws StorageException {
        StorageTypeMapping mapping = null;
        for (StorageTypeMapping candidate : StorageTypeMapping.values()) {
            if (candidate.name().equalsIgnoreCase(typeMapping)) {
                mapping = candidate;
            }
        }
        if (mapping == null) {
            throw new StorageException("Unknown storage type mapping: " + typeMapping);
        }
        return createDAO(mapping, null);
    }

    public static BaseDAO getDAOForStorageId(String storageId, StorageTypeMapping typeMapping) throws StorageException {
        if (!storageId().equals(storageId)) {
            throw new StorageException("Unknown storage: " + storageId);
        }
        return createDAO(typeMapping, null);
    }

    /**
     * @return a DAO whose every write is committed at once
     */
    public static BaseDAO getDAO(int publicationId, StorageTypeMapping typeMapping) throws StorageException {
        return createDAO(typeMapping, null);
    }

    /**
     * @return a DAO working inside the transaction started with {@link #startTransaction(String)}
     */
    public static BaseDAO getDAOForTransaction(int publicationId, StorageTypeMapping typeMapping, String transactionId)
            throws StorageException {
        transactionEntityManager(transactionId);
        return createDAO(typeMapping, transactionId);
    }

    public static void startTransaction(String transactionId) throws StorageException {
        if (transactionId == null) {
            throw new StorageException("No transaction id given");
        }
        EntityManager entityManager = entityManagerFactory().createEntityManager();
        entityManager.getTransaction().begin();
        if (TRANSACTIONS.putIfAbsent(transactionId, entityManager) != null) {
            entityManager.getTransaction().rollback();
            entityManager.close();
            throw new StorageException("Transaction already started: " + transactionId);
        }
        LOG.debug("Started transaction {}", transactionId);
    }

    public static void commitTransaction(String transactionId) throws StorageException {
        EntityManager entityManager = transactionId == null ? null : TRANSACTIONS.remove(transactionId);
        if (entityManager == null) {
            throw new StorageException("No transaction to commit: " + transactionId);
        }
        try {
            entityManager.getTransaction().commit();
            LOG.debug("Committed transaction {}", transactionId);
        } catch (RuntimeException e) {
            throw new StorageException("Cannot commit transaction " + transactionId + ": " + e.getMessage(), e);
        } finally {
            end(entityManager);
        }
    }

    public static void rollbackTransaction(String transactionId) {
        EntityManager entityManager = transactionId == null ? null : TRANSACTIONS.remove(transactionId);
        if (entityManager == null) {
            LOG.warn("No transaction to roll back: {}", transactionId);
        } else {
            end(entityManager);
            LOG.debug("Rolled back transaction {}", transactionId);
        }
    }

    /**
     * Rolls back open transactions and closes the database; the next DAO request opens it again.
     */
    public static synchronized void closeStorageManagerFactory() {
        for (String transactionId : TRANSACTIONS.keySet()) {
            rollbackTransaction(transactionId);
        }
        if (entityManagerFactory != null) {
            entityManagerFactory.close();
            entityManagerFactory = null;
            LOG.info("Storage closed");
        }
        configuration = null;
        configurationRead = false;
    }

    static EntityManager transactionEntityManager(String transactionId) throws StorageException {
        EntityManager entityManager = transactionId == null ? null : TRANSACTIONS.get(transactionId);
        if (entityManager == null) {
            throw new StorageException("No active transaction: " + transactionId);
        }
        return entityManager;
    }

    static synchronized EntityManagerFactory entityManagerFactory() throws StorageException {
        if (entityManagerFactory == null) {
            Configuration config = getConfiguration();
            String url = ConfigurationHelper.getStringValue(config, STORAGE + "/@Url", DEFAULT_URL);
            StandardServiceRegistryBuilder settings = new StandardServiceRegistryBuilder()
                    .applySetting(AvailableSettings.DRIVER, ConfigurationHelper.getStringValue(config, STORAGE + "/@Driver", "org.h2.Driver"))
                    .applySetting(AvailableSettings.URL, url)
                    .applySetting(AvailableSettings.USER, ConfigurationHelper.getStringValue(config, STORAGE + "/@User", "sa"))
                    .applySetting(AvailableSettings.PASS, ConfigurationHelper.getStringValue(config, STORAGE + "/@Password", ""))
                    .applySetting(AvailableSettings.HBM2DDL_AUTO, "update");
            for (Configuration property : ConfigurationHelper.getConfigurations(config, STORAGE + "/Property")) {
                if (property.hasAttribute("Name") && property.hasAttribute("Value")) {
                    try {
                        settings.applySetting(property.getAttribute("Name"), property.getAttribute("Value"));
                    } catch (ConfigurationException e) {
                        LOG.warn("Ignoring storage property: {}", e.getMessage());
                    }
                }
            }
            StandardServiceRegistry registry = settings.build();
            try {
                MetadataSources sources = new MetadataSources(registry);
                for (Class<?> entity : ENTITIES) {
                    sources.addAnnotatedClass(entity);
                }
                entityManagerFactory = sources.getMetadataBuilder().applyPhysicalNamingStrategy(new StorageNamingStrategy())
                        .build().buildSessionFactory();
                LOG.info("Storage {} opened at {}", storageId(), url);
            } catch (RuntimeException e) {
                StandardServiceRegistryBuilder.destroy(registry);
                throw new StorageException("Cannot open the storage at " + url + ": " + e.getMessage(), e);
            }
        }
        return entityManagerFactory;
    }

    /**
     * @return the database product named in the JDBC URL, e.g. "H2"
     */
    static String dialect() {
        String[] parts = ConfigurationHelper.getStringValue(getConfiguration(), STORAGE + "/@Url", DEFAULT_URL).split(":");
        return parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT) : "H2";
    }

    private static String storageId() {
        return ConfigurationHelper.getStringValue(getConfiguration(), STORAGE + "/@Id", "defaultdb");
    }

    private static void end(EntityManager entityManager) {
        try {
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().rollback();
            }
        } finally {
            entityManager.close();
        }
    }

    private static BaseDAO createDAO(StorageTypeMapping typeMapping, String transactionId) throws StorageException {
        if (typeMapping == null) {
            throw new StorageException("No storage type mapping given");
        }
        entityManagerFactory();
        String storageId = storageId();
        switch (typeMapping) {
            case BINARY_CONTENT:
                return new JPABinaryContentDAO(storageId, transactionId);
            case BINARY_VARIANT:
                return new JPABinaryVariantDAO(storageId, transactionId);
            case COMPONENT_PRESENTATION:
                return new JPAComponentPresentationDAO(storageId, transactionId);
            case COMPONENT_PRESENTATION_META:
                return new JPAComponentPresentationMetaDAO(storageId, transactionId);
            case LINK_INFO:
                return new JPALinkInfoDAO(storageId, transactionId);
            case PAGE:
                return new JPAPageDAO(storageId, transactionId);
            case QUERY:
                return new JPAQueryDAO(storageId, transactionId, dialect());
            case TAXONOMY:
                return new JPATaxonomyDAO(storageId, transactionId);
            default:
                return new JPAItemDAO(storageId, transactionId);
        }
    }
}
