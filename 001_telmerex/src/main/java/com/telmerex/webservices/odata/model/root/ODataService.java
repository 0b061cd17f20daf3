/*
 * Models the service document for the service root, marshalled by JAXB through its public getters.
 * The output is a root service element with xmlns and xml:base attributes and one workspace
 * element. The workspace holds an Atom title followed by one collection element per entry of its
 * collections list. Callers fill the object through the setters before marshalling.
 */
package com.telmerex.webservices.odata.model.root;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "service")
@XmlAccessorType(value = XmlAccessType.PUBLIC_MEMBER)
public class ODataService {

	private ServiceWorkspace workspace;
	/**
	 * Defaults to the Atom Publishing Protocol namespace, so the xmlns attribute is written even
	 * if setNamespace is never called.
	 */
	private String namespace = "http://www.w3.org/2007/app";
	private String xmlBase;

	@XmlElement(name = "workspace")
	public ServiceWorkspace getWorkspace() {
		return workspace;
	}

	public void setWorkspace(ServiceWorkspace workspace) {
		this.workspace = workspace;
	}

	@XmlAttribute(name = "xmlns")
	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	@XmlAttribute(name = "xml:base")
	public String getXmlBase() {
		return xmlBase;
	}

	public void setXmlBase(String xmlBase) {
		this.xmlBase = xmlBase;
	}

	/**
	 * propOrder fixes the output order to the title element first, then the collection elements;
	 * the names refer to the bean properties, not to the XML element names.
	 */
	@XmlType(propOrder = { "workspaceTitle", "collections" })
	public static class ServiceWorkspace {
		private String workspaceTitle;
		// Each entry is written as its own collection element, in the iteration order of the
		// supplied collection.
		private Collection<ServiceCollection> collections;

		@XmlElement(name = "title", namespace = "http://www.w3.org/2005/Atom")
		public String getWorkspaceTitle() {
			return workspaceTitle;
		}

		@SuppressWarnings("unused")
		public void setWorkspaceTitle(String workspaceTitle) {
			this.workspaceTitle = workspaceTitle;
		}

		@XmlElement(name = "collection")
		public Collection<ServiceCollection> getCollections() {
			return collections;
		}

		@SuppressWarnings("unused")
		public void setCollections(Collection<ServiceCollection> collections) {
			this.collections = collections;
		}
	}

	/**
	 * Written once per collection, with href as an attribute and the title as an element in the
	 * Atom namespace.
	 */
	public static class ServiceCollection {
		private String collectionHref;
		private String collectionTitle;

		@XmlAttribute(name = "href")
		public String getCollectionHref() {
			return collectionHref;
		}

		public void setCollectionHref(String collectionHref) {
			this.collectionHref = collectionHref;
		}

		@XmlElement(name = "title", namespace = "http://www.w3.org/2005/Atom")
		public String getCollectionTitle() {
			return collectionTitle;
		}

		@SuppressWarnings("unused")
		public void setCollectionTitle(String collectionTitle) {
			this.collectionTitle = collectionTitle;
		}
	}
}
