package com.telmerex.webservices.odata.xml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.Validator;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.attachment.AttachmentMarshaller;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.validation.Schema;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Delegates the behavior of a JAXBContext instance to the
 * .context
 */
public class WrappedContext extends JAXBContext {
    private static final Logger log = LoggerFactory
            .getLogger(WrappedContext.class);

    /**
     * Only the unmarshaller, marshaller and validator factories are forwarded. Other
     * JAXBContext methods keep the base class behaviour rather than the wrapped context's.
     */
    private JAXBContext context;

    public WrappedContext(JAXBContext context) {
        this.context = context;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * javax.xml.bind.JAXBContext#createUnmarshaller()
     */
    @Override
    public Unmarshaller createUnmarshaller() throws JAXBException {
        return context.createUnmarshaller();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * javax.xml.bind.JAXBContext#createMarshaller()
     */
    @Override
    public Marshaller createMarshaller() throws JAXBException {
        // Wrapping is what routes OutputStream marshalling through the CDATA-aware serializer.
        // Unmarshallers and validators are returned unchanged.
        return new WrappedMarshaller(context.createMarshaller());
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * javax.xml.bind.JAXBContext#createValidator()
     */
    @Override
    public Validator createValidator() throws JAXBException {
        return context.createValidator();
    }

    /**
     * Delegates the behavior of a Marshaller instance to the
     * .marshaller -using xmlSerializer to avoid unpleasantries with
     * CDATA comment creation. All other methods are called
     * directly.
     */
    private static class WrappedMarshaller implements Marshaller {
        private Marshaller marshaller;

        public WrappedMarshaller(Marshaller marshaller) {
            this.marshaller = marshaller;
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#
         * getAdapter(java.lang.Class)
         */
        @Override
        public <A extends XmlAdapter> A getAdapter(Class<A> type) {
            return marshaller.getAdapter(type);
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#
         * getAttachmentMarshaller()
         */
        @Override
        public AttachmentMarshaller getAttachmentMarshaller() {
            return marshaller.getAttachmentMarshaller();
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#
         * getEventHandler()
         */
        @Override
        public ValidationEventHandler getEventHandler() throws JAXBException {
            return marshaller.getEventHandler();
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#
         * getListener()
         */
        @Override
        public Listener getListener() {
            return marshaller.getListener();
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#
         * getNode(java.lang.Object)
         */
        @Override
        public Node getNode(Object object) throws JAXBException {
            return marshaller.getNode(object);
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#
         * getProperty(java.lang.String)
         */
        @Override
        public Object getProperty(String name) throws PropertyException {
            return marshaller.getProperty(name);
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#getSchema()
         */
        @Override
        public Schema getSchema() {
            return marshaller.getSchema();
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#
         * marshal(java.lang.Object, org.xml.sax.ContentHandler)
         */
        @Override
        public void marshal(Object object, ContentHandler handler)
                throws JAXBException {
            log.debug("Marshalling with CData handling");
            // The caller's handler gets the events directly, so no CDATA sections are added on
            // this path.
            marshaller.marshal(object, handler);
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#
         * marshal(java.lang.Object, java.io.File)
         */
        @Override
        public void marshal(Object object, File file) throws JAXBException {
            marshaller.marshal(object, file);
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#
         * marshal(java.lang.Object, org.w3c.dom.Node)
         */
        @Override
        public void marshal(Object object, Node node) throws JAXBException {
            marshaller.marshal(object, node);
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#
         * marshal(java.lang.Object, java.io.OutputStream)
         */
        @Override
        public void marshal(Object object, OutputStream stream)
                throws JAXBException {
            // This is the only marshal target that adds CDATA sections. File, Writer, Node, Result
            // and StAX targets are passed straight to the wrapped marshaller.
            log.debug("Marshalling with CData handling");
            try {
                // The marshaller only emits SAX events here, so indentation and whitespace come
                // from the OutputFormat in getXMLSerializer rather than from marshaller
                // properties.
                marshaller
                        .marshal(object, getXMLSerializer(stream).asContentHandler());
            } catch (IOException e) {
                // An IOException from creating the content handler is rethrown as a JAXBException
                // with an empty message and the original as its cause.
                throw new JAXBException("", e);
            }

        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#
         * marshal(java.lang.Object, javax.xml.transform.Result)
         */
        @Override
        public void marshal(Object object, Result result) throws JAXBException {
            marshaller.marshal(object, result);
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#
         * marshal(java.lang.Object, java.io.Writer)
         */
        @Override
        public void marshal(Object object, Writer writer) throws JAXBException {
            marshaller.marshal(object, writer);
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#
         * marshal(java.lang.Object, javax.xml.stream.XMLEventWriter)
         */
        @Override
        public void marshal(Object object, XMLEventWriter eventWriter)
                throws JAXBException {
            marshaller.marshal(object, eventWriter);
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#
         * marshal(java.lang.Object, javax.xml.stream.XMLStreamWriter)
         */
        @Override
        public void marshal(Object object, XMLStreamWriter streamWriter)
                throws JAXBException {
            marshaller.marshal(object, streamWriter);
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#
         * setAdapter(java.lang.Class, java.lang.Object)
         */
        @Override
        public <A extends XmlAdapter> void setAdapter(Class<A> type, A adapter) {
            marshaller.setAdapter(type, adapter);
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#setAdapter(javax.xml.bind.annotation.
         * adapters.XmlAdapter)
         */
        @Override
        public void setAdapter(XmlAdapter adapter) {
            marshaller.setAdapter(adapter);
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#
         * setAttachmentMarshaller
         * (javax.xml.bind.attachment.AttachmentMarshaller)
         */
        @Override
        public void setAttachmentMarshaller(
                AttachmentMarshaller attachmentMarshaller) {
            marshaller.setAttachmentMarshaller(attachmentMarshaller);
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#
         * setEventHandler
         * (javax.xml.bind.ValidationEventHandler)
         */
        @Override
        public void setEventHandler(ValidationEventHandler handler)
                throws JAXBException {
            marshaller.setEventHandler(handler);
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#
         * setListener(javax.xml.bind.Marshaller.Listener)
         */
        @Override
        public void setListener(Listener listener) {
            marshaller.setListener(listener);
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.bind.Marshaller#
         * setProperty(java.lang.String, java.lang.Object)
         */
        @Override
        public void setProperty(String name, Object value)
                throws PropertyException {
            marshaller.setProperty(name, value);
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * javax.xml.bind.Marshaller#
         * setSchema(javax.xml.validation.Schema)
         */
        @Override
        public void setSchema(Schema schema) {
            marshaller.setSchema(schema);
        }

        /**
         * A new OutputFormat and serializer are built on every call, so no serializer state is
         * shared between marshal calls.
         */
        private static XMLSerializer getXMLSerializer(OutputStream out) {
            // configure an OutputFormat to handle CDATA
            OutputFormat of = new OutputFormat();

            // specify which of your elements you want to be handled as CDATA.
            // The use of the ^ between the namespaceURI and the localname
            // seems to be an implementation detail of the xerces code.
            of.setCDataElements(new String[]{
                    "http://schemas.microsoft.com/ado/2007/08/dataservices^Content",
                    "http://schemas.microsoft.com/ado/2007/08/dataservices^PresentationContent"});

            // set any other options you'd like
            of.setPreserveSpace(true);
            of.setIndenting(true);

            // create the serializer
            XMLSerializer serializer = new XMLSerializer(of);
            // The serializer writes to the caller's stream.
            serializer.setOutputByteStream(out);
            return serializer;
        }
    }
}
