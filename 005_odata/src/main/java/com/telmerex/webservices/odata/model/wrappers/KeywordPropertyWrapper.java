/*
 * Maps one storage keyword onto an OData properties element by wrapping each keyword value in an
 * ODataProperty, so that JAXB can marshal it as a set of named child elements. The keyword
 * constructor fills every field in one pass, while the no-argument constructor and the setters let
 * JAXB build and fill an instance property by property. The getter annotations decide which values
 * reach the XML: parent, left and right are captured but marked transient, so they stay available
 * to Java callers and never appear in the output.
 */
package com.telmerex.webservices.odata.model.wrappers;

import com.telmerex.storage.Keyword;
import com.telmerex.webservices.odata.model.ODataProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * The root element takes the metadata namespace and each child element below takes the
 * data-services namespace, the two namespaces of an OData Atom properties block. propOrder names
 * JAXB properties, which come from the getter and setter names rather than the fields, so
 * isAbstract and isNavigable appear as abstract and navigable. The output order is fixed here
 * whatever the member order: Id, PublicationId, Title, Description, TaxonomyId, HasChildren,
 * Abstract, Navigable, Key, Depth, ItemType, TotalRelatedItems. A newly mapped property must be
 * added to this list, and transient ones such as parent must stay out of it.
 */
@XmlRootElement(name = "properties", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = {"id", "publicationId", "title", "description", "taxonomyId", "hasChildren", "abstract", "navigable", "key", "depth", "itemType", "totalRelatedItems"})
public class KeywordPropertyWrapper extends PropertyWrapper
{
    private ODataProperty id;

    private ODataProperty publicationId;

    private ODataProperty taxonomyId;

    private ODataProperty parent;

    private ODataProperty hasChildren;

    private ODataProperty isAbstract;

    private ODataProperty isNavigable;

    private ODataProperty key;

    private ODataProperty depth;

    private ODataProperty left;

    private ODataProperty right;

    private ODataProperty itemType;

    private ODataProperty title;

    private ODataProperty description;

    private ODataProperty totalRelatedItems;

    // Leaves every property null; JAXB needs a no-argument constructor to create instances when
    // unmarshalling.
    public KeywordPropertyWrapper()
    {
    }

    // Copies fifteen keyword values, one per field, each wrapped in its own ODataProperty; the
    // keyword must not be null because every line dereferences it.
    public KeywordPropertyWrapper(Keyword keyword)
	{
        id = new ODataProperty(keyword.getId());
        publicationId = new ODataProperty(keyword.getPublicationId());
        taxonomyId = new ODataProperty(keyword.getTaxonomyId());
        parent = new ODataProperty(keyword.getParent());
        hasChildren = new ODataProperty(keyword.isHasChildren());
        isAbstract = new ODataProperty(keyword.isAbstract());
        isNavigable = new ODataProperty(keyword.isNavigable());
        key = new ODataProperty(keyword.getKey());
        depth = new ODataProperty(keyword.getDepth());
        left = new ODataProperty(keyword.getLeft());
        right = new ODataProperty(keyword.getRight());
        itemType = new ODataProperty(keyword.getItemType());
        totalRelatedItems = new ODataProperty(keyword.getTotalRelatedItems());
        // The Title element is filled from the keyword's name, since the keyword is read through
        // getName rather than a title getter.
        title = new ODataProperty(keyword.getName());
        description = new ODataProperty(keyword.getDescription());
	}

    @XmlElement(name = "Id", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getId()
	{
		return id;
	}

    @XmlElement(name = "PublicationId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getPublicationId()
    {
        return publicationId;
    }

    @XmlElement(name = "TaxonomyId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getTaxonomyId()
    {
        return taxonomyId;
    }

    // Excluded from marshalling, so the parent value travels only inside the Java object.
    @XmlTransient
    public ODataProperty getParent()
    {
        return parent;
    }

    @XmlElement(name = "HasChildren", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getHasChildren()
    {
        return hasChildren;
    }

    // Paired with setAbstract, this getter defines the JAXB property named abstract, which is the
    // name propOrder uses.
    @XmlElement(name = "Abstract", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getAbstract()
    {
        return isAbstract;
    }

    @XmlElement(name = "Navigable", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getNavigable()
    {
        return isNavigable;
    }

    @XmlElement(name = "Key", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getKey()
    {
        return key;
    }

    @XmlElement(name = "Depth", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getDepth()
    {
        return depth;
    }

    // Left and right are read-only and transient: no setter exists and JAXB skips them, so an
    // instance built by JAXB leaves both null.
    @XmlTransient
    public ODataProperty getLeft()
    {
        return left;
    }

    @XmlTransient
    public ODataProperty getRight()
    {
        return right;
    }

    @XmlElement(name = "ItemType", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getItemType()
    {
        return itemType;
    }

    @XmlElement(name = "TotalRelatedItems", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getTotalRelatedItems()
    {
        return totalRelatedItems;
    }

    @XmlElement(name = "Title", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getTitle()
    {
        return title;
    }

    @XmlElement(name = "Description", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getDescription()
    {
        return description;
    }

    public void setId(ODataProperty id)
    {
        this.id = id;
    }

    public void setPublicationId(ODataProperty publicationId)
    {
        this.publicationId = publicationId;
    }

    public void setTaxonomyId(ODataProperty taxonomyId)
    {
        this.taxonomyId = taxonomyId;
    }

    public void setParent(ODataProperty parent)
    {
        this.parent = parent;
    }

    public void setHasChildren(ODataProperty hasChildren)
    {
        this.hasChildren = hasChildren;
    }

    public void setAbstract(ODataProperty anAbstract)
    {
        isAbstract = anAbstract;
    }

    public void setNavigable(ODataProperty navigable)
    {
        isNavigable = navigable;
    }

    public void setKey(ODataProperty key)
    {
        this.key = key;
    }

    public void setDepth(ODataProperty depth)
    {
        this.depth = depth;
    }

    public void setItemType(ODataProperty itemType)
    {
        this.itemType = itemType;
    }

    public void setTitle(ODataProperty title)
    {
        this.title = title;
    }

    public void setDescription(ODataProperty description)
    {
        this.description = description;
    }

    public void setTotalRelatedItems(ODataProperty totalRelatedItems)
    {
        this.totalRelatedItems = totalRelatedItems;
    }
}
