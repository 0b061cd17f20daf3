/*
 * Models an error document with a code element and a message element, whose text sits in the
 * nested message class with a fixed English language attribute. Callers read the text through
 * getMessage without touching the wrapper, and getBaseType marks the object as an error so it can
 * be passed back in place of a feed or entry.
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
@XmlType(propOrder = {"code", "ODataErrorResponseMessage"})
public class ODataErrorResponse implements ODataBase {
	private String code;
	private ODataErrorResponseMessage message;

	public ODataErrorResponse() {
		// Empty code and empty message text, so getMessage returns an empty string rather than
		// failing on a missing wrapper.
		code = "";
		message = new ODataErrorResponseMessage();
	}

	public ODataErrorResponse(String code, String message) {
		this.code = code;
		this.message = new ODataErrorResponseMessage(message);
	}

	@XmlAttribute(name = "xmlns")
	public String getNamespace() {
		// The namespace is constant and does not depend on the error content.
		return "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
	}

	@XmlElement(name = "code", required = true)
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	// Transient shortcut to the wrapped text, so the text is not emitted a second time beside the
	// message element.
	@XmlTransient
	public String getMessage() {
		return this.message.getMessage();
	}

	@XmlElement(name = "message", required = true)
	public ODataErrorResponseMessage getODataErrorResponseMessage() {
		return message;
	}

	public void setODataErrorResponseMessage(
			ODataErrorResponseMessage message) {
		this.message = message;
	}

    @XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
    public static class ODataErrorResponseMessage {
        private String message;

        public ODataErrorResponseMessage() {
            this.message = "";
        }

        public ODataErrorResponseMessage(String message) {
            this.message = message;
        }

        @XmlAttribute(name = "xml:lang")
        public String getXmlLang() {
            return "en-US";
        }

        /**
         * The text becomes the content of the message element itself, next to its xml:lang
         * attribute.
         */
        @XmlValue
        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

	@Override
	@Transient
	public ODataBaseType getBaseType() {
		return ODataBaseType.ERROR;
	}
}
