/*
 * Wraps a structure group's id, publication id, title, directory and depth as ODataProperty values
 * for an OData properties element, and keeps its left, right and parent values on the Java side
 * only. The structure group constructor fills all eight fields. JAXB can instead build an instance
 * with the no-argument constructor and the five setters, which cover only the marshalled
 * properties.
 */
package com.telmerex.webservices.odata.model.wrappers;

import com.telmerex.storage.StructureGroup;
import com.telmerex.webservices.odata.model.ODataProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "properties", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = {"id", "publicationId", "title", "directory", "depth"})
public class StructureGroupPropertyWrapper extends PropertyWrapper
{
    private ODataProperty id;

    private ODataProperty publicationId;

    private ODataProperty title;

    private ODataProperty directory;

    private ODataProperty left;

    private ODataProperty right;

    private ODataProperty depth;

    // Unlike the other fields, parent is held as a plain String taken directly from the structure
    // group rather than wrapped in an ODataProperty.
    private String parent;

    public StructureGroupPropertyWrapper()
    {
    }

    // The fields are assigned in a different order from the XML elements; propOrder alone decides
    // the output order: Id, PublicationId, Title, Directory, Depth.
    public StructureGroupPropertyWrapper(StructureGroup structureGroup)
    {
        this.publicationId = new ODataProperty(structureGroup.getPublicationId());
        this.id = new ODataProperty(structureGroup.getId());
        this.title = new ODataProperty(structureGroup.getTitle());
        this.directory = new ODataProperty(structureGroup.getDirectory());
        this.depth = new ODataProperty(structureGroup.getDepth());
        this.left = new ODataProperty(structureGroup.getLeft());
        this.right = new ODataProperty(structureGroup.getRight());
        this.parent = structureGroup.getParent();
    }

    // Transient and without a setter, so parent never appears in the XML and an instance made by
    // JAXB keeps it null.
    @XmlTransient
    public String getParent()
    {
        return parent;
    }

    @XmlElement(name = "Title", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getTitle()
    {
        return title;
    }

    @XmlElement(name = "Directory", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getDirectory()
    {
        return directory;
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

    @XmlElement(name = "Depth", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getDepth()
    {
        return depth;
    }

    // Left and right are likewise transient and read-only, kept for Java callers only.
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

    public void setId(ODataProperty id)
    {
        this.id = id;
    }

    public void setPublicationId(ODataProperty publicationId)
    {
        this.publicationId = publicationId;
    }

    public void setTitle(ODataProperty title)
    {
        this.title = title;
    }

    public void setDirectory(ODataProperty directory)
    {
        this.directory = directory;
    }

    public void setDepth(ODataProperty depth)
    {
        this.depth = depth;
    }
}
