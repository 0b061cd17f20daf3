/*
 * Holds the item metadata shared by item wrappers such as ComponentPropertyWrapper: ids, versions,
 * owning publication, title, dates and author, each as an OData property. It is abstract and has
 * no root element, so it is only marshalled as part of a subclass, and JAXB writes these
 * properties before the subclass's own. The ItemMeta constructor fills all eleven fields. The
 * empty constructor and the setters serve JAXB and subclass no-argument constructors.
 */
package com.telmerex.webservices.odata.model.wrappers;

import com.telmerex.storage.ItemMeta;
import com.telmerex.webservices.odata.model.ODataProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = {"itemId", "publicationId", "title", "minorVersion", "majorVersion", "owningPublication", "creationDate", "initialPublishDate", "lastPublishDate", "author", "modificationDate"})
public abstract class ItemMetaPropertyWrapper extends PropertyWrapper {
    private ODataProperty itemId;
    private ODataProperty publicationId;
    private ODataProperty majorVersion;
    private ODataProperty minorVersion;
    private ODataProperty owningPublication;
    private ODataProperty title;
    private ODataProperty creationDate;
    private ODataProperty initialPublishDate;
    private ODataProperty lastPublishDate;
    private ODataProperty author;
    private ODataProperty modificationDate;

    // Called by subclass no-argument constructors such as ComponentPropertyWrapper(), and leaves
    // every inherited property null.
    public ItemMetaPropertyWrapper() {
    }

    // itemMeta must be non-null, and so must its major version, minor version and owning
    // publication, because those three are unboxed with intValue(). The ids, title, trustee and
    // dates are wrapped as they are returned.
    public ItemMetaPropertyWrapper(ItemMeta itemMeta) {
        this.itemId = new ODataProperty( itemMeta.getItemId() );
        this.publicationId = new ODataProperty( itemMeta.getPublicationId() );
        this.majorVersion = new ODataProperty( itemMeta.getMajorVersion().intValue() );
        this.minorVersion = new ODataProperty( itemMeta.getMinorVersion().intValue() );
        this.owningPublication = new ODataProperty( itemMeta.getOwningPublication().intValue() );
        this.title = new ODataProperty( itemMeta.getTitle() );
        // The creation, initial publish, last publish and modification dates are each copied from
        // ItemMeta without conversion.
        this.creationDate = new ODataProperty( itemMeta.getCreationDate() );
        this.initialPublishDate = new ODataProperty( itemMeta.getInitialPublishDate() );
        this.lastPublishDate = new ODataProperty ( itemMeta.getLastPublishDate() );
        // The Author element is taken from the meta's trustee, so renaming either side must keep
        // this mapping.
        this.author = new ODataProperty(itemMeta.getTrustee());
        this.modificationDate = new ODataProperty ( itemMeta.getModificationDate() );
    }

    @XmlElement(name = "ItemId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getItemId() {
        return itemId;
    }

    @XmlElement(name = "PublicationId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getPublicationId() {
        return publicationId;
    }

    // MajorVersion is written after MinorVersion, even though it is declared before it, because
    // propOrder lists minorVersion first.
    @XmlElement(name = "MajorVersion", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getMajorVersion() {
        return majorVersion;
    }

    @XmlElement(name = "MinorVersion", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getMinorVersion() {
        return minorVersion;
    }

    @XmlElement(name = "OwningPublication", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getOwningPublication() {
        return owningPublication;
    }

    @XmlElement(name = "Title", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getTitle() {
        return title;
    }

    @XmlElement(name = "CreationDate", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getCreationDate() {
        return creationDate;
    }

    @XmlElement(name = "InitialPublishDate", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getInitialPublishDate() {
        return initialPublishDate;
    }

    @XmlElement(name = "LastPublishDate", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getLastPublishDate() {
        return lastPublishDate;
    }

    // Serialized as Author, tenth in propOrder, just before ModificationDate.
    @XmlElement(name = "Author", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getAuthor() {
        return author;
    }

    // This is the last element of the inherited block; a subclass's own properties follow it.
    @XmlElement(name = "ModificationDate", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getModificationDate() {
        return modificationDate;
    }

    // Each setter pairs with its annotated getter so JAXB can fill that property when reading XML
    // into a subclass instance.
    public void setItemId( ODataProperty itemId ) {
        this.itemId = itemId;
    }

    public void setPublicationId( ODataProperty publicationId ) {
        this.publicationId = publicationId;
    }

    public void setMajorVersion( ODataProperty majorVersion ) {
        this.majorVersion = majorVersion;
    }

    public void setMinorVersion( ODataProperty minorVersion ) {
        this.minorVersion = minorVersion;
    }

    public void setOwningPublication( ODataProperty owningPublication ) {
        this.owningPublication = owningPublication;
    }

    public void setTitle( ODataProperty title ) {
        this.title = title;
    }

    public void setCreationDate( ODataProperty creationDate ) {
        this.creationDate = creationDate;
    }

    public void setInitialPublishDate( ODataProperty initialPublishDate ) {
        this.initialPublishDate = initialPublishDate;
    }

    public void setLastPublishDate( ODataProperty lastPublishDate ) {
        this.lastPublishDate = lastPublishDate;
    }

    public void setAuthor( ODataProperty author ) {
        this.author = author;
    }

    public void setModificationDate( ODataProperty modificationDate ) {
        this.modificationDate = modificationDate;
    }
}
