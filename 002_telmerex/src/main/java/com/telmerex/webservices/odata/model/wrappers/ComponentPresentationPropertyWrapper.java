/*
 * Turns a ComponentPresentation, its separately rendered content and optional metadata into a
 * JAXB-bound properties element. The element holds publication id, component id, template id,
 * content and output format, in that propOrder sequence. The converting constructor wraps each
 * value in an ODataProperty once. Marshalling reads the values through the annotated getters,
 * while unmarshalling uses the empty constructor and the setters.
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

/**
 * Wraps the component presentation fields and generates the output.
 * Html fragment example:
 *
 * &lt;m:properties&gt;
 *  &lt;d:ComponentId&gt;tcm:5-5522-64&lt;/d:ComponentId&gt;
 *  &lt;d:PublicationId&gt;tcm:0-5-1&lt;/d:PublicationId&gt;
 *  &lt;d:TemplateId&gt;tcm:103-5563-32&lt;/d:TemplateId&gt;
 *  &lt;d:PresentationContent&gt;Fluff to see this ContentService 5522 dynamic CM Data5&lt;/d:PresentationContent&gt;
 *  &lt;d:OutputFormat&gt;text/xhtml&lt;/d:OutputFormat&gt;
 *&lt;/m:properties&gt;
 *
 */
@XmlRootElement(name = "properties", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = {"publicationId", "componentId", "templateId", "presentationContent", "outputFormat"})
public class ComponentPresentationPropertyWrapper extends PropertyWrapper {

    private ODataProperty publicationId;
    
    private ODataProperty componentId;
    
    private ODataProperty templateId;

    private ODataProperty presentationContent;
    
    private ODataProperty outputFormat;

    public ComponentPresentationPropertyWrapper() {
        //Empty constructor for JAXB
    }

    // componentPresentation must be non-null, but cpMeta may be null. PresentationContent comes
    // from tcdlRenderedContent rather than from componentPresentation, so the caller decides which
    // text is emitted.
    public ComponentPresentationPropertyWrapper(ComponentPresentation componentPresentation, String tcdlRenderedContent, ComponentPresentationMeta cpMeta) {

        publicationId = new ODataProperty(componentPresentation.getPublicationId());
        componentId = new ODataProperty(componentPresentation.getComponentId());
        templateId = new ODataProperty(componentPresentation.getTemplateId());
        presentationContent = new ODataProperty(tcdlRenderedContent);
        // Both branches assign outputFormat, so getOutputFormat returns an ODataProperty after
        // this constructor even when no metadata is given. The (String) cast selects the String
        // constructor overload for the null argument.
        if (cpMeta != null) {
            outputFormat = new ODataProperty(cpMeta.getOutputFormat());
        } else {
            outputFormat = new ODataProperty((String)null);
        }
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

    // Property outputFormat is the last entry in propOrder. Any new property must also be added to
    // propOrder, or JAXB rejects the class.
    @XmlElement(name = "OutputFormat", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getOutputFormat() {
        return outputFormat;
    }

    public void setPublicationId(ODataProperty publicationId) {
        this.publicationId = publicationId;
    }

    public void setComponentId(ODataProperty componentId) {
        this.componentId = componentId;
    }

    public void setTemplateId(ODataProperty templateId) {
        this.templateId = templateId;
    }

    public void setPresentationContent(ODataProperty presentationContent) {
        this.presentationContent = presentationContent;
    }

    public void setOutputFormat(ODataProperty outputFormat) {
        this.outputFormat = outputFormat;
    }
}
