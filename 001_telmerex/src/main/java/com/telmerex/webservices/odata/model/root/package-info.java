/**
 * Binds the atom prefix to the Atom namespace for this package and makes its elements
 * namespace-qualified by default.
 */
@XmlSchema(xmlns = @XmlNs(prefix = "atom", namespaceURI = "http://www.w3.org/2005/Atom"), elementFormDefault = XmlNsForm.QUALIFIED)
package com.telmerex.webservices.odata.model.root;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
