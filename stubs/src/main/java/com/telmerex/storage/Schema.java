/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * A component schema. Table SCHEMAS, key (PUBLICATION_ID, SCHEMA_ID).
 */
@Entity
@Table(name = "SCHEMAS")
@IdClass(Schema.Key.class)
public class Schema extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Id
    private int publicationId;
    @Id
    private int schemaId;
    private String title;

    public int getPublicationId() {
        return publicationId;
    }

    public int getSchemaId() {
        return schemaId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Primary key (publicationId, schemaId).
     */
    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;

        private int publicationId;
        private int schemaId;

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && ((Key) o).publicationId == publicationId && ((Key) o).schemaId == schemaId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(publicationId, schemaId);
        }
    }
}
