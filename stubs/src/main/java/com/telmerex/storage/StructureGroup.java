/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * A structure group, a node of the publication's nested-set tree. Table STRUCTURE_GROUPS, key
 * (PUBLICATION_ID, ID); PARENT holds the parent's "tcm:" URI.
 */
@Entity
@Table(name = "STRUCTURE_GROUPS")
@IdClass(StructureGroup.Key.class)
public class StructureGroup extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Id
    private int publicationId;
    @Id
    private int id;
    private String title;
    private String directory;
    private Integer depth;
    @Column(name = "NODE_LEFT")
    private Integer left;
    @Column(name = "NODE_RIGHT")
    private Integer right;
    private String parent;

    public int getPublicationId() {
        return publicationId;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDirectory() {
        return directory;
    }

    public int getDepth() {
        return depth == null ? 0 : depth;
    }

    public int getLeft() {
        return left == null ? 0 : left;
    }

    public int getRight() {
        return right == null ? 0 : right;
    }

    public String getParent() {
        return parent;
    }

    /**
     * Primary key (publicationId, id).
     */
    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;

        private int publicationId;
        private int id;

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && ((Key) o).publicationId == publicationId && ((Key) o).id == id;
        }

        @Override
        public int hashCode() {
            return Objects.hash(publicationId, id);
        }
    }
}
