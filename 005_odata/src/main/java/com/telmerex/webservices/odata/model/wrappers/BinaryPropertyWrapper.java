/*
 * Exposes a binary's metadata (publication id, binary id and binary type) as three OData
 * properties that JAXB writes as elements under a properties root, in propOrder. The BinaryMeta
 * constructor fills all three, and the empty constructor and setters serve JAXB.
 */
package com.telmerex.webservices.odata.model.wrappers;

import com.telmerex.storage.BinaryMeta;
import com.telmerex.webservices.odata.model.ODataProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "properties", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = {"publicationId", "binaryId", "type"})
public class BinaryPropertyWrapper extends PropertyWrapper {
    private ODataProperty publicationId;
    private ODataProperty binaryId;
    private ODataProperty type;

    // Required by JAXB; leaves all three properties null.
    public BinaryPropertyWrapper() {
    }

    public BinaryPropertyWrapper( BinaryMeta binaryMeta ) {
        this.publicationId = new ODataProperty( binaryMeta.getPublicationId() );
        // The BinaryId element is filled from the meta's item id, so in this output the item id
        // and the binary id are the same value.
        this.binaryId = new ODataProperty( binaryMeta.getItemId() );
        this.type = new ODataProperty( binaryMeta.getBinaryType() );
    }

    @XmlElement(name = "PublicationId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getPublicationId() {
        return publicationId;
    }

    @XmlElement(name = "BinaryId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getBinaryId() {
        return binaryId;
    }

    // Bound as the JAXB property "type", the last entry in propOrder, and written as the Type
    // element.
    @XmlElement(name = "Type", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getType() {
        return type;
    }

    public void setPublicationId( ODataProperty publicationId ) {
        this.publicationId = publicationId;
    }

    public void setBinaryId( ODataProperty binaryId ) {
        this.binaryId = binaryId;
    }

    public void setType( ODataProperty type ) {
        this.type = type;
    }
}
