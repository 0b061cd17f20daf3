/*
 * Builds the OData property set for a component presentation. The ids come from the
 * ComponentPresentation, the body from a separately rendered string, and the encoding and output
 * format from optional presentation metadata. JAXB marshals the six properties under a properties
 * root in propOrder. Callers render the content first and pass it in, since nothing here reads
 * content from the presentation itself.
 */
package com.telmerex.webservices.odata.model.wrappers;

import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.webservices.odata.model.ODataProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "properties", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = {"publicationId", "componentId", "templateId", "presentationContent", "outputFormat", "encoding"})
public class ComponentPresentationPropertyWrapper extends PropertyWrapper {
    private ODataProperty publicationId;
    private ODataProperty componentId;
    private ODataProperty templateId;
    private ODataProperty presentationContent;
    private ODataProperty outputFormat;
    private ODataProperty encoding;

    // Used by JAXB, which needs a no-argument constructor; all six properties start out null.
    public ComponentPresentationPropertyWrapper() {

    }

    // componentPresentation must be non-null. cpMeta may be null, and in that case Encoding and
    // OutputFormat both wrap null instead of the constructor failing.
    public ComponentPresentationPropertyWrapper( ComponentPresentation componentPresentation, String tcdlRenderedContent, ComponentPresentationMeta cpMeta ) {
        this.publicationId = new ODataProperty( componentPresentation.getPublicationId() );
        this.componentId = new ODataProperty( componentPresentation.getComponentId() );
        this.templateId = new ODataProperty( componentPresentation.getTemplateId() );
        // The rendered text is wrapped exactly as it was passed in; no rendering happens here.
        this.presentationContent = new ODataProperty( tcdlRenderedContent );
        // The conditional expression has the type of getEncoding(), so when cpMeta is null the
        // null still goes to the same ODataProperty constructor that a real encoding would reach.
        this.encoding = new ODataProperty( (cpMeta!=null?cpMeta.getEncoding():null) );
        // This applies the same null handling as encoding, written as a branch. In the else case
        // the (String) cast fixes which ODataProperty constructor receives the null.
        if (cpMeta != null)
            this.outputFormat = new ODataProperty( cpMeta.getOutputFormat() );
        else
            this.outputFormat = new ODataProperty((String)null);
    }

    @XmlElement(name = "PublicationId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getPublicationId() {
        return publicationId;
    }

    @XmlElement(name = "ComponentId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getComponentId() {
        return componentId;
    }

    @XmlElement(name = "TemplateId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getTemplateId() {
        return templateId;
    }

    @XmlElement(name = "PresentationContent", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getPresentationContent() {
        return presentationContent;
    }

    @XmlElement(name = "OutputFormat", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getOutputFormat() {
        return outputFormat;
    }

    @XmlElement(name = "Encoding", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getEncoding() {
        return encoding;
    }

    // The encoding setter is declared first, but this has no effect on element order, which
    // propOrder sets.
    public void setEncoding(ODataProperty encoding) {
        this.encoding = encoding;
    }

    public void setPublicationId( ODataProperty publicationId ) {
        this.publicationId = publicationId;
    }

    public void setComponentId( ODataProperty componentId ) {
        this.componentId = componentId;
    }

    public void setTemplateId( ODataProperty templateId ) {
        this.templateId = templateId;
    }

    public void setPresentationContent( ODataProperty presentationContent ) {
        this.presentationContent = presentationContent;
    }

    public void setOutputFormat( ODataProperty outputFormat ) {
        this.outputFormat = outputFormat;
    }
}
