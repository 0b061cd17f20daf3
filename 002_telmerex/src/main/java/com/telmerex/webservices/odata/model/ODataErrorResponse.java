/*
 * Builds the OData error document: root "error" with a fixed metadata namespace, a required code
 * element and a required message element. The message element carries its text as element content
 * and a fixed xml:lang of "en-US". Both constructors create the nested message object, so
 * getMessage works without a setter call first.
 */
package com.telmerex.webservices.odata.model;

import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "error")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = { "code", "ODataErrorResponseMessage" })
public class ODataErrorResponse implements ODataBase {

    private String code;
    private ODataErrorResponseMessage message;

    public ODataErrorResponse() {
        super();
        // Empty strings rather than null, so the required elements are still written when nothing
        // is set.
        this.code = "";
        this.message = new ODataErrorResponseMessage();
    }

    public ODataErrorResponse(String code, String message) {
        super();
        this.code = code;
        this.message = new ODataErrorResponseMessage(message);
    }

    @XmlAttribute(name = "xmlns")
    public String getNamespace() {
        // Constant with no setter; the annotation alone makes JAXB write it.
        return "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
    }

    @XmlElement(name = "code", required = true)
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @XmlTransient
    public String getMessage() {
        // Delegates to the nested message object; transient so the text is not written a second
        // time.
        return message.getMessage();
    }

    @XmlElement(name = "message", required = true)
    public ODataErrorResponseMessage getODataErrorResponseMessage() {
        return message;
    }

    public void setODataErrorResponseMessage(ODataErrorResponseMessage message) {
        this.message = message;
    }

    @XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
    public static class ODataErrorResponseMessage {

        public ODataErrorResponseMessage() {
            super();
            this.message = "";
        }

        public ODataErrorResponseMessage(String message) {
            super();
            this.message = message;
        }

        /** Fields */
        private String message;

        // <message xml:lang="en-US">Error message from the service</message>

        @XmlAttribute(name = "xml:lang")
        public String getXmlLang() {
            // Fixed language tag; there is no way to set another.
            return "en-US";
        }

        /**
         * Makes the message string the text content of the message element, not a child element.
         */
        @XmlValue
        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

    }

    // No setter and no JAXB annotation, so PUBLIC_MEMBER access leaves this getter out of the XML.
    @Transient
    public ODataBaseType getBaseType() {

        return ODataBaseType.ERROR;
    }

}
