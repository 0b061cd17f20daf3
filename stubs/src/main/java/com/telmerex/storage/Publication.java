/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A publication. Table PUBLICATIONS.
 */
@Entity
@Table(name = "PUBLICATIONS")
public class Publication extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Id
    private int id;
    private String title;
    @Column(name = "PUBLICATION_KEY")
    private String key;
    private String publicationPath;
    private String publicationUrl;
    private String multimediaPath;
    private String multimediaUrl;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    public String getPublicationPath() {
        return publicationPath;
    }

    public String getPublicationUrl() {
        return publicationUrl;
    }

    public String getMultimediaPath() {
        return multimediaPath;
    }

    public String getMultimediaUrl() {
        return multimediaUrl;
    }
}
